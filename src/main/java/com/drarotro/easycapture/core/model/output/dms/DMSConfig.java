/*
 * Persisted connection settings for one document-management server plus the folders it is read
 * from as an input. The password is stored as given; no encryption or decryption happens here.
 */
package com.drarotro.easycapture.core.model.output.dms;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;

import java.util.ArrayList;
import java.util.List;

/** A document-management server: its URL, the account capture uses (password encrypted) and its input folders. */
public class DMSConfig extends OBRecordableObject {

    private String name;
    private String url;
    private String login;
    private String password;
    /**
     * Starts empty and the setter turns null into an empty list; login and password have no such
     * default.
     */
    private List<DMSFolderInputWay> inputFolders = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public List<DMSFolderInputWay> getInputFolders() { return inputFolders; }
    public void setInputFolders(List<DMSFolderInputWay> inputFolders) { this.inputFolders = inputFolders == null ? new ArrayList<>() : inputFolders; }
}
