package com.tortalix.base.akso.boot.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the boot files: reads a whole stream, copies one stream into another and
 * closes quietly.
 */
public class ResourceUtil {

    private static final int BUFFER_SIZE = 4096;

    /**
     * Reads to the end but leaves the stream open; the caller closes it.
     */
    public static byte[] readResources(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copy(is, bos, BUFFER_SIZE);
        return bos.toByteArray();
    }

    public static void copy(InputStream is, OutputStream os, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int len;
        // bufferSize must be positive: with 0, read returns 0 each time and the loop never ends.
        while ((len = is.read(buffer)) > -1) {
            os.write(buffer, 0, len);
        }
        // Flushes but does not close the target.
        os.flush();
    }

    /**
     * Null-safe; a failure to close is ignored, since it is called from finally blocks.
     */
    public static void shutdown(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            //ignore
        }
    }
}
