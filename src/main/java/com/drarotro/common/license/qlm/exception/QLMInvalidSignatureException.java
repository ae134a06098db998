package com.drarotro.common.license.qlm.exception;

/** The licence server's answer is not signed by the licence issuer. */
public class QLMInvalidSignatureException extends Exception {

    public QLMInvalidSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
