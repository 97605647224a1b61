/*
 * Drives Robolectric the way a device would. Activities started through intents are built, set up
 * and kept in one shared static list. settle then moves the main looper's clock in 50 ms steps
 * while background threads get real time, until no new activity is asked for, and returns the
 * screen in front. launch, start and deliverResult all end in settle, so callers always get back
 * the current front screen. The read helpers walk the visible view tree of that screen and of the
 * newest showing dialog. Only launch clears the list, so calling start directly adds to whatever
 * is already recorded.
 */
package jp.co.renvevo.SideBooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Plays the device's part under Robolectric: starts activities as the system would and reads the screen. */
public class Device {
    /**
     * Every activity built here, oldest first. Finished activities are never removed, so top has
     * to skip them and last may return one that is already finishing.
     */
    public static final List<Activity> started = new ArrayList<>();

    /** Launches the manifest's launcher intent and follows the screens it opens. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so that screens from an earlier launch in the same test are not found by top or
        // last.
        started.clear();
        // The launch intent names the launcher's component, and start reflects that class name
        // into an Activity class.
        Activity screen = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The launcher works on threads of its own until it hands over to the next screen.
        for (int i = 0; i < 20 && screen instanceof AppStartActivity && !screen.isFinishing(); i++) screen = settle();
        // After at most 20 extra settles the front screen is returned, even if the launcher has
        // not finished by then.
        return screen;
    }

    /** Starts the intent's activity and follows the screens it opens; returns the one in front. */
    public static Activity start(Intent intent) throws Exception {
        // The intent must name a component. An implicit intent gives null here and fails on the
        // next line.
        ComponentName component = intent.getComponent();
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume before it is recorded, so any
        // activity it starts during that time is queued for settle to pick up.
        started.add(Robolectric.buildActivity(cls, intent).setup().get());
        return settle();
    }

    /**
     * Lets the main thread (its clock moving on 50 ms a step) and the workers run until nothing more
     * happens, starting each activity asked for.
     */
    public static Activity settle() throws Exception {
        // quiet counts steps in a row in which nothing was started. Each quiet step costs 50 ms of
        // main-thread clock plus 25 ms of real sleep, so 40 of them mean 2 s of clock and about 1
        // s of wall time with nothing new.
        int quiet = 0;
        // At most 400 steps, which is 20 s of main-thread clock, even if activities keep being
        // started.
        for (int i = 0; i < 400 && quiet < 40; i++) {
            step(50, 1000);
            // getNextStartedActivity removes the intent from the queue, so each request is built
            // only once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent without a component, such as an implicit view action, has already been
            // taken from the queue here. It is dropped and counts as a quiet step.
            if (next != null && next.getComponent() != null) {
                quiet = 0;
                // The new activity is set up at once, and quiet restarts so that its own start-up
                // work gets the full quiet window.
                started.add(Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
                continue;
            }
            quiet++;
            // The real sleep lets worker threads finish and post to the main looper, which only
            // runs when step drives it.
            Thread.sleep(25);
        }
        // Returns the front screen, which is not necessarily the activity started last.
        return top();
    }

    /** Settles again while the condition is not met (workers that take longer than one settle). */
    public static void settleUntil(BooleanSupplier done) throws Exception {
        // The condition is checked before every settle, so one that already holds costs nothing.
        // After 10 settles the method returns without failing and leaves the assertion to the
        // caller.
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) settle();
    }

    /** Hands the finished activity's result to the activity that started it for a result, as the system does. */
    public static Activity deliverResult(Activity finished, Activity caller) throws Exception {
        // The finished activity's own intent identifies the request. Its result code and data come
        // from its shadow, which holds what it passed to setResult.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Settles afterwards because handling a result often starts or finishes screens.
        return settle();
    }

    /**
     * Runs the main thread's tasks due in the next millis, at most maxTasks of them (a task that
     * posts itself again at once cannot hold the test), then moves the clock on.
     */
    static void step(long millis, int maxTasks) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // end is fixed before any task runs, so the window stays at millis however many tasks are
        // run.
        long end = SystemClock.uptimeMillis() + millis;
        for (int n = 0; n < maxTasks; n++) {
            long next = looper.getNextScheduledTaskTime().toMillis();
            // Zero is taken to mean the queue is empty. Tasks due after end wait for a later step:
            // with uptime 1000 and millis 50, a task due at 1060 is left queued.
            if (next == 0 || next > end) break;
            looper.runOneTask();
        }
        // Brings the clock to exactly end. If the tasks already took it there or beyond, nothing
        // is added.
        if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    /** The latest intent with the action that the activity started for a result (as a system screen would get it). */
    public static Intent startedForResult(Activity activity, String action) {
        Intent found = null;
        // Drains every start-for-result request, including those with other actions, so a later
        // call will not see them again.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            // Later matches overwrite earlier ones, so the newest is kept.
            if (action.equals(next.intent.getAction())) found = next.intent;
        }
        if (found == null) throw new AssertionError("nothing started for " + action);
        return found;
    }

    /** The latest started activity of the class. */
    public static <T extends Activity> T last(Class<T> cls) {
        // Searches from the newest and returns null when no activity of the class was ever
        // started.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (cls.isInstance(started.get(i))) return cls.cast(started.get(i));
        }
        return null;
    }

    public static Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!started.get(i).isFinishing()) return started.get(i);
        }
        // When every recorded activity is finishing, the newest one is returned. The result is
        // null only if nothing has been started.
        return started.isEmpty() ? null : started.get(started.size() - 1);
    }

    public static Dialog dialog() {
        // The latest dialog is remembered even after it is dismissed, so isShowing filters out a
        // closed one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Texts come depth first, each parent before its children, in child order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, and a null view is tolerated.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped. Buttons and edit fields count too, because they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The activity's visible texts in one string, without the zero-width spaces that shelf labels carry. */
    public static String screenText(Activity activity) {
        // List.toString gives "[a, b]", so a search in this string can match across two items
        // joined by ", ".
        return texts(activity.getWindow().getDecorView()).toString().replace("\u200b", "");
    }

    /** What the screen shows: the activity, its visible texts and any dialog. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder("Screen: ").append(activity.getClass().getSimpleName()).append('\n');
        sb.append("Title: ").append(activity.getTitle()).append('\n');
        for (String text : texts(activity.getWindow().getDecorView())) sb.append("  ").append(text).append('\n');
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("Dialog:\n");
            for (String text : texts(dialog.getWindow().getDecorView())) sb.append("  ").append(text).append('\n');
        }
        return sb.toString();
    }

    /** Draws the window (and a dialog over it) into a PNG. */
    public static void savePng(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // A window that has not been laid out reports size 0, which createBitmap would refuse, so
        // the size is at least 1 by 1.
        int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View dv = dialog.getWindow().getDecorView();
            // Centres the dialog over the window. For example, a window 1080 wide and a dialog 800
            // wide shift the canvas by 140.
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        // getParentFile is null for a bare file name, so file must include a folder. mkdirs simply
        // returns false when the folder already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
