package com.briritix.smsmanager.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.global.G;

/**
 * Posts and clears the app's status-bar notifications by id. A tap opens the given intent.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "smsmanager";

    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * subText, when not empty, is shown under the title and text. actions become the
     * notification's buttons.
     */
    public void showNotification(String title, String text, String subText, Intent intent, int id,
                                 NotificationCompat.Action... actions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The intent is kept under the notification's id, which hasPendingActivity looks up.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (subText != null && subText.length() > 0) {
            builder.setSubText(subText);
        }
        for (NotificationCompat.Action action : actions) {
            builder.addAction(action);
        }
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    public static void cancelNotification(int id) {
        NotificationManagerCompat.from(G.context).cancel(id);
    }

    /**
     * True when a notification under this id holds a pending intent that opens cls.
     */
    public static boolean hasPendingActivity(int id, Class<?> cls) {
        Intent intent = new Intent(G.context, cls);
        return PendingIntent.getActivity(G.context, id, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }
}
