package com.briritix.smsmanager.command;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static utility methods for working with streams and reading/writing files.
 */
public class StreamUtils {

    /**
     * Closes the given {@link InputStream}, printing any {@link IOException}.
     *
     * @param input The {@link InputStream} to close.
     */
    public static void closeQuietly(InputStream input) {
        try {
            input.close();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Flushes and closes the given {@link OutputStream}, printing any {@link IOException}.
     *
     * @param output The {@link OutputStream} to close.
     */
    public static void closeQuietly(OutputStream output) {
        try {
            // Flushed before closing so buffered bytes are written even if close alone would skip
            // them.
            output.flush();
            output.close();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Reads everything from the given {@link InputStream} and writes it to
     * the given file path as an output.
     *
     * @param input The {@link InputStream} to read from.
     * @param path  The {@link String} path of the file to write to.
     */
    public static void copyToFile(InputStream input, String path) {

        // Kept null until opened so the finally block only closes a stream that exists.
        FileOutputStream output = null;

        try {
            output = new FileOutputStream(path);
            copy(input, output);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Input is closed even when the file cannot be opened. After a successful copy, both
            // streams are already closed and are closed a second time here.
            closeQuietly(input);
            if (output != null)
                closeQuietly(output);
        }
    }

    /**
     * Reads everything from the given {@link InputStream} and writes it to
     * the given {@link OutputStream} as an output.
     *
     * @param input  The {@link InputStream} to read from.
     * @param output The {@link OutputStream} to write to.
     */
    public static void copy(InputStream input, OutputStream output) {

        // Copies in 8 KB chunks; read returns -1 only at end of stream.
        byte[] buf = new byte[8192];
        int c;

        try {
            while (-1 != (c = input.read(buf))) {
                output.write(buf, 0, c);
            }

        } catch (IOException e){
            e.printStackTrace();

        } finally {
            // Both streams are always closed here, so callers cannot reuse either one afterwards.
            closeQuietly(input);
            closeQuietly(output);
        }
    }

}
