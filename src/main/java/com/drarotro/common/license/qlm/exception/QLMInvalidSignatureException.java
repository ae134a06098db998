/*
 * Checked exception holding just a message and a cause, handed straight to Exception.
 */
package com.drarotro.common.license.qlm.exception;

public class QLMInvalidSignatureException extends Exception {
    public QLMInvalidSignatureException(String message, Throwable cause) { super(message, cause); }
}
