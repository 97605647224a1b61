/*
 * Stand-in for the native RAR library ("sbunrar") that DocumentFileRAR called through JNI and
 * that is not in the tree: the same two calls, served by junrar (plain Java, RAR4 archives).
 * Entry names travel as UTF-8 bytes with '/' between folders.
 */
package jp.TorviVex.SideBooks.DocumentView;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class UnrarNative {
    private UnrarNative() {
    }

    /** Names of the archive's files (folders left out); null when it cannot be read. */
    static byte[][] nativeGetEntries(String path) {
        try (Archive archive = new Archive(new File(path))) {
            List<byte[]> names = new ArrayList<>();
            for (FileHeader header : archive.getFileHeaders()) {
                if (!header.isDirectory()) names.add(name(header).getBytes(StandardCharsets.UTF_8));
            }
            return names.toArray(new byte[0][]);
        } catch (Exception ex) {
            return null;
        }
    }

    /** Unpacked bytes of the file named name (as nativeGetEntries gave it); null when absent or unreadable. */
    static byte[] nativeGetData(String path, byte[] name) {
        String wanted = new String(name, StandardCharsets.UTF_8);
        try (Archive archive = new Archive(new File(path))) {
            for (FileHeader header : archive.getFileHeaders()) {
                if (!header.isDirectory() && name(header).equals(wanted)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    archive.extractFile(header, out);
                    return out.toByteArray();
                }
            }
        } catch (Exception ex) {
            // unreadable archive or entry: null, as for a missing one
        }
        return null;
    }

    private static String name(FileHeader header) {
        return header.getFileName().replace('\\', '/');
    }
}
