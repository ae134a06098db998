/*
 * Binds a connector to one DMS document type: the configuration and type ids, the type's name, and
 * one value per metadata in binds.
 */
package com.drarotro.easycapture.core.model.output.dms.type;

import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataValue;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSTypeBind {

    private String dmsConfigID;
    private String idDMSType;
    private String nameType;
    private List<DMSMetadataValue> binds = new ArrayList<>();

    public DMSTypeBind() {
    }

    /**
     * Copies id and name from the given type once, so later changes to that DMSType are not seen;
     * binds start empty, and a null type throws NullPointerException.
     */
    public DMSTypeBind(String dmsConfigID, DMSType type) {
        this.dmsConfigID = dmsConfigID;
        this.idDMSType = type.getId();
        this.nameType = type.getNameType();
    }

    public String getDmsConfigID() { return dmsConfigID; }
    public void setDmsConfigID(String dmsConfigID) { this.dmsConfigID = dmsConfigID; }
    public String getIdDMSType() { return idDMSType; }
    public void setIdDMSType(String idDMSType) { this.idDMSType = idDMSType; }
    public String getNameType() { return nameType; }
    public void setNameType(String nameType) { this.nameType = nameType; }
    public List<DMSMetadataValue> getBinds() { return binds; }
    /**
     * Unlike the list setters of DocumentOutputs, a null here is stored as is.
     */
    public void setBinds(List<DMSMetadataValue> binds) { this.binds = binds; }
}
