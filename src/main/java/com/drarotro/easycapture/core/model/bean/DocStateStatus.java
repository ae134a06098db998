/*
 * One entry of a document's state history: the state reached, the login of the user involved and a
 * duration, stamped with the time of creation.
 */
package com.drarotro.easycapture.core.model.bean;

import java.util.Date;

public class DocStateStatus {

    private DocumentState state;
    private String userLogin;
    private Date date;
    private long duration;

    public DocStateStatus() {
    }

    public DocStateStatus(DocumentState state, String userLogin, long duration) {
        this.state = state;
        this.userLogin = userLogin;
        this.duration = duration;
        // Only this constructor stamps the date. The no-argument one leaves it null for the
        // decoder or setters to fill.
        this.date = new Date();
    }

    public DocumentState getState() { return state; }
    public void setState(DocumentState p) { state = p; }
    public String getUserLogin() { return userLogin; }
    public void setUserLogin(String p) { userLogin = p; }
    public Date getDate() { return date; }
    public void setDate(Date p) { date = p; }
    public long getDuration() { return duration; }
    public void setDuration(long p) { duration = p; }
}
