/*
 * Posts, replaces or removes one media notification under a fixed id, so each call to
 * initNotificationAudioPlay replaces the last one and clearNotification removes it. Each button
 * carries a broadcast PendingIntent addressed to this app's AudioPlayReceiver, with the operation
 * as an extra.
 */
package com.jalrorix.commonlib.audioplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * The notification of the audio a page plays: its name and cover, with buttons for previous,
 * play/pause and next that reach AudioPlayReceiver (operations 0 pause, 1 play, 6 previous, 7 next).
 */
public class AudioPlayUtils {
    private static final String CHANNEL = "audio_play";
    private static final int ID = 1002;

    public static void initNotificationAudioPlay(Context context, boolean playing, boolean hasPrevious, boolean hasNext,
                                                 Bitmap cover, String name) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel; creating one that already exists
            // makes no second one, and low importance keeps it silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "音频播放", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // Ongoing while playing, so it can't be swiped away then; when paused, the user may
        // dismiss it.
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(name).setLargeIcon(cover).setOngoing(playing);
        if (hasPrevious) {
            builder.addAction(android.R.drawable.ic_media_previous, "上一个", operation(context, 6));
        }
        builder.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playing ? "暂停" : "播放", operation(context, playing ? 0 : 1));
        if (hasNext) {
            builder.addAction(android.R.drawable.ic_media_next, "下一个", operation(context, 7));
        }
        manager.notify(ID, builder.build());
    }

    /**
     * The operation doubles as the request code: with one shared code the buttons' intents would
     * match, and FLAG_UPDATE_CURRENT would give them all the last button's extra.
     */
    private static PendingIntent operation(Context context, int operation) {
        Intent intent = new Intent(AudioPlayReceiver.ACTION).setPackage(context.getPackageName()).putExtra("operation", operation);
        return PendingIntent.getBroadcast(context, operation, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void clearNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID);
    }
}
