package com.drarotro.easycapture.core.model.output.dms.list;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Binds a list of the DMS to a capture item whose values fill it (see IDMSService.getCaptureItems).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSListMappingItem {

    private String idDMSList;
    private String captureItem;

    public String getIdDMSList() { return idDMSList; }
    public String getCaptureItem() { return captureItem; }
}
