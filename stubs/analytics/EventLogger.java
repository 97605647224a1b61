// Stand-in for the analytics service (not rebuilt): events are written to the debug log and
// sent nowhere.
package analytics;

import jp.TorviVex.SideBooks.DocumentView.LogUtil;

public class EventLogger {
    public void logEvent(String trackingId, String category, String action, long value) {
        LogUtil.logDebugWithTag("EventLogger", trackingId + " " + category + " " + action + " " + value);
    }
}
