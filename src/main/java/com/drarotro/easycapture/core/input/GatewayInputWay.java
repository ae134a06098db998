/*
 * Input way recording a gateway id and a folder path on it, alongside the inherited buyer ids.
 */
package com.drarotro.easycapture.core.input;

import java.util.List;

public class GatewayInputWay extends InputWay {

    private String gatewayID, gatewayFolderPath;

    public GatewayInputWay() {
    }

    public GatewayInputWay(List<String> buyerIDs, String gatewayID, String gatewayFolderPath) {
        // The buyer list is stored as passed, so later changes made through the caller's reference
        // show here.
        setBuyerIDs(buyerIDs);
        this.gatewayID = gatewayID;
        this.gatewayFolderPath = gatewayFolderPath;
    }

    public String getGatewayID() { return gatewayID; }
    public void setGatewayID(String p) { gatewayID = p; }
    public String getGatewayFolderPath() { return gatewayFolderPath; }
    public void setGatewayFolderPath(String p) { gatewayFolderPath = p; }
}
