/*
 * Contract for sending a document to its output connectors, validating documents in one click,
 * exporting them by hand and checking whether their accounting entries are complete.
 */
package com.drarotro.easycapture.core.services.output;

import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;
import java.util.Map;

public interface IManageOutputService {

    /**
     * The states from which exportDocuments accepts a document; documents in any other state are
     * skipped.
     */
    List<DocumentState> EXPORTABLE_STATES = List.of(DocumentState.VIDEOCODAGE_DONE, DocumentState.ENTRY_DONE, DocumentState.ANALYTICAL_BREAKDOWN_DONE,
            DocumentState.DOCUMENT_FINAL);

    void fillOutputInformation(DocumentBean pBean, OBUser user);

    /** Then moves the document to the success or fail state. */
    void sendOutput(DocumentBean pBean, OBUser user, boolean resend, boolean synchronous);

    List<OBPairValue<DocumentState, String>> validateOneClicDocuments(String[] ids, OBUser user);

    /** Through their outputs and the MANUAL connectors; the state stays. */
    void exportDocuments(String[] ids, OBUser user);

    /**
     * Maps each id to true only when the document's latest accounting entries exist and are all
     * complete.
     */
    Map<String, Boolean> checkAccountingExport(String[] ids);
}
