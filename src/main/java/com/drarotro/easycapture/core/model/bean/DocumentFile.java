/*
 * Wraps one GridFS file found by a filter, keeping its id, name and content type and reading the
 * bytes only when asked. A missing contentType in the metadata falls back to
 * application/octet-stream.
 */
package com.drarotro.easycapture.core.model.bean;

import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.model.GridFSFile;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/** A file stored in GridFS, its content read on demand. */
public class DocumentFile {

    private final GridFSBucket bucket;
    private final ObjectId id;
    private final String contentType;
    private String filename;

    private DocumentFile(GridFSBucket bucket, GridFSFile file) {
        this.bucket = bucket;
        id = file.getObjectId();
        filename = file.getFilename();
        String type = file.getMetadata() == null ? null : file.getMetadata().getString("contentType");
        contentType = type != null ? type : "application/octet-stream";
    }

    public static DocumentFile find(GridFSBucket bucket, Bson filter) {
        // Only the first match is wrapped; no match gives null.
        GridFSFile file = bucket.find(filter).first();
        return file == null ? null : new DocumentFile(bucket, file);
    }

    public byte[] getContent() throws IOException {
        // Each call downloads the whole file again into memory. The stream is closed even on
        // failure.
        try (InputStream in = bucket.openDownloadStream(id)) {
            return in.readAllBytes();
        }
    }

    /** Keeps ASCII letters, digits, dot, dash and underscore (safe in a header). */
    public void normalizeFilename() {
        // NFD splits accented letters into a base letter plus a mark, \p{M} drops the marks, and
        // anything else left becomes an underscore: "Facture été.pdf" becomes "Facture_ete.pdf". A
        // null name becomes empty.
        filename = Normalizer.normalize(filename == null ? "" : filename, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public ObjectId getId() { return id; }
    public String getFilename() { return filename; }
    public String getContentType() { return contentType; }
}
