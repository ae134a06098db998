package com.drarotro.module.pdf;

/**
 * Image formats a PDF page is rendered to.
 */
public enum ImgFormat {
    PNG("png", "image/png");

    private final String extension;
    private final String contentType;

    ImgFormat(String extension, String contentType) {
        this.extension = extension;
        this.contentType = contentType;
    }

    public String getExtension() { return extension; }
    public String getContentType() { return contentType; }
}
