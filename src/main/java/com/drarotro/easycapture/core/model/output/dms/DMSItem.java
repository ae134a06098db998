/*
 * An item listed by a DMS, known by its id inside the DMS and the configuration it came from, with
 * a name and a folder flag.
 */
package com.drarotro.easycapture.core.model.output.dms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSItem {

    @JsonProperty("idDMS")
    private String idDMS;
    private String name;
    private String dmsConfigID;
    private boolean folder;

    public DMSItem() {
    }

    public DMSItem(String idDMS, String dmsConfigID) {
        this.idDMS = idDMS;
        this.dmsConfigID = dmsConfigID;
    }

    /**
     * Without the annotations the getter getIDDMS would give the JSON property iddms; both pin the
     * name to idDMS.
     */
    @JsonProperty("idDMS")
    public String getIDDMS() { return idDMS; }
    public String getName() { return name; }
    public String getDmsConfigID() { return dmsConfigID; }
    public boolean isFolder() { return folder; }
}
