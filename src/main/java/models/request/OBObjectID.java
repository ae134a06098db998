/*
 * Play path binder that accepts a segment only if it is a valid MongoDB ObjectId string and keeps
 * it as plain text. Unbinding and toString give the same string back.
 */
package models.request;

import org.bson.types.ObjectId;

import play.mvc.PathBindable;

/**
 * Path parameter holding a valid MongoDB object id; any other value is refused with 400.
 */
public class OBObjectID implements PathBindable<OBObjectID> {

    private String id;

    public OBObjectID() {
    }

    public OBObjectID(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public OBObjectID bind(String key, String txt) {
        // The exception is thrown before any action runs, and its message names both the route key
        // and the rejected text.
        if (!ObjectId.isValid(txt)) {
            throw new IllegalArgumentException("Invalid object id for [" + key + "]: " + txt);
        }
        return new OBObjectID(txt);
    }

    @Override
    public String unbind(String key) {
        return id;
    }

    @Override
    public String javascriptUnbind() {
        // JavaScript reverse routes insert the value unchanged, matching unbind.
        return "function(k,v) {return v}";
    }

    @Override
    public String toString() {
        return id;
    }
}
