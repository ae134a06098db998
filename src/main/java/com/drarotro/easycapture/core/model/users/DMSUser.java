package com.drarotro.easycapture.core.model.users;

/**
 * A user authenticated by a document management server, known by the DMSConfig that reaches it.
 */
public class DMSUser extends OBUser {

    private String idDMSConfig;

    public String getIdDMSConfig() { return idDMSConfig; }
    public void setIdDMSConfig(String idDMSConfig) { this.idDMSConfig = idDMSConfig; }
}
