/*
 * Reads and writes whole files for the services. getPastboardPath gives a directory under the
 * app's files dir and creates it on demand. Writes log their I/O errors and carry on, and reads
 * report theirs as null.
 */
package ru.pelraro.mrgservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The services' files, under the app's files dir.
 */
class MRGSFileManager {

    static String getPastboardPath() {
        File dir = new File(MRGService.getAppContext().getFilesDir(), "pasteboard");
        // The result of mkdirs is ignored. It is false when the directory already exists, which is
        // the usual case after the first call.
        dir.mkdirs();
        // The trailing slash lets callers append a file name directly.
        return dir.getAbsolutePath() + "/";
    }

    static void writeFile(byte[] data, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can not write " + path, e);
        }
    }

    /**
     * null when the file is missing or can not be read.
     */
    static byte[] readFile(String path) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            try {
                // The buffer is sized from the file's length, so the whole file is read in one go.
                // If readFully comes up short it throws EOFException, an IOException, so the
                // caller gets null.
                byte[] data = new byte[(int) file.length()];
                file.readFully(data);
                return data;
            } finally {
                file.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
