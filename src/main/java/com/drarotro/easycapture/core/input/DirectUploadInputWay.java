/*
 * Input way holding a single buyer id and that buyer's name.
 */
package com.drarotro.easycapture.core.input;

import java.util.List;

public class DirectUploadInputWay extends InputWay {

    private String buyerName;

    public DirectUploadInputWay() {
    }

    public DirectUploadInputWay(String buyerID, String buyerName) {
        // List.of gives an unmodifiable list and throws on a null buyerID.
        setBuyerIDs(List.of(buyerID));
        this.buyerName = buyerName;
    }

    public String getBuyerName() { return buyerName; }
    public void setBuyerName(String p) { buyerName = p; }
}
