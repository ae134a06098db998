package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.actors.heavytask.interpret.command.InterpretFinishedResponse;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;

public interface IDocumentEditionService {

    /** Adds degrees to the rotation of pages (zero-based); the page images are rebuilt on the next read. */
    boolean rotatePDFPage(String pIdDocument, Map<Integer, Integer> pRotations, OBUser pUser, String pToken);

    CompletionStage<InterpretFinishedResponse> reinterpretOneDocument(OBUser pUser, String pIdDocument, String pSessionID,
            boolean pDoOnlyDocumentAlreadyOnReinterpretation, boolean pForceInterpretation, boolean pResetIndexes);

    /** One new document per page list: [first, last] or pages one by one, numbered from 1. The originals go to the trash unless kept. */
    CompletionStage<List<DocumentBean>> splitPDF(OBUser pUser, String pIdBean, String[][] pPageCouple, boolean pReinterpret, boolean pKeepOriginal);

    CompletionStage<DocumentBean> mergePDF(OBUser pUser, List<String> pIdBeans, boolean pReinterpret, boolean pKeepOriginals, String pFilename);
}
