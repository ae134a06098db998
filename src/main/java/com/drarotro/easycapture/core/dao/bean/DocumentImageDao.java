package com.drarotro.easycapture.core.dao.bean;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Page images of source files, in the GridFS bucket "thumbnails", one per source file id and zero-based page.
 */
public class DocumentImageDao {

    private final GridFSBucket bucket;

    @Inject
    public DocumentImageDao(@Assisted HostContext hostContext) {
        bucket = hostContext.getBucket("thumbnails");
    }

    private static Bson page(String fileId, int page) {
        return and(eq("metadata.fileId", fileId), eq("metadata.page", page));
    }

    public DocumentFile getById(String fileId, int page) {
        return DocumentFile.of(bucket, bucket.find(page(fileId, page)).first());
    }

    /** Stores the image of a page, replacing the one stored before. */
    public void save(String fileId, int page, byte[] content, String filename, String contentType) {
        delete(page(fileId, page));
        bucket.uploadFromStream(filename, new ByteArrayInputStream(content), new GridFSUploadOptions()
                .metadata(new Document("fileId", fileId).append("page", page).append("contentType", contentType)));
    }

    public void deleteAll(String fileId) {
        delete(eq("metadata.fileId", fileId));
    }

    private void delete(Bson filter) {
        bucket.find(filter).into(new ArrayList<>()).forEach(f -> bucket.delete(f.getObjectId()));
    }
}
