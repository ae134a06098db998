/*
 * Immutable pair of a message and an ERROR_TYPE; its getters let Jackson write both as JSON
 * fields.
 */
package models.request;

/**
 * Error answered as JSON: {"message": ..., "type": ...}.
 */
public class CaptureError {

    private final String message;
    private final ERROR_TYPE type;

    public CaptureError(String message, ERROR_TYPE type) {
        this.message = message;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public ERROR_TYPE getType() {
        return type;
    }
}
