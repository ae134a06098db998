/*
 * Checked base exception of the application, with or without a wrapped cause.
 */
package com.drarotro.easycapture.core.model.exceptions;

public class OBException extends Exception {

    public OBException(String message) {
        super(message);
    }

    public OBException(String message, Throwable cause) {
        super(message, cause);
    }
}
