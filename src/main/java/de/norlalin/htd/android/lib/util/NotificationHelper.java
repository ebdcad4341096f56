/*
 * Posts the app's notifications. One instance, made on first use from the application context,
 * creates the channel and posts each message under the same id. A new message therefore replaces
 * the shown one, which goes away on a tap or through clearNotifications.
 */
package de.norlalin.htd.android.lib.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import de.norlalin.htd.android.lib.R;

/**
 * The app's notification (e.g. "new ticket"), shown in one channel and cleared when the news
 * are read.
 */
public class NotificationHelper {

    private static final String CHANNEL = "htd";
    /**
     * With a fixed id, notify replaces the shown notification instead of adding one.
     */
    private static final int ID = 1;
    private static NotificationHelper instance;

    private final Context context;
    private final NotificationManager manager;

    private NotificationHelper(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android 8.0 (API 26); older systems ignore the channel id given to
        // the builder.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context avoids holding on to an activity.
            instance = new NotificationHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void showNotification(String message) {
        manager.notify(ID, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_info)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .build());
    }

    public void clearNotifications() {
        // Removes every notification of this app, not just the one with ID.
        manager.cancelAll();
    }
}
