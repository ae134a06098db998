package com.drarotro.easycapture.core.dao.bean;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.bson.Document;

/**
 * Page images of source files, in the GridFS bucket "thumbnails", one per source file id and zero-based page.
 */
public class DocumentImageDao {

    private final GridFSBucket bucket;

    @Inject
    public DocumentImageDao(@Assisted HostContext hostContext) {
        bucket = hostContext.getBucket("thumbnails");
    }

    public DocumentFile getById(String fileId, int page) {
        GridFSFile file = bucket.find(and(eq("metadata.fileId", fileId), eq("metadata.page", page))).first();
        return file == null ? null : new DocumentFile(bucket, file.getObjectId(), file.getFilename(), file.getMetadata().getString("contentType"));
    }

    /** Stores the image of a page, replacing the one stored before. */
    public void save(String fileId, int page, byte[] content, String filename, String contentType) {
        delete(fileId, page);
        bucket.uploadFromStream(filename, new ByteArrayInputStream(content), new GridFSUploadOptions()
                .metadata(new Document("fileId", fileId).append("page", page).append("contentType", contentType)));
    }

    public void delete(String fileId, int page) {
        bucket.find(and(eq("metadata.fileId", fileId), eq("metadata.page", page))).into(new ArrayList<>()).forEach(f -> bucket.delete(f.getObjectId()));
    }

    public void deleteAll(String fileId) {
        bucket.find(eq("metadata.fileId", fileId)).into(new ArrayList<>()).forEach(f -> bucket.delete(f.getObjectId()));
    }
}
