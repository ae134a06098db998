package com.drarotro.easycapture.core.model.ftp;

import java.util.Date;

public class FTPItem {

    private final String name;
    private final boolean directory;
    private final long size;
    private final Date date;

    public FTPItem(String name, boolean directory, long size, Date date) {
        this.name = name;
        this.directory = directory;
        this.size = size;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getSize() {
        return size;
    }

    public Date getDate() {
        return date;
    }
}
