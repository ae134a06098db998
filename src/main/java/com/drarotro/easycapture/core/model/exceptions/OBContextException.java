package com.drarotro.easycapture.core.model.exceptions;

/**
 * No host context serves the requested domain.
 */
public class OBContextException extends OBException {

    public OBContextException(String message) {
        super(message);
    }
}
