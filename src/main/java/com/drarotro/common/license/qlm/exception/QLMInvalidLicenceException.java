package com.drarotro.common.license.qlm.exception;

/** The licence server refused the licence. */
public class QLMInvalidLicenceException extends Exception {

    public QLMInvalidLicenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
