/*
 * Keeps one context's known_hosts file at a fixed path, data directory/context name/known_hosts.
 * It is replaced by copying a given file over it and removed with delete; FTPService hands its
 * path to JSch.
 */
package com.drarotro.common.services.ftp;

import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.easycapture.context.HostContext;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/** The context's OpenSSH known_hosts file, kept in its folder under capture.data.dir. */
public class SFTPService implements ISFTPService {

    private final File knowHostFile;

    @Inject
    public SFTPService(@Assisted HostContext hostContext, OBConfiguration configuration) {
        // With capture.data.dir unset, the path is relative to the working directory; for example,
        // data/main/known_hosts for a context named main.
        knowHostFile = new File(new File(configuration.getString("capture.data.dir", "data"), hostContext.getName()), "known_hosts");
    }

    @Override
    public File getKnowHostFile() { return knowHostFile; }

    @Override
    public void saveKnowHostFile(File file) throws IOException {
        FileUtils.copyFile(file, knowHostFile);
    }

    @Override
    public void deleteKnowHostFile() {
        // A missing file or a failed delete is ignored, since the boolean result is dropped.
        knowHostFile.delete();
    }
}
