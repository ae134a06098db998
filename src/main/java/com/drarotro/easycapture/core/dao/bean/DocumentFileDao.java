/*
 * Keeps uploaded source files in the "sources" GridFS bucket, addressed by the hex string of their
 * ObjectId. Saving records the content type in metadata, which DocumentFile reads back.
 */
package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.bson.Document;
import org.bson.types.ObjectId;

public class DocumentFileDao {

    private final GridFSBucket bucket;

    @Inject
    public DocumentFileDao(@Assisted HostContext hostContext) {
        bucket = hostContext.getBucket("sources");
    }

    public DocumentFile getById(String id) {
        return id == null || !ObjectId.isValid(id) ? null : DocumentFile.find(bucket, Filters.eq("_id", new ObjectId(id)));
    }

    public String save(File file, String filename, String contentType) throws IOException {
        // Try-with-resources closes the stream even if the upload throws. The returned hex id is
        // what getById and delete accept.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return bucket.uploadFromStream(filename, in, new GridFSUploadOptions().metadata(new Document("contentType", contentType))).toHexString();
        }
    }

    public void delete(String id) {
        // The existence check also rejects null and malformed ids, so the ObjectId constructor and
        // the bucket delete only ever see a stored file.
        if (getById(id) != null) {
            bucket.delete(new ObjectId(id));
        }
    }
}
