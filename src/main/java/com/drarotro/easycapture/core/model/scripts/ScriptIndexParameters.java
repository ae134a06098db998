/*
 * Parameter bag for index scripts, filled only through the full constructor; the fields have no
 * getters and reach the script through the field-level JSON detection of ScriptParameters.
 */
package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;

import java.util.List;

/** Parameters of an index script: the document, its indexes, buyer, third party and the unit being computed. */
public class ScriptIndexParameters extends ScriptParameters {

    private int idUnit;
    private Buyer buyer;
    private ThirdPart thirdPart;
    private DocumentBean document;
    private List<AIndexInfo> indexes;

    /**
     * Leaves every field at its default: idUnit is 0 and the references are null.
     */
    public ScriptIndexParameters() {
    }

    public ScriptIndexParameters(int idUnit, Buyer buyer, ThirdPart thirdPart, DocumentBean document, List<AIndexInfo> indexes) {
        this.idUnit = idUnit;
        this.buyer = buyer;
        this.thirdPart = thirdPart;
        this.document = document;
        this.indexes = indexes;
    }
}
