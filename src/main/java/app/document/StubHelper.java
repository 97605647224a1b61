/*
 * Gives fixed answers for meeting callbacks: nothing is hidden, no display name is given (null),
 * and no document item is shareable.
 */
package app.document;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.co.renvevo.SideBooks.MeetingSyncManager.MeetingCallback;

public abstract class StubHelper {
    public static boolean isHidden(MeetingCallback callBack) {
        return false;
    }

    public static String getDisplayName(MeetingCallback callback) {
        return null;
    }

    public static boolean isShareable(MeetingCallback callBack, DocumentItem item) {
        return false;
    }
}
