/*
 * Enters the foreground on every start command. It takes the notification's title, text and icon
 * from the start intent's extras, and it is stopped from outside. The service does no location
 * work itself.
 */
package com.xtf.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service with an ongoing notification, so that GpsTool's location updates go on while
 * the app is in the background.
 */
public class LocationService extends Service {
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_CONTENT = "content";
    static final String EXTRA_ICON = "icon";
    /**
     * A fixed channel id, so repeated starts reuse one channel; creating a channel that already
     * exists changes nothing.
     */
    private static final String CHANNEL_ID = "xtf_gps_location";
    /**
     * A single notification id, so each new start replaces the notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 0x6750;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Low importance keeps the ongoing notification silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Location", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_CONTENT))
                .setSmallIcon(intent.getIntExtra(EXTRA_ICON, 0))
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, the location foreground type is declared here.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // If the system kills the service, it is not recreated with a null intent, which the
        // extras reads above would dereference.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification as the service ends.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
