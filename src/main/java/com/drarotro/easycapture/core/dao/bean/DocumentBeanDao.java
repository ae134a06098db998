package com.drarotro.easycapture.core.dao.bean;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.set;
import static com.mongodb.client.model.Updates.unset;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Projections;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public class DocumentBeanDao extends MongoDAO<DocumentBean> {

    @Inject
    public DocumentBeanDao(@Assisted HostContext hostContext) {
        super(hostContext, "documents", DocumentBean.class);
    }

    /** The document without its page layouts; save it back with saveWithoutRpage. */
    public DocumentBean getByIdWithoutRPages(String id) {
        return id == null || !ObjectId.isValid(id) ? null
                : collection.find(eq("_id", new ObjectId(id))).projection(Projections.exclude("rdocument.pages")).first();
    }

    public Iterable<DocumentBean> getById(String[] ids) {
        return find(in("_id", Arrays.stream(ids).filter(ObjectId::isValid).map(ObjectId::new).collect(Collectors.toList())));
    }

    /** Saves the document, keeping the page layouts already stored. */
    public DocumentBean saveWithoutRpage(DocumentBean bean) {
        DocumentBean stored = bean.getId() == null ? null : getById(bean.getId());
        if (stored != null && stored.getRdocument() != null) {
            if (bean.getRdocument() == null) {
                bean.setRdocument(stored.getRdocument());
            } else {
                bean.getRdocument().setPages(stored.getRdocument().getPages());
            }
        }
        return save(bean);
    }

    public int unlockDocuments() {
        return unlock(eq("locked", true));
    }

    public int unlockSession(String sessionID) {
        return unlock(and(eq("locked", true), eq("userEditingID", sessionID)));
    }

    private int unlock(Bson filter) {
        return update(filter, set("locked", false), unset("userEditingID"), unset("userEditingIDUser"), unset("userEditingName"));
    }

    private int update(Bson filter, Bson... updates) {
        return (int) collection.updateMany(filter, combine(updates)).getModifiedCount();
    }

    /** Documents left in absorption or first interpretation by a stop go to the error state. */
    public int pushInvalidDocumentStateInError() {
        return update(in("state", DocumentState.IN_PROGRESS.name(), DocumentState.INTERPRETATION.name()), set("state", DocumentState.ERROR.name()),
                set("errorReason", "Interpretation interrupted by a server stop"));
    }

    public Iterable<DocumentBean> getDocumentOnReinterpretation() {
        return find(eq("state", DocumentState.REINTERPRETATION.name()));
    }
}
