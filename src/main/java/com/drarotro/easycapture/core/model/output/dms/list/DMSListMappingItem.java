/*
 * Links a DMS list id to a capture item name; getters only, read from JSON with unknown properties
 * ignored.
 */
package com.drarotro.easycapture.core.model.output.dms.list;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSListMappingItem {

    private String idDMSList;
    private String captureItem;

    public String getIdDMSList() { return idDMSList; }
    public String getCaptureItem() { return captureItem; }
}
