/*
 * A persisted buyer with only a name; OutputConnector filters documents by the buyer's id string.
 */
package com.drarotro.easycapture.core.model.part;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

public class Buyer extends OBRecordableObject {

    private String name;

    public Buyer() {
    }

    public Buyer(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String p) { name = p; }
}
