package com.drarotro.easycapture.core.services.output;

import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;
import java.util.Map;

public interface IManageOutputService {

    /** States of the validated documents, the ones that can be exported. */
    List<DocumentState> VALIDATED_STATES = List.of(DocumentState.VIDEOCODAGE_DONE, DocumentState.ENTRY_DONE, DocumentState.ANALYTICAL_BREAKDOWN_DONE,
            DocumentState.DOCUMENT_FINAL);

    /** Refreshes the connector names of the document's outputs (a null bean is left alone). */
    void fillOutputInformation(DocumentBean pBean, OBUser pUser);

    /**
     * Sends the document through each of its outputs not yet sent (all of them when pResend), then moves it to the success state
     * when every output is sent, else to the fail state, unlocks and saves it. Runs on the heavy-task pool unless pSynchronous.
     */
    void sendOutput(DocumentBean pBean, OBUser pUser, boolean pResend, boolean pSynchronous);

    /**
     * Validates each document waiting for validation (WORKFLOW_DONE, of a buyer the user reaches) with its stored indexes, when the licence
     * counts it, and sends it; answers the [state, id] of each known document.
     */
    List<OBPairValue<DocumentState, String>> validateOneClicDocuments(String[] pIds, OBUser pUser);

    /** Sends each validated document through its outputs not yet sent and the MANUAL connectors matching it; its state stays. */
    void exportDocuments(String[] pIds, OBUser pUser);

    /** For each document, whether it has account entries and each is complete and balanced. */
    Map<String, Boolean> checkAccountingExport(String[] pIds);
}
