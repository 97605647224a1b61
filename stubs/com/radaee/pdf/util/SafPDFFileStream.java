/*
 * Stand-in for the commercial PDF library's content-URI stream (that library is served by no
 * registry): it checks that a content URI can be read, and hands its bytes to Document.m.
 */
package com.radaee.pdf.util;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class SafPDFFileStream {
    private Uri uri;
    private Context context;

    public SafPDFFileStream() {
    }

    /** Opens the content URI for reading; false when it cannot be opened. */
    public boolean openSaf(Uri uri, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return false;
            this.uri = uri;
            this.context = context;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** A fresh stream over the opened content (each open of the document reads it anew). */
    public InputStream openStream() throws IOException {
        if (uri == null) throw new IOException("not open");
        return context.getContentResolver().openInputStream(uri);
    }
}
