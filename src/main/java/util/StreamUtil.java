/*
 * Copies a stream in 8 KB chunks until read returns -1, writing only the bytes each read filled.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers. */
public class StreamUtil {
    /** Copies the rest of the input to the output; neither stream is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
