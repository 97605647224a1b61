/*
 * Receives Firebase Cloud Messaging events, turning each data message with a valid payload and a
 * non-empty body into a system notification. A tap on the notification opens AppStartActivity with
 * the payload's extras. New registration tokens are logged in shortened form and passed to
 * PushTokenManager.
 */
package jp.co.renvevo.SideBooks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.TorviVex.SideBooks.DocumentView.LogUtil;

/**
 * FCM（Firebase Cloud Messaging）のメッセージを受信する Service。
 */
public class SBFirebaseMessagingService extends FirebaseMessagingService {

    /** 通知 ID 生成カウンタ（起動時に時刻ベースで一意化） */
    private static int sNotificationIdCounter = (int) (System.currentTimeMillis() % 100000);

    /**
     * applicationContext を AppGlobal にキャストして返す。
     * AppGlobal でない場合は null を返す。
     */
    private AppGlobal getAppGlobal() {
        Context context = getApplicationContext();
        if (context instanceof AppGlobal) {
            return (AppGlobal) context;
        }
        return null;
    }

    /** ログ出力用にトークン文字列を短縮 */
    private static String truncateForLog(String value) {
        if (value == null) return "null";
        if (value.length() <= 8) return value;
        // Example: a 20-character token is logged as its first 8 characters followed by
        // "...（20文字）".
        return value.substring(0, 8) + "...（" + value.length() + "文字）";
    }

    /**
     * 通知を表示する。
     */
    private void showNotification(Context context, String title, String body, PushLinkBuilder.PushExtras extras) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // 通知チャンネルを用意する
        PushLinkBuilder.createNotificationChannel(context);

        // 通知タップ時の遷移先
        Intent launchIntent = new Intent(context, AppStartActivity.class);
        // 新規タスクとして起動し、上に積まれた Activity を消去する
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 起動時に受け取るべき extras を Intent に詰める
        extras.fillIntent(launchIntent);

        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            // FLAG_IMMUTABLE only exists from API 23, so older devices get FLAG_UPDATE_CURRENT
            // alone.
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The same number is used as the request code and the notification id, so each
        // notification keeps its own PendingIntent and extras instead of replacing an earlier one.
        int notificationId = sNotificationIdCounter++;
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notificationId, launchIntent, pendingIntentFlags
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, context.getString(R.string.push_notification_channel_id)
        )
                .setSmallIcon(R.drawable.notification_side_books)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        try {
            // Only a SecurityException is caught here.
            notificationManager.notify(notificationId, builder.build());
        } catch (SecurityException e) {
            // 通知が許可されていない場合に発生。
            // エラーダイアログは出さず、ログだけ残して無視する。
            LogUtil.logDebugWithTag("Push", "通知を表示できませんでした（通知が許可されていません）");
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        AppGlobal appGlobal = getAppGlobal();
        // Messages are dropped when the application object is not AppGlobal.
        if (appGlobal == null) return;

        PushLinkBuilder.PushExtras extras = new PushLinkBuilder.PushExtras(remoteMessage.getData());
        if (!extras.isValid()) {
            LogUtil.logDebugWithTag("Push", "通知を表示しません：対象アイテムのpayloadがありません");
            return;
        }

        // タイトル・本文は通知ペイロードから取得し、タイトルがない場合は既定の文字列を使う
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String title = (notification != null) ? notification.getTitle() : "";
        // A data-only message has no notification part, so body becomes "" and the message is
        // dropped below.
        String body = (notification != null) ? notification.getBody() : "";

        if (body == null || body.isEmpty()) {
            LogUtil.logDebugWithTag("Push", "通知を表示しません：本文がありません");
            return;
        }

        if (title == null || title.isEmpty()) {
            title = getString(R.string.push_default_title);
        }

        // The application context is used as the Context for building the notification.
        showNotification(appGlobal, title, body, extras);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        LogUtil.logDebugWithTag("PushToken", "fcmToken: " + truncateForLog(token));
        // The result of getAppGlobal is passed on unchecked, so it may be null here.
        PushTokenManager.updateToken(getAppGlobal(), token);
    }
}
