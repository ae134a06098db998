/*
 * Stores capture documents in the "documents" collection and adds queries for page layouts,
 * editing locks and state. Reads can leave out rdocument.pages, and saveWithoutRpage copies the
 * stored layouts back before replacing, so a partial bean never erases them. Releasing locks and
 * marking errors are bulk updates that return how many documents changed.
 */
package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public class DocumentBeanDao extends MongoDAO<DocumentBean> {

    @Inject
    public DocumentBeanDao(@Assisted HostContext hostContext) {
        super(hostContext, "documents", DocumentBean.class);
    }

    /**
     * Returns null for a null or malformed id. Otherwise the bean comes back with rdocument
     * present but its pages left out by the projection.
     */
    public DocumentBean getByIdWithoutRPages(String id) {
        return id == null || !ObjectId.isValid(id) ? null
                : collection.find(Filters.eq("_id", new ObjectId(id))).projection(Projections.exclude("rdocument.pages")).first();
    }

    /**
     * Malformed ids are dropped rather than failing, so the result can be shorter than the array.
     * An empty or all-invalid array matches nothing. The array itself must not be null.
     */
    public List<DocumentBean> getById(String[] ids) {
        return find(Filters.in("_id", Arrays.stream(ids).filter(ObjectId::isValid).map(ObjectId::new).collect(Collectors.toList()))).into(new ArrayList<>());
    }

    /** Keeps the page layouts already stored. */
    public DocumentBean saveWithoutRpage(DocumentBean bean) {
        // A bean read through getByIdWithoutRPages has no pages, and without this copy the replace
        // in save would store it that way. A bean with no id or no stored match is saved
        // unchanged.
        DocumentBean stored = bean.getId() == null ? null : getById(bean.getId());
        if (stored != null) {
            bean.setRdocument(stored.getRdocument());
        }
        return save(bean);
    }

    public int unlockDocuments() {
        return unlock(Filters.eq("locked", true));
    }

    public int unlockSession(String sessionID) {
        return unlock(Filters.and(Filters.eq("locked", true), Filters.eq("userEditingID", sessionID)));
    }

    private int unlock(Bson filter) {
        return update(filter, Updates.set("locked", false), Updates.unset("userEditingID"), Updates.unset("userEditingIDUser"), Updates.unset("userEditingName"));
    }

    /**
     * Counts modified documents, not matched ones, so a document already in the target state adds
     * nothing. The long count is narrowed to int.
     */
    private int update(Bson filter, Bson... updates) {
        return (int) collection.updateMany(filter, Updates.combine(updates)).getModifiedCount();
    }

    /** Documents left in absorption or first interpretation by a stop go to the error state. */
    public int pushInvalidDocumentStateInError() {
        return update(Filters.in("state", DocumentState.IN_PROGRESS.name(), DocumentState.INTERPRETATION.name()), Updates.set("state", DocumentState.ERROR.name()),
                Updates.set("errorReason", "Interpretation interrupted by a server stop"));
    }

    public Iterable<DocumentBean> getDocumentOnReinterpretation() {
        return find(Filters.eq("state", DocumentState.REINTERPRETATION.name()));
    }
}
