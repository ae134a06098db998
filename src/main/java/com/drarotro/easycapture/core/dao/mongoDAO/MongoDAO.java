/*
 * Generic base for the collection DAOs. Each subclass names its collection and record type, and
 * the base resolves the typed collection once from the host context's database. String ids are
 * checked with ObjectId.isValid before use, so bad ids give null or false instead of an exception.
 */
package com.drarotro.easycapture.core.dao.mongoDAO;

import static com.mongodb.client.model.Filters.eq;

import com.drarotro.easycapture.context.HostContext;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/**
 * Access to one collection of the host context's database, mapped to T by the POJO codec.
 */
public class MongoDAO<T extends OBRecordableObject> {

    protected final HostContext hostContext;
    protected final MongoCollection<T> collection;

    protected MongoDAO(HostContext hostContext, String collectionName, Class<T> type) {
        this.hostContext = hostContext;
        this.collection = hostContext.getDatabase().getCollection(collectionName, type);
    }

    public T getById(String id) {
        return id != null && ObjectId.isValid(id) ? getById(new ObjectId(id)) : null;
    }

    public T getById(ObjectId id) {
        return findOne(eq("_id", id));
    }

    /**
     * Returns a lazy FindIterable; the query runs each time it is iterated or first() is called.
     */
    public FindIterable<T> getAll() {
        return collection.find();
    }

    public FindIterable<T> find(Bson filter) {
        return collection.find(filter);
    }

    public T findOne(Bson filter) {
        return collection.find(filter).first();
    }

    public long count(Bson filter) {
        return collection.countDocuments(filter);
    }

    public T save(T object) {
        // With no id the object is a plain insert. With an id, the stored document with that _id
        // is replaced, or inserted when absent because of upsert.
        if (object.getId() == null) {
            collection.insertOne(object);
        } else {
            collection.replaceOne(eq("_id", object.getId()), object, new ReplaceOptions().upsert(true));
        }
        return object;
    }

    public boolean delete(String id) {
        // Returns false for a null or malformed id, and also when no document was deleted.
        return id != null && ObjectId.isValid(id) && collection.deleteOne(eq("_id", new ObjectId(id))).getDeletedCount() > 0;
    }

    public long deleteMany(Bson filter) {
        return collection.deleteMany(filter).getDeletedCount();
    }
}
