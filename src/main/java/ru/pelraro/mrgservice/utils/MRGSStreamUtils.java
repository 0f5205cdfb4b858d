/*
 * Reads a whole stream into a string.
 */
package ru.pelraro.mrgservice.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MRGSStreamUtils {

    private MRGSStreamUtils() {
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String streamToString(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies up to 4096 bytes at a time until read returns -1 at the end of the stream. An
            // empty stream gives an empty string.
            for (int length = stream.read(buffer); length != -1; length = stream.read(buffer)) {
                bytes.write(buffer, 0, length);
            }
            // Decodes only once all bytes are in, so a multi-byte character split across two reads
            // stays whole.
            return bytes.toString("UTF-8");
        } finally {
            stream.close();
        }
    }
}
