/*
 * Is started as a plain service that is never bound. A start command cancels the download
 * notification and stops the service unless runByApplication is set, and removing the app's task
 * always cancels it. START_NOT_STICKY keeps the system from restarting the service after it is
 * killed.
 */
package com.tencent.crossworlds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

/**
 * Clears the download notification when the app's task is removed while a download runs, or at
 * once when it was started other than by the app.
 */
public class NotificationCancelService extends Service {
    /**
     * Static and false by default, so any start is treated as a start from outside the app until
     * something sets it.
     */
    static boolean runByApplication = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!runByApplication) {
            cancelNotification();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        cancelNotification();
    }

    private void cancelNotification() {
        NotificationManagerCompat.from(this).cancel(BackgroundDownload.PushID);
        stopSelf();
    }
}
