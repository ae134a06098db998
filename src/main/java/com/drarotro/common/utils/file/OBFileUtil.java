/*
 * Locates capture-temp under the JVM temp directory, creating it on each lookup. It makes uniquely
 * named files there and can delete the whole folder.
 */
package com.drarotro.common.utils.file;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * The capture temp folder, where uploaded and intermediate files are worked on.
 */
public final class OBFileUtil {

    private OBFileUtil() {
    }

    public static File getCaptureTempFolder() {
        File folder = new File(System.getProperty("java.io.tmpdir"), "capture-temp");
        folder.mkdirs();
        return folder;
    }

    public static File createFileInTempFolder(String name, String extension) throws IOException {
        // createTempFile needs a prefix of at least three characters, so short names are padded
        // with underscores. For example, 'ab' becomes 'ab_', while 'report' stays whole.
        return File.createTempFile((name + "___").substring(0, Math.max(3, name.length())), extension, getCaptureTempFolder());
    }

    public static void removeCaptureTemp() {
        FileUtils.deleteQuietly(getCaptureTempFolder());
    }
}
