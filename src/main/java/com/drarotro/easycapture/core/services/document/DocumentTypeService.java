/*
 * Stores the document types of one host context in the "documentTypes" Mongo collection and reads
 * them back by id or all at once. Saving can also copy the type's indexes onto its generic
 * template, which it looks up in the template collection that TemplateLoader gives for the same
 * context.
 */
package com.drarotro.easycapture.core.services.document;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.List;

public class DocumentTypeService implements IDocumentTypeService {

    private final HostContext hostContext;
    private final MongoDAO<DocumentType> documentTypes;

    @Inject
    public DocumentTypeService(@Assisted HostContext hostContext) {
        this.hostContext = hostContext;
        // The trailing braces make this an anonymous subclass of MongoDAO bound to the
        // "documentTypes" collection and the DocumentType class.
        this.documentTypes = new MongoDAO<>(hostContext, "documentTypes", DocumentType.class) {
        };
    }

    @Override
    public DocumentType save(DocumentType documentType, OBUser user, String sessionID, boolean updateGenericTemplate) {
        // The type is written whether or not the generic template is updated afterwards.
        documentTypes.save(documentType);
        if (updateGenericTemplate) {
            MongoDAO<Template> templates = TemplateLoader.templates(hostContext);
            // The generic template is the one whose documentType field equals this type's id
            // string and whose generic flag is true. When there is none, only the type is saved
            // and no template is touched.
            Template generic = templates.findOne(and(eq("documentType", documentType.getIdString()), eq("generic", true)));
            if (generic != null) {
                generic.setIndexes(documentType.getIndexes());
                templates.save(generic);
            }
        }
        return documentType;
    }

    @Override
    public DocumentType getById(String id) {
        return documentTypes.getById(id);
    }

    @Override
    public List<DocumentType> getAll() {
        // Drains every stored type into a new ArrayList, so an empty collection gives an empty
        // list rather than null.
        return documentTypes.getAll().into(new ArrayList<>());
    }
}
