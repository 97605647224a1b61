/*
 * Keeps one channel ID in a static field and builds NotificationChannel objects with it;
 * setChannelId must run first, because create passes whatever the field holds, null until then.
 */
package app.notification;

import android.app.NotificationChannel;

/**
 * プッシュ通知のチャンネルを作る。チャンネルIDは通知を出す側(SBFirebaseMessagingService)と同じ
 * push_notification_channel_id の文字列で、NotificationSetup.prepare が設定する。
 */
public abstract class ChannelFactory {
    private static String channelId;

    public static void setChannelId(String id) {
        channelId = id;
    }

    public static NotificationChannel create(String name, String description, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        return channel;
    }
}
