/*
 * Checked exception that keeps only a message and a cause, passed to Exception.
 */
package com.drarotro.common.license.qlm.exception;

public class QLMNetworkException extends Exception {
    public QLMNetworkException(String message, Throwable cause) { super(message, cause); }
}
