/*
 * Declares the document operations behind listing and export. These cover fetching, saving and
 * unlocking documents, paged filtered listings wrapped in DocumentInfoContainer, text lookups on
 * page zones, one-click validation, and accounting export checks.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentInfoContainer;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;

import java.util.List;
import java.util.Map;

public interface IDocumentService {

    DocumentBean getDocument(String id);

    DocumentBean save(DocumentBean bean);

    DocumentBean refreshBuyerAndThirdPart(String id);

    /**
     * Takes a login and a session id rather than a document id.
     */
    void unlockFromUser(String login, String sessionID);

    /**
     * The limit and page arguments set the paging. The string filters, the display mode and the
     * inTrash flag narrow the result.
     */
    DocumentInfoContainer getFilteredInvoiceDocs(OBUser user, int limit, int page, String buyer, String documentType, String state, USER_DISPLAY display,
            String text, String taskID, boolean inTrash);

    DocumentInfoContainer getByIDs(OBUser user, String[] ids);

    List<DocumentInformation> documentsBeanToDocumentInformation(Iterable<DocumentBean> beans, OBUser user);

    /**
     * Reads the text inside one Rectangle on one page of the document.
     */
    String getTextFromZone(String id, int page, Rectangle area);

    /**
     * Answers the zones of the document where the given text appears.
     */
    List<Rectangle> searchTextOnDocument(String id, String text);

    /**
     * Answers pairs of a DocumentState and a String for the documents validated in one click.
     */
    List<OBPairValue<DocumentState, String>> validateOneClicDocuments(String[] ids, OBUser user);

    void exportDocuments(String[] ids, OBUser user);

    Iterable<DocumentBean> getDocumentExportNotSend(String[] ids);

    /**
     * Maps each given id to a Boolean.
     */
    Map<String, Boolean> checkAccountingExport(String[] ids);

    DocumentInfoContainer getDocumentToExport(OBUser user, int limit, int page, String buyer, String documentType, String connectorID);
}
