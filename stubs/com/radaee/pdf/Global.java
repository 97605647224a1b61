/*
 * Stand-in for the commercial PDF library's set-up class (that library is served by no
 * registry). PDFBox needs no character-map or resource folders, so set-up does nothing.
 */
package com.radaee.pdf;

import android.app.Activity;

public class Global {
    /** Set-up with the folders of character maps, unicode maps and resources: nothing to do. */
    public static void a(Activity activity, String cmaps, String umaps, String resources) {
    }
}
