/*
 * Declares edits on a document's PDF: rotating pages, reinterpreting a document, splitting one
 * document into several and merging several into one. Reinterpretation, split and merge answer
 * asynchronously through a CompletionStage. Rotation answers at once with a boolean.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.actors.heavytask.interpret.command.InterpretFinishedResponse;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;

public interface IDocumentEditionService {

    /** Pages are zero-based here. */
    boolean rotatePDFPage(String idDocument, Map<Integer, Integer> rotations, OBUser user, String token);

    /**
     * Answers with the interpretation's InterpretFinishedResponse, not with the document.
     */
    CompletionStage<InterpretFinishedResponse> reinterpretOneDocument(OBUser user, String idDocument, String sessionID,
            boolean doOnlyDocumentAlreadyOnReinterpretation, boolean forceInterpretation, boolean resetIndexes);

    /** One new document per page list, [first, last] or pages one by one, from 1. */
    CompletionStage<List<DocumentBean>> splitPDF(OBUser user, String idBean, String[][] pageCouple, boolean reinterpret, boolean keepOriginal);

    /**
     * Merges the documents with the listed ids into one DocumentBean, which completes later.
     */
    CompletionStage<DocumentBean> mergePDF(OBUser user, List<String> idBeans, boolean reinterpret, boolean keepOriginals, String filename);
}
