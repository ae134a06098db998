package com.drarotro.easycapture.core.model.output.dms.metadatas;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A value for one metadata of a DMS type. In a DMSTypeBind the value names the capture variable
 * (DMSMappingVariable id) that gives the metadata its value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSMetadataValue {

    private String idMetadata;
    private String value;

    public DMSMetadataValue() {
    }

    public DMSMetadataValue(String idMetadata, String value) {
        this.idMetadata = idMetadata;
        this.value = value;
    }

    public String getIdMetadata() { return idMetadata; }
    public void setIdMetadata(String idMetadata) { this.idMetadata = idMetadata; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
