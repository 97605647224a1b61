/*
 * Groups static helpers: AES text encryption to Base64 and back, date formatting and parsing in a
 * given zone, size and file-name helpers, and queries about the running task. The date helpers
 * build a fresh SimpleDateFormat on every call through dateFormat, so no formatter is shared
 * between threads. The AES helpers log any failure and return an empty string, so callers get ""
 * rather than an exception.
 */
package jp.TorviVex.SideBooks.DocumentView;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Static helpers shared by the viewer, the database and the screens. */
public class DocumentViewUtils {
    /** Times are stored in UTC and exchanged with the server in Tokyo time. */
    public static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
    public static final TimeZone tokyoZone = TimeZone.getTimeZone("Asia/Tokyo");
    /**
     * The pattern used whenever a caller passes a null format.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final byte[] AES_KEY = "SideBooksDocView".getBytes(StandardCharsets.UTF_8);

    /** Passwords, SKUs and link parameters travel and are stored as Base64 of AES. */
    public static String encryptAes(String plain) {
        // A null plaintext gives ""; an empty string still encrypts to one full padded block.
        if (plain == null) return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
            // UTF-8 bytes in, Base64 of the ciphertext out: 5 bytes pad to one 16-byte block,
            // which is 24 Base64 characters.
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
            return "";
        }
    }

    /** The reverse of encryptAes; "" for anything it did not make. */
    public static String decryptAes(String encrypted) {
        // Empty input skips the cipher; bad Base64 or bad padding is thrown and ends in the catch.
        if (encrypted == null || encrypted.isEmpty()) return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
            return "";
        }
    }

    /** An app link's key parameter: URL-safe Base64 of its text. */
    public static String decodeKey(String key) {
        // Uses the URL-safe alphabet with '-' and '_'; invalid input throws
        // IllegalArgumentException, which is not caught here.
        return new String(Base64.getUrlDecoder().decode(key), StandardCharsets.UTF_8);
    }

    private static SimpleDateFormat dateFormat(TimeZone zone, String format) {
        // Locale.US keeps digits and month names the same whatever the device's locale.
        SimpleDateFormat sdf = new SimpleDateFormat(format == null ? DATE_FORMAT : format, Locale.US);
        sdf.setTimeZone(zone);
        return sdf;
    }

    /** The current time in the zone, in the given format or "yyyy-MM-dd HH:mm:ss". */
    public static String formatNow(TimeZone zone, String format) {
        // Only the formatter's zone decides the written fields; the Calendar supplies the current
        // instant.
        return dateFormat(zone, format).format(Calendar.getInstance().getTime());
    }

    /** The time written in the zone; null when it does not parse. */
    public static Calendar parseCalendar(String time, TimeZone zone, String format) {
        if (time == null) return null;
        try {
            // The parsed Date is an instant; the Calendar in the same zone gives back the fields
            // as written.
            Calendar calendar = Calendar.getInstance(zone);
            calendar.setTime(dateFormat(zone, format).parse(time));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    /** The same time written in another zone; "" when it does not parse. */
    public static String convertTime(String time, TimeZone from, TimeZone to, String format) {
        Calendar calendar = parseCalendar(time, from, format);
        // From UTC to Tokyo the written time moves forward nine hours, so 15:00 becomes 00:00 on
        // the next day.
        return calendar == null ? "" : dateFormat(to, format).format(calendar.getTime());
    }

    public static long currentUnixTime() {
        // Whole seconds since the epoch, truncated.
        return System.currentTimeMillis() / 1000;
    }

    public static String formatSizeKb(long bytes) {
        // Rounds up to whole KB with thousands grouping: 1 byte gives "1 KB", 1025 bytes "2 KB", 0
        // bytes "0 KB".
        return String.format(Locale.US, "%,d KB", (bytes + 1023) / 1024);
    }

    public static FilenameFilter regexFilenameFilter(final String regex) {
        // String.matches requires the whole name to fit the regex, not just a part of it.
        return (dir, name) -> name.matches(regex);
    }

    public static void setViewAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void clearLayoutTransition(ViewGroup group) {
        group.setLayoutTransition(null);
    }

    private static ActivityManager.RunningTaskInfo currentTask(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for the front task only; a null or empty list gives null, and both checks below
        // then answer false.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        return tasks == null || tasks.isEmpty() ? null : tasks.get(0);
    }

    /** Whether the activity is the one in front. */
    public static boolean isTopActivity(Activity activity) {
        ActivityManager.RunningTaskInfo task = currentTask(activity);
        // Compares component names, so any instance of the same activity class on top counts.
        return task != null && activity.getComponentName().equals(task.topActivity);
    }

    /** Whether the activity's task holds it alone. */
    public static boolean isOnlyActivityInTask(Activity activity) {
        ActivityManager.RunningTaskInfo task = currentTask(activity);
        // Requires both a task count of 1 and this activity being the root.
        return task != null && task.numActivities == 1 && activity.isTaskRoot();
    }
}
