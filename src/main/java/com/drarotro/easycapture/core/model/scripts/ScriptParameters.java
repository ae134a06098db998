package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.model.users.OBUser;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

/** What a script sees: each field becomes a global variable of the script; user is the login. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class ScriptParameters {

    private String user;

    public void setUser(OBUser user) {
        this.user = user == null ? null : user.getLogin();
    }
}
