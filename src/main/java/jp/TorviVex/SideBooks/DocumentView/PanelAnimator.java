/*
 * Fades one view with ViewPropertyAnimator. Any running fade is cancelled first, so a fade-in
 * started during a fade-out continues from the current alpha, and the fade-out's end action does
 * not run. Visibility is left alone; only alpha changes.
 */
package jp.TorviVex.SideBooks.DocumentView;

import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Fades the viewer's control panel in or out.
 */
class PanelAnimator {

    /**
     * Fades the view out when onHidden is given, and runs onHidden once the fade has ended;
     * fades it in when onHidden is null. Returns false when no animation was started (a
     * duration of 0 or less), in which case the view takes its final alpha at once.
     */
    static boolean animateVisibility(View view, int ms, Runnable onHidden) {
        float alpha = (onHidden == null) ? 1.0f : 0.0f;
        view.animate().cancel();
        if (ms <= 0) {
            view.setAlpha(alpha);
            return false;
        }
        ViewPropertyAnimator animator = view.animate().alpha(alpha).setDuration(ms);
        if (onHidden != null) {
            animator.withEndAction(onHidden);
        }
        animator.start();
        return true;
    }
}
