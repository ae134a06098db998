/*
 * Unchecked-or-checked per OBException; carries message and cause for FTP and SFTP failures.
 */
package com.drarotro.common.services.ftp;

import com.drarotro.easycapture.core.model.exceptions.OBException;

public class OBFTPException extends OBException {

    public OBFTPException(String message, Throwable cause) {
        super(message, cause);
    }
}
