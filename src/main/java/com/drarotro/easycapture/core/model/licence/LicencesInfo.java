package com.drarotro.easycapture.core.model.licence;

import java.util.List;

/** The licences of a context with this machine's id, as shown to the administrator. */
public class LicencesInfo {

    public final String machineID;
    public final List<LicenceInfo> licences;

    public LicencesInfo(String machineID, List<LicenceInfo> licences) {
        this.machineID = machineID;
        this.licences = licences;
    }
}
