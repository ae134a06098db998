/*
 * Checked exception that only carries a message and a cause, both passed to Exception.
 */
package com.drarotro.common.license.qlm.exception;

public class QLMInvalidLicenceException extends Exception {
    public QLMInvalidLicenceException(String message, Throwable cause) { super(message, cause); }
}
