/*
 * Applies the theme ID from the app's preferences and, optionally, paints the content frame with
 * that theme's window background. applyTheme has to run before the activity inflates its views for
 * the theme to reach them.
 */
package app.theme;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.View;

import jp.co.renvevo.SideBooks.AppGlobal;

/** Gives every screen the theme chosen in the app's settings. */
public class ActivityThemer {
    public static void applyTheme(Activity activity) {
        activity.setTheme(((AppGlobal) activity.getApplication()).prefs.themeId);
    }

    /** With the custom theme, the content is drawn on the theme's window background. */
    public static void applyToContent(Activity activity, boolean useCustomTheme) {
        View content = activity.findViewById(android.R.id.content);
        // Does nothing without the custom theme, or before the content frame exists.
        if (!useCustomTheme || content == null) return;
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        content.setBackground(a.getDrawable(0));
        a.recycle();
    }
}
