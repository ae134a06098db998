/*
 * Built from an ElementRegistred by copying its session id and its user's login and name, and by
 * turning its last access into a Date.
 */
package com.drarotro.easycapture.core.model.users;

import com.drarotro.easycapture.core.model.licence.ElementRegistred;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * The public view of a connected session (its token stays private); read back with its id and login only.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Session {

    private String sessionID;
    private String login;
    private String fullName;
    private Date lastAccess;

    public Session() {
    }

    public Session(ElementRegistred element) {
        sessionID = element.getSessionID();
        // Throws NullPointerException if the element has no user.
        login = element.getUser().getLogin();
        fullName = element.getUser().getFullName();
        // getLastAccess is taken as epoch milliseconds, the unit the Date constructor expects.
        lastAccess = new Date(element.getLastAccess());
    }

    public String getSessionID() { return sessionID; }
    public void setSessionID(String sessionID) { this.sessionID = sessionID; }

    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }

    public String getFullName() { return fullName; }

    public Date getLastAccess() { return lastAccess; }
}
