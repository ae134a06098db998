/*
 * Connection settings shared by FTP and SFTP; Jackson reads a type property, FTP or SFTP, to
 * choose the subclass.
 */
package com.drarotro.easycapture.core.model.output.ftp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = FTPOption.class, name = "FTP"),
    @JsonSubTypes.Type(value = SFTPOption.class, name = "SFTP")})
public abstract class AFTPOption {

    private String host;
    // Field initializers already see the runtime class, so an SFTPOption starts with port 22 and
    // an FTPOption with 21; a port given in JSON or through setPort replaces it.
    private int port = this instanceof SFTPOption ? 22 : 21;
    private String login;
    private String password;

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getLogin() { return login; }
    public void setLogin(String login) { this.login = login; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
