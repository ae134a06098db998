package com.drarotro.easycapture.core.model.bean;

import com.mongodb.client.gridfs.GridFSBucket;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;

import org.bson.types.ObjectId;

/**
 * A file stored in GridFS (a document's source file or a page image); its content is read on demand.
 */
public class DocumentFile {

    private final ObjectId id;
    private String filename;
    private final String contentType;
    private final GridFSBucket bucket;

    public DocumentFile(GridFSBucket bucket, ObjectId id, String filename, String contentType) {
        this.bucket = bucket;
        this.id = id;
        this.filename = filename;
        this.contentType = contentType != null ? contentType : "application/octet-stream";
    }

    public byte[] getContent() throws IOException {
        try (InputStream in = bucket.openDownloadStream(id)) {
            return in.readAllBytes();
        } catch (RuntimeException e) {
            throw new IOException("Can't read stored file " + id, e);
        }
    }

    /** Keeps only ASCII letters, digits, dot, dash and underscore, so the name is safe in a header. */
    public void normalizeFilename() {
        filename = Normalizer.normalize(filename == null ? "" : filename, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public ObjectId getId() { return id; }
    public String getFilename() { return filename; }
    public String getContentType() { return contentType; }
}
