package com.drarotro.easycapture.core.services.dms;

import com.drarotro.easycapture.core.model.exceptions.OBException;

/** A DMS call that failed; status is the HTTP status the DMS answered (0 when it could not be reached). */
public class OBDMSException extends OBException {

    private final int status;

    public OBDMSException(String message, int status, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
