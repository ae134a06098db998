/*
 * Error kinds carried by CaptureError; JVM_NOT_64 is the only constant.
 */
package models.request;

public enum ERROR_TYPE {
    JVM_NOT_64
}
