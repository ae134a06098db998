/*
 * Bundles a DocumentBean with its third party, buyer, template and account entries into one
 * read-only view object. The constructor reads the document size, flat indexes, page rectangles,
 * send status and DMS identifiers out of the bean once. Later calls get those stored references
 * back rather than querying the bean again.
 */
package models.invoice;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.template.Template;

import java.util.List;
import java.util.Map;

public class PlayInvoiceDoc {

    private final ThirdPart thirdPart;
    private final Buyer buyer;
    private final Template template;
    private final Rectangle documentSize;
    private final FlatDocumentIndexes flatDocumentIndexes;
    private final Map<Integer, Rectangle> documentPagesRectangles;
    private final boolean isSendSuccess;
    private final Iterable<AccountEntry> accountEntries;
    private final DocumentBean bean;
    private List<OBPairValue<String, String>> idDMS;

    /**
     * bean must be non-null, and bean.getDocumentOutputs() must also be non-null, because both are
     * dereferenced without checks. The other arguments are stored as given, including null.
     */
    public PlayInvoiceDoc(final DocumentBean bean, final ThirdPart thirdPart, final Buyer buyer, final Template template,
            final Iterable<AccountEntry> pAccountEntries) {
        this.bean = bean;
        this.thirdPart = thirdPart;
        this.buyer = buyer;
        this.template = template;
        // A document with no rdocument still gets a size: a new default Rectangle instead of null,
        // so getDocumentSize never returns null.
        this.documentSize = bean.getRdocument() != null ? bean.getRdocument().getRectangle() : new Rectangle();
        this.flatDocumentIndexes = bean.getFlatDocumentIndexes();
        this.documentPagesRectangles = bean.getDocumentPagesRectangles();
        // The send status is captured as a primitive at construction, so isSendSuccess keeps that
        // value even if the bean's outputs change later.
        this.isSendSuccess = bean.getDocumentOutputs().isSentSuccess();
        this.accountEntries = pAccountEntries;
        this.idDMS = bean.getDMSConfigsWithIDDMS();
    }

    public ThirdPart getThirdPart() {
        return thirdPart;
    }

    public Buyer getBuyer() {
        return buyer;
    }

    public Template getTemplate() {
        return template;
    }

    public FlatDocumentIndexes getFlatDocumentIndexes() {
        return flatDocumentIndexes;
    }

    public Rectangle getDocumentSize() {
        return documentSize;
    }

    public Map<Integer, Rectangle> getDocumentPagesRectangles() {
        return documentPagesRectangles;
    }

    public boolean isSendSuccess() {
        return isSendSuccess;
    }

    public List<OBPairValue<String, String>> getIdDMS() {
        return idDMS;
    }

    public Iterable<AccountEntry> getAccountEntries() {
        return accountEntries;
    }

    public DocumentBean getBean() {
        return bean;
    }
}
