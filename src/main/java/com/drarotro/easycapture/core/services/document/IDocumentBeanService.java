/*
 * Declares the operations on captured documents. These cover reading a document or a temporary
 * copy of its file, moving documents into and out of the trash, deleting them one at a time or in
 * bulk, logging actions on them and finding duplicates under a template.
 * IDocumentBeanServiceFactory creates an implementation bound to a given host context.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.Template;

import java.io.File;
import java.util.List;

public interface IDocumentBeanService {

    DocumentBean getDocById(String id);

    /** A temporary copy (the caller deletes it), null for an unknown id. */
    File getFileById(String fileId);

    /**
     * Sends a list of documents to the trash, passing a DocumentState with them, and answers a
     * boolean for the whole list.
     */
    boolean putInTrash(List<DocumentBean> beans, DocumentState state, OBUser user);

    boolean putInTrash(DocumentBean bean, DocumentState state, OBUser user);

    /**
     * Takes document ids rather than beans and answers an int.
     */
    int restoreDocumentsFromTrash(List<String> ids, OBUser user);

    boolean deleteDocument(String id, OBUser user);

    int flushTrash(OBUser user);

    int deleteWastedDocumentsInTrash();

    /** Also deletes its file and page images unless kept or still used. */
    boolean remove(String id, boolean keepSourceFile, boolean keepImages, boolean log);

    /**
     * The user may be null: DirectUploadAbsorptionService logs an import with no user.
     */
    void log(DocumentBean bean, String messageKey, Log.ACTION action, OBUser user);

    void checkDuplicate(DocumentBean bean, Template template);

    /**
     * Takes the document's own id, the parent template, buyer and third-party ids, and the
     * flattened indexes, and answers the matching documents as DocumentInformation entries.
     */
    List<DocumentInformation> getDuplicatedDocuments(String documentBeanID, String parentTemplateID, String buyerID, String thirdPartID,
            FlatDocumentIndexes flatDocumentIndexes);
}
