package com.drarotro.easycapture.core.model.licence;

import java.util.List;

/** The licences of a context with this machine's id, as shown to the administrator. */
public class LicencesInfo {

    private final String machineID;
    private final List<LicenceInfo> licences;

    public LicencesInfo(String machineID, List<LicenceInfo> licences) {
        this.machineID = machineID;
        this.licences = licences;
    }

    public String getMachineID() { return machineID; }
    public List<LicenceInfo> getLicences() { return licences; }
}
