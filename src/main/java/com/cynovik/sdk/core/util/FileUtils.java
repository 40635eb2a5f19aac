/*
 * Moves data between files and memory: it extracts zip archives into a directory, and writes and
 * reads back one Java-serialized object. unzipArchive wraps the throwing extractor and turns
 * failure into null. SaveObjectToFileTask and readObjectFromFile form a pair, and the reader
 * expects the stream the task writes.
 */
package com.cynovik.sdk.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * Extracts every entry of the zip into destDir, replacing files already there.
     */
    public static void unzipLocalFileThrow(File zip, File destDir) throws IOException {
        // The trailing separator makes the prefix test below reject a sibling directory such as
        // "dest2" when destDir is "dest".
        String destPath = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                // An entry name such as "../x" resolves outside destDir and stops the extraction;
                // files already written stay in place.
                if (!file.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    org.apache.commons.io.FileUtils.forceMkdir(file);
                } else {
                    org.apache.commons.io.FileUtils.forceMkdirParent(file);
                    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                        // copy stops at the end of the current entry, because the zip stream
                        // reports end of data there. Only the output stream is closed here; the
                        // zip stream stays open for the next entry.
                        org.apache.commons.io.IOUtils.copy(in, out);
                    }
                }
            }
        }
    }

    /**
     * Like unzipLocalFileThrow, but returns destDir, or null when extraction failed.
     */
    public static File unzipArchive(File zip, File destDir) {
        try {
            unzipLocalFileThrow(zip, destDir);
            return destDir;
        } catch (IOException e) {
            e.printStackTrace();
            // Files extracted before the failure are not removed.
            return null;
        }
    }

    /**
     * The object stored by SaveObjectToFileTask, or null when the file is missing or unreadable.
     */
    public static Object readObjectFromFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // ClassNotFoundException arises when the stored object's class is absent from the
            // running app.
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static class SaveObjectToFileTask {
        private final Object mObject;

        public SaveObjectToFileTask(Object object) {
            mObject = object;
        }

        public void save(String path) throws IOException {
            File file = new File(path);
            org.apache.commons.io.FileUtils.forceMkdirParent(file);
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
                // The object graph must be Serializable, or writeObject throws
                // NotSerializableException and leaves the file partly written.
                out.writeObject(mObject);
            }
        }
    }
}
