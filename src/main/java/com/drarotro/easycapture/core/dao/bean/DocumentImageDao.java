/*
 * Stores rendered page images in the "thumbnails" GridFS bucket, keyed by the metadata fields
 * fileId and page rather than by their own ids. Every lookup, save and delete goes through a
 * metadata filter, and save removes earlier matches before uploading.
 */
package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.bson.Document;
import org.bson.conversions.Bson;

/** Page images, one per source file id and zero-based page. */
public class DocumentImageDao {

    private final GridFSBucket bucket;

    @Inject
    public DocumentImageDao(@Assisted HostContext hostContext) {
        bucket = hostContext.getBucket("thumbnails");
    }

    /**
     * Matches both metadata fields, so page 2 of one file never hits page 2 of another.
     */
    private static Bson page(String fileId, int page) {
        return Filters.and(Filters.eq("metadata.fileId", fileId), Filters.eq("metadata.page", page));
    }

    public DocumentFile getById(String fileId, int page) {
        return DocumentFile.find(bucket, page(fileId, page));
    }

    public void save(String fileId, int page, byte[] content, String filename, String contentType) {
        // Clearing first means a resave replaces the page instead of adding a second file that
        // find().first() might return.
        delete(page(fileId, page));
        bucket.uploadFromStream(filename, new ByteArrayInputStream(content), new GridFSUploadOptions()
                .metadata(new Document("fileId", fileId).append("page", page).append("contentType", contentType)));
    }

    public void deleteAll(String fileId) {
        delete(Filters.eq("metadata.fileId", fileId));
    }

    private void delete(Bson filter) {
        // Collects the matching files first, then deletes each by its own id. If nothing matches,
        // nothing happens.
        bucket.find(filter).into(new ArrayList<>()).forEach(f -> bucket.delete(f.getObjectId()));
    }
}
