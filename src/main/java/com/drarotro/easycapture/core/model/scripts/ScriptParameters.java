package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.model.users.OBUser;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What a script sees: each property becomes a global variable of the script.
 */
public abstract class ScriptParameters {

    private OBUser user;

    public void setUser(OBUser user) {
        this.user = user;
    }

    @JsonProperty("user")
    public String getUserLogin() {
        return user == null ? null : user.getLogin();
    }
}
