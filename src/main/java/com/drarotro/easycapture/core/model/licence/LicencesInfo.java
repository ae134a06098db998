/*
 * Pairs a machine identifier with the licence records found for it, in public final fields.
 */
package com.drarotro.easycapture.core.model.licence;

import java.util.List;

public class LicencesInfo {

    public final String machineID;
    public final List<LicenceInfo> licences;

    public LicencesInfo(String machineID, List<LicenceInfo> licences) {
        this.machineID = machineID;
        this.licences = licences;
    }
}
