/*
 * Keeps the app's process in the foreground while a call rings, so the system does not stop it
 * before the call notification is answered or ends. The messaging service starts it for every
 * incoming call; it shows one quiet ongoing notification on its own low-importance channel.
 */
package com.melvemex.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class KeepAliveService extends Service {
    private static final String CHANNEL_ID = "rubel_call_keep_alive";
    private static final int NOTIFICATION_ID = 3101;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Rubel Callx সক্রিয়", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(NOTIFICATION_ID, builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Rubel Callx")
                .setContentText("কলের জন্য সক্রিয় আছে")
                .setOngoing(true)
                .build());
        return START_STICKY;
    }
}
