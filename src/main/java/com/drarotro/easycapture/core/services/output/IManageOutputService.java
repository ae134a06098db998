package com.drarotro.easycapture.core.services.output;

import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;
import java.util.Map;

public interface IManageOutputService {

    /** States of the documents that can be exported: interpreted or validated. */
    List<DocumentState> EXPORTABLE_STATES = List.of(DocumentState.WORKFLOW_DONE, DocumentState.VIDEOCODAGE_DONE, DocumentState.ENTRY_DONE,
            DocumentState.ANALYTICAL_BREAKDOWN_DONE, DocumentState.DOCUMENT_FINAL);

    void fillOutputInformation(DocumentBean pBean, OBUser pUser);

    /** Sends the outputs not yet sent (all when pResend), then moves the document to the success or fail state; on the heavy-task pool unless pSynchronous. */
    void sendOutput(DocumentBean pBean, OBUser pUser, boolean pResend, boolean pSynchronous);

    /** Validates the WORKFLOW_DONE documents of the user's buyers with their stored indexes, as the licence allows; answers [state, id] pairs. */
    List<OBPairValue<DocumentState, String>> validateOneClicDocuments(String[] pIds, OBUser pUser);

    /** Sends the exportable documents through their outputs not yet sent and the MANUAL connectors matching them; their state stays. */
    void exportDocuments(String[] pIds, OBUser pUser);

    Map<String, Boolean> checkAccountingExport(String[] pIds);
}
