package com.drarotro.easycapture.core.model.exceptions;

/**
 * The same work is already running.
 */
public class OBAlreadyProcessingException extends OBException {

    public OBAlreadyProcessingException(String message) {
        super(message);
    }
}
