/*
 * An output connector that sends matching documents to one DMS configuration, with the DMS
 * document type and metadata bindings to use.
 */
package com.drarotro.easycapture.core.model.output.dms;

import com.drarotro.easycapture.core.model.connectors.output.OutputConnector;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;

import java.util.List;

public class DMSConnector extends OutputConnector {

    private String dmsConfigID;
    private DMSTypeBind dmsTypeBind;

    public DMSConnector() {
    }

    public DMSConnector(String pName, boolean pEnabled, int pOrder, List<String> pBuyers, String pDocumentType, OutputTrigger pTrigger,
            List<String> pExportedIndexes, String pDmsConfigID, DMSTypeBind pDmsTypeBind) {
        // Copies the configuration id into the binding so both agree, which makes pDmsTypeBind
        // required: null throws NullPointerException. The setters do no such copy, so a later
        // setDmsConfigID leaves the binding's id as it was.
        super(pName, pEnabled, pOrder, pBuyers, pDocumentType, pTrigger, pExportedIndexes);
        dmsConfigID = pDmsConfigID;
        dmsTypeBind = pDmsTypeBind;
        dmsTypeBind.setDmsConfigID(pDmsConfigID);
    }

    public String getDmsConfigID() { return dmsConfigID; }
    public void setDmsConfigID(String p) { dmsConfigID = p; }
    public DMSTypeBind getDmsTypeBind() { return dmsTypeBind; }
    public void setDmsTypeBind(DMSTypeBind p) { dmsTypeBind = p; }
}
