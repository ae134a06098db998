/*
 * Pairs a DMS metadata id with a value, as a mutable bean read from JSON.
 */
package com.drarotro.easycapture.core.model.output.dms.metadatas;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A metadata's value; in a DMSTypeBind, the id of the DMSMappingVariable giving it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSMetadataValue {

    private String idMetadata;
    private String value;

    public DMSMetadataValue() {
    }

    /**
     * Example in a binding: the id of a DMS title metadata with value index.ID, meaning the ID
     * index fills that metadata.
     */
    public DMSMetadataValue(String idMetadata, String value) {
        this.idMetadata = idMetadata;
        this.value = value;
    }

    public String getIdMetadata() { return idMetadata; }
    public void setIdMetadata(String idMetadata) { this.idMetadata = idMetadata; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
