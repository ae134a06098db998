/*
 * Access to a host context's known_hosts file: path, replace and delete.
 */
package com.drarotro.common.services.ftp;

import java.io.File;
import java.io.IOException;

public interface ISFTPService {

    File getKnowHostFile();

    void saveKnowHostFile(File file) throws IOException;

    void deleteKnowHostFile();
}
