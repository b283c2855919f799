/*
 * Extracts a ZIP archive into a directory with java.util.zip.ZipFile. It creates directories as
 * entries need them and returns only the regular files written, in entry order. Any IOException
 * stops the work; files already written stay on disk, and the list is not returned.
 */
package com.jalbeza.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * Extracts every entry of zipFile under dir and returns the files written.
     */
    public static List<File> unzipFile(File zipFile, File dir) throws IOException {
        List<File> files = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Each entry name is resolved relative to dir, and an existing file of that name
                // is overwritten.
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are created for each file, since an archive need not list a directory
                // entry before the files inside it.
                file.getParentFile().mkdirs();
                try (InputStream inputStream = zip.getInputStream(entry);
                     FileOutputStream outputStream = new FileOutputStream(file)) {
                    // readAll holds the whole entry in memory before writing, so the largest entry
                    // must fit in the heap.
                    outputStream.write(Util.readAll(inputStream));
                }
                files.add(file);
            }
        }
        return files;
    }
}
