package com.drarotro.common.services.ftp;

import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.easycapture.context.HostContext;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The context's OpenSSH known_hosts file, kept in its folder under capture.data.dir. */
public class SFTPService implements ISFTPService {

    private final File knowHostFile;

    @Inject
    public SFTPService(@Assisted HostContext hostContext, OBConfiguration configuration) {
        File folder = new File(configuration.getString("capture.data.dir", "data"), hostContext.getName());
        this.knowHostFile = new File(folder, "known_hosts");
    }

    @Override
    public File getKnowHostFile() {
        return knowHostFile;
    }

    @Override
    public void saveKnowHostFile(File file) throws IOException {
        Files.createDirectories(knowHostFile.getParentFile().toPath());
        Files.copy(file.toPath(), knowHostFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void deleteKnowHostFile() {
        knowHostFile.delete();
    }
}
