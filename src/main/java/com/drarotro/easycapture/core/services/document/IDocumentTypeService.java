/*
 * Declares how document types are saved and read back; DocumentTypeService implements it over
 * Mongo.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.DocumentType;

import java.util.List;

public interface IDocumentTypeService {

    /** With updateGenericTemplate the type's generic template takes its indexes. */
    DocumentType save(DocumentType documentType, OBUser user, String sessionID, boolean updateGenericTemplate);

    DocumentType getById(String id);

    List<DocumentType> getAll();
}
