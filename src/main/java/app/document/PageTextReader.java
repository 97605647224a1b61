/*
 * Reads one page's cached text back from item.tag/text/NNNNNN.txt, the same six-digit zero-padded
 * layout the cache builder writes, and returns it as a single string.
 */
package app.document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;

public class PageTextReader {
    public PageTextReader() {
    }

    public String readPageText(DocumentItem item, int pageNo) {
        String path = item.tag + "/text/" + String.format("%1$06d", pageNo) + ".txt";
        File file = new File(path);
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            FileInputStream stream = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(stream);
            reader = new BufferedReader(streamReader);
            String line;
            while((line = reader.readLine()) != null) {
                // Every line gets a newline appended, so the result ends in a newline even when
                // the file's last line had none.
                builder.append(line + "\n");
            }
        }
        catch(IOException ignored) {
            // A missing or unreadable page yields the text read so far.
        }
        finally {
            // reader is still null when opening the file failed, and then there is nothing to
            // close.
            if(reader != null) {
                try {
                    reader.close();
                }
                catch(IOException ignored) {
                }
            }
        }

        return builder.toString();
    }
}
