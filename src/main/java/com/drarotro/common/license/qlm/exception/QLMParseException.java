/*
 * Checked exception with only a message and a cause, both forwarded to Exception.
 */
package com.drarotro.common.license.qlm.exception;

public class QLMParseException extends Exception {
    public QLMParseException(String message, Throwable cause) { super(message, cause); }
}
