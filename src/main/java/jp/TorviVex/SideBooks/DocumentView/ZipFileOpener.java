/*
 * Opens a ZipFile at a path, decoding entry names with the given charset; failures throw
 * IOException.
 */
package jp.TorviVex.SideBooks.DocumentView;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipFile;

public abstract class ZipFileOpener {
    public static ZipFile openZip( String filePath, Charset charset ) throws IOException {
        return new ZipFile( filePath, charset );
    }
}
