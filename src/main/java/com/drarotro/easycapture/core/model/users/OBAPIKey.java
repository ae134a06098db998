/*
 * An API key record stored through OBRecordableObject: a plain bean whose fields change only
 * through its setters, with no defaults or checks, so expiry is not enforced in this class.
 */
package com.drarotro.easycapture.core.model.users;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

import java.util.Date;

/**
 * A key letting a program act as the user userID; it never expires when expirationDate is null.
 */
public class OBAPIKey extends OBRecordableObject {

    /**
     * Nothing here generates or validates the key value.
     */
    private String key;
    private String name;
    private String userID;
    /**
     * Not filled automatically; it stays null unless a caller sets it.
     */
    private Date creationDate;
    private Date expirationDate;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getUserID() { return userID; }
    public void setUserID(String userID) { this.userID = userID; }

    public Date getCreationDate() { return creationDate; }
    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }

    public Date getExpirationDate() { return expirationDate; }
    public void setExpirationDate(Date expirationDate) { this.expirationDate = expirationDate; }
}
