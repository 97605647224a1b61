/*
 * Holds at most one pending wake-up alarm that broadcasts ACTION_ALARM to this app's own package.
 * createRequest fixes the wall-clock trigger time and the PendingIntent, and schedule hands that
 * Request to AlarmManager. cancel builds an equal PendingIntent again, so the system matches it to
 * the alarm that schedule set and removes it.
 */
package scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Sets the app's one pending alarm with the system's AlarmManager. */
public class AlarmScheduler {
    public static final String ACTION_ALARM = "jp.co.renvevo.SideBooks.action.ALARM";

    private final Context context;
    private final AlarmManager alarmManager;

    private AlarmScheduler(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static AlarmScheduler getInstance(Context context) {
        // Every call builds a new instance, and it keeps the application context rather than the
        // caller's, so the scheduler never holds on to an Activity.
        return new AlarmScheduler(context.getApplicationContext());
    }

    /** An alarm that goes off delayInSeconds from now. */
    public static Request createRequest(Context context, int delayInSeconds) {
        // The 1000L widens the product to long before multiplying, so large delays can't overflow
        // int; for example, a delay of 90 seconds gives now + 90000 ms.
        return new Request(System.currentTimeMillis() + delayInSeconds * 1000L, pendingIntent(context));
    }

    public void schedule(Request request) {
        // RTC_WAKEUP compares triggerAtMillis with wall-clock time and wakes the device when it
        // fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, request.triggerAtMillis, request.operation);
    }

    public void cancel() {
        alarmManager.cancel(pendingIntent(context));
    }

    private static PendingIntent pendingIntent(Context context) {
        Intent intent = new Intent(ACTION_ALARM).setPackage(context.getPackageName());
        // Request code 0 and FLAG_UPDATE_CURRENT make every call yield the same PendingIntent, so
        // a new schedule replaces the old alarm and cancel finds it.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static class Request {
        final long triggerAtMillis;
        final PendingIntent operation;

        Request(long triggerAtMillis, PendingIntent operation) {
            this.triggerAtMillis = triggerAtMillis;
            this.operation = operation;
        }
    }
}
