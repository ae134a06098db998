/*
 * One entry of a remote FTP listing, held in public final fields: name, directory flag, size and
 * date.
 */
package com.drarotro.easycapture.core.model.ftp;

import java.util.Date;

public class FTPItem {

    public final String name;
    public final boolean directory;
    public final long size;
    public final Date date;

    public FTPItem(String name, boolean directory, long size, Date date) {
        this.name = name;
        this.directory = directory;
        this.size = size;
        this.date = date;
    }
}
