package com.drarotro.easycapture.core.model.ftp;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public record FTPItem(String name, boolean directory, long size, Date date) {
}
