/*
 * A DMS item standing for a folder, built from its DMS id and configuration id.
 */
package com.drarotro.easycapture.core.model.output.dms;

public class DMSFolder extends DMSItem {

    public DMSFolder() {
    }

    public DMSFolder(String idDMS, String dmsConfigID) {
        super(idDMS, dmsConfigID);
    }
}
