/*
 * Plain FTP settings adding a passive-mode flag, on by default.
 */
package com.drarotro.easycapture.core.model.output.ftp;

public class FTPOption extends AFTPOption {

    private boolean passive = true;

    public boolean isPassive() { return passive; }
    public void setPassive(boolean passive) { this.passive = passive; }
}
