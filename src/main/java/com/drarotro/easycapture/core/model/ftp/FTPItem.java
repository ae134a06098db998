package com.drarotro.easycapture.core.model.ftp;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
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

    public String name() { return name; }

    public boolean directory() { return directory; }
}
