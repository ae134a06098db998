package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;

import java.util.List;

/**
 * The documents whose interpretation failed (state ERROR).
 */
public interface IDocumentErrorService {

    List<DocumentInformation> getDocumentInError();

    /** The stored source file of the document in error, or null. */
    DocumentFile downloadErrorDocuments(DocumentInformation document);

    /** Has the unlocked documents in error interpreted again. */
    void retryToHandleErrorDocument(List<DocumentInformation> documents);

    /** Deletes the documents in error with their files; false when one of them is not in error or can't be deleted. */
    boolean deleteErrorDocuments(List<DocumentInformation> documents);
}
