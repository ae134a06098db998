/*
 * Base of the persisted output destinations: name, enabled flag, order, buyer and document-type
 * filters, trigger and the indexes to export. matches decides whether a connector applies to a
 * document for a given trigger; subclasses add only where documents go. The BsonDiscriminator
 * annotation lets stored records be read back as the right subclass.
 */
package com.drarotro.easycapture.core.model.connectors.output;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.model.bean.DocumentBean;

import java.util.List;

import org.bson.codecs.pojo.annotations.BsonDiscriminator;

/** Where documents are sent; no buyers, type or indexes means all. */
@BsonDiscriminator
public abstract class OutputConnector extends OBRecordableObject {

    private String name;
    private boolean enabled;
    /**
     * Order plays no part in matches.
     */
    private int order;
    private List<String> buyers;
    private String documentType;
    private OutputTrigger trigger;
    private List<String> exportedIndexes;

    protected OutputConnector() {
    }

    protected OutputConnector(String pName, boolean pEnabled, int pOrder, List<String> pBuyers, String pDocumentType, OutputTrigger pTrigger,
            List<String> pExportedIndexes) {
        name = pName;
        enabled = pEnabled;
        order = pOrder;
        buyers = pBuyers;
        documentType = pDocumentType;
        trigger = pTrigger;
        exportedIndexes = pExportedIndexes;
    }

    public boolean matches(DocumentBean pBean, OutputTrigger pTrigger) {
        // All filters must pass. Example: enabled, buyers ["b1"], documentType null, trigger
        // AFTER_VIDEOCODAGE: a document of buyer b1 and any type matches when called with
        // AFTER_VIDEOCODAGE, but not with MANUAL, and a document with no buyer never matches.
        return enabled && trigger == pTrigger
                && (buyers == null || buyers.isEmpty() || (pBean.getBuyer() != null && buyers.contains(pBean.getBuyer().getIdString())))
                && (documentType == null || documentType.equals(pBean.getDocumentType()));
    }

    public String getName() { return name; }
    public void setName(String p) { name = p; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean p) { enabled = p; }
    public int getOrder() { return order; }
    public void setOrder(int p) { order = p; }
    public List<String> getBuyers() { return buyers; }
    public void setBuyers(List<String> p) { buyers = p; }
    public String getDocumentType() { return documentType; }
    public void setDocumentType(String p) { documentType = p; }
    public OutputTrigger getTrigger() { return trigger; }
    public void setTrigger(OutputTrigger p) { trigger = p; }
    public List<String> getExportedIndexes() { return exportedIndexes; }
    public void setExportedIndexes(List<String> p) { exportedIndexes = p; }
}
