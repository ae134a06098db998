package com.drarotro.easycapture.core.model.licence;

import com.drarotro.easycapture.core.model.users.OBUser;

/**
 * A connected client: the user, its bearer token, its session id and the time of its last request.
 */
public class ElementRegistred {

    private final OBUser user;
    private final String token;
    private final String sessionID;
    private volatile long lastAccess = System.currentTimeMillis();

    public ElementRegistred(OBUser pUser, String pToken, String pSessionID) {
        user = pUser;
        token = pToken;
        sessionID = pSessionID;
    }

    public void touch() {
        lastAccess = System.currentTimeMillis();
    }

    public OBUser getUser() { return user; }

    public String getToken() { return token; }

    public String getSessionID() { return sessionID; }

    public long getLastAccess() { return lastAccess; }
}
