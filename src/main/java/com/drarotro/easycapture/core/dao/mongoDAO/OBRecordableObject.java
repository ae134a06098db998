/*
 * Base of every stored record, holding the ObjectId that the POJO codec maps to _id.
 */
package com.drarotro.easycapture.core.dao.mongoDAO;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.bson.codecs.pojo.annotations.BsonIgnore;
import org.bson.types.ObjectId;

/**
 * An object stored as one MongoDB document, identified by its ObjectId.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OBRecordableObject {

    private ObjectId id;

    public ObjectId getId() {
        return id;
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

    /**
     * Both the BSON codec and Jackson ignore this, so the derived hex string is never stored or
     * serialized. It is null until an id is set.
     */
    @BsonIgnore
    @JsonIgnore
    public String getIdString() {
        return id == null ? null : id.toHexString();
    }
}
