/*
 * Image output formats, each giving a lowercase file extension and a MIME type.
 */
package com.drarotro.module.pdf;

import java.util.Locale;

public enum ImgFormat {
    PNG;

    public String getExtension() { return name().toLowerCase(Locale.ROOT); }
    public String getContentType() { return "image/" + getExtension(); }
}
