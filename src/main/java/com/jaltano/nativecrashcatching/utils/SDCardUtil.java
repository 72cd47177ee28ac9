/*
 * Reads, writes and deletes crash log files through one shared instance. Reads and writes both use
 * UTF-8, so text written by writerCrashContent reads back unchanged through getCrashContent.
 */
package com.jaltano.nativecrashcatching.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SDCardUtil {

    private static SDCardUtil instance = new SDCardUtil();

    public static SDCardUtil getInstance() {
        return instance;
    }

    /**
     * Writes content as UTF-8, appending when append is true, else replacing; a missing file is
     * created.
     */
    public void writerCrashContent(File file, String content, boolean append) throws IOException {
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public String getCrashContent(File file) throws IOException {
        // Reads the whole file into memory at once; a missing file throws an IOException rather
        // than giving an empty string.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public void delSDCard(File file) {
        // A missing file is skipped, so deleting the same file twice does nothing the second time.
        if (file.exists()) {
            file.delete();
        }
    }
}
