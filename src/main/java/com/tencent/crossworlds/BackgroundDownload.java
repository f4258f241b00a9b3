/*
 * Drives a download run by a bound DownloadService and shows its progress either to native code or
 * as a system notification, depending on whether the activity has focus. Create must store the
 * Activity first. StartDownload(baseUrl, sandboxPath) then saves both values in statics, makes a
 * new instance and binds the service on the UI thread. When the service connects, mConnection
 * hands it the callback, URL and path and starts it. Progress arrives through mCallback, throttled
 * by NotifyInterval. OnPause and OnResume flip hasActivityFocus and re-send the last progress, so
 * the display moves between the notification and native code. On finish, a background result
 * notification is posted, the binding and cached notification objects are released, and the native
 * hooks run on the UI thread.
 */
package com.tencent.crossworlds;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.epicgames.ue4.GameActivity;

public class BackgroundDownload {
    /**
     * Assigned in onServiceConnected and null until the service is bound.
     */
    DownloadService mService;
    /**
     * The latest sizes reported by the service, kept so that Refresh can repeat the current
     * progress after a focus change.
     */
    long lastDownloadedSize = 0L;
    long lastTotalSize = 0L;
    /**
     * Wall-clock milliseconds of the last update that was forwarded to ProgressUpdate.
     */
    long lastTimeNotified = 0L;
    /**
     * True from onServiceConnected until finish or disconnect. Refresh does nothing while it is
     * false.
     */
    boolean mBound = false;
    private DownloadService.ICallback mCallback = new DownloadService.ICallback() {
        public void onProgressUpdate(long downloadedSize, long totalSize) {
            BackgroundDownload.this.lastDownloadedSize = downloadedSize;
            BackgroundDownload.this.lastTotalSize = totalSize;
            long now = System.currentTimeMillis();
            // If the clock moved back before the last stamp, the stamp is reset so updates are not
            // blocked until time catches up.
            if (BackgroundDownload.this.lastTimeNotified > now) {
                BackgroundDownload.this.lastTimeNotified = 0L;
            }

            // Updates closer than NotifyInterval to the last forwarded one only store the sizes.
            // With a stamp of 1000 ms, a call at 1050 is skipped because 50 is not above 100,
            // while a call at 1101 is forwarded.
            if (now - BackgroundDownload.this.lastTimeNotified > BackgroundDownload.NotifyInterval) {
                BackgroundDownload.this.lastTimeNotified = now;
                BackgroundDownload.this.ProgressUpdate(downloadedSize, totalSize);
            }

        }

        public void onDownloadFinished(DownloadFileStatus.Status status) {
            Log.i(BackgroundDownload.TAG, "onDownloadFinished lastError: " + status);

            try {
                // In the background the progress notification is replaced by a result message.
                // Complete and ErrorNetworkError have their own texts, and every other status,
                // DownloadComplete included, gets downloadFailMsg.
                if (!BackgroundDownload.hasActivityFocus) {
                    BackgroundDownload.CancelNotification();
                    String message = BackgroundDownload.downloadFailMsg;
                    if (status == DownloadFileStatus.Status.Complete)
                        message = BackgroundDownload.downloadCompleteMsg;
                    else if (status == DownloadFileStatus.Status.ErrorNetworkError)
                        message = BackgroundDownload.downloadNetworkErrorMsg;

                    NotificationCompat.Builder notificationBuilder = BackgroundDownload.GetNotificationBuilder();
                    NotificationManagerCompat notificationManager = BackgroundDownload.GetNotificationManager();
                    if (notificationBuilder != null && notificationManager != null) {
                        // The progress updates alerted only once and were ongoing, so alerting is
                        // re-enabled and the final message can be swiped away. setProgress(0, 0,
                        // false) removes the bar.
                        notificationBuilder.setOnlyAlertOnce(false);
                        notificationBuilder.setOngoing(false);
                        notificationBuilder.setProgress(0, 0, false);
                        notificationBuilder.setContentText(message);
                        notificationBuilder.setStyle(BackgroundDownload.GetNotificationStyle().bigText(message));
                        notificationManager.notify(BackgroundDownload.PushID, notificationBuilder.build());
                    }
                }

                // The companion service is stopped and the binding released. The cached manager,
                // builder and style are then dropped so the next download builds fresh ones.
                BackgroundDownload.this.mService.stopService(new Intent(BackgroundDownload.ms_context, NotificationCancelService.class));
                BackgroundDownload.ms_context.unbindService(BackgroundDownload.this.mConnection);
                BackgroundDownload.this.mBound = false;
                BackgroundDownload.manager = null;
                BackgroundDownload.builder = null;
                BackgroundDownload.style = null;

                // Native code receives the final byte count before the finished callback, in that
                // order, on the UI thread.
                BackgroundDownload._RunOnUiThread(new Runnable() {
                    public void run() {
                        BackgroundDownload.onProgressUpdate(BackgroundDownload.this.lastDownloadedSize);
                        BackgroundDownload.onDownloadFinished();
                    }
                });
            } catch (Exception e) {
                Log.e(BackgroundDownload.TAG, "onDownloadFinished throws exception : " + e.getMessage());
            } finally {
                // Cleared even if the cleanup above throws, so OnResume and OnPause stop
                // refreshing this download.
                BackgroundDownload.instance = null;
            }
        }
    };
    /**
     * Connects the instance to DownloadService. The callback, URL and path are all handed over
     * before startDownload is called.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DownloadService.LocalBinder localBinder = (DownloadService.LocalBinder)binder;
            BackgroundDownload.this.mService = localBinder.getService();
            BackgroundDownload.this.mService.registerCallback(BackgroundDownload.this.mCallback);
            BackgroundDownload.this.mService.SetDownloadBaseUrl(BackgroundDownload.ms_baseUrl);
            BackgroundDownload.this.mService.SetLocalPath(BackgroundDownload.ms_sandboxPath);
            BackgroundDownload.this.mService.startDownload();
            BackgroundDownload.this.mBound = true;
            // The flag is set before NotificationCancelService is started through the download
            // service.
            NotificationCancelService.runByApplication = true;
            BackgroundDownload.this.mService.startService(new Intent(BackgroundDownload.ms_context, NotificationCancelService.class));
        }

        // A lost connection is reported as a finish with ErrorUnknown, which runs the same
        // cleanup, unbindService included.
        public void onServiceDisconnected(ComponentName name) {
            if (BackgroundDownload.this.mCallback != null) {
                BackgroundDownload.this.mCallback.onDownloadFinished(DownloadFileStatus.Status.ErrorUnknown);
            }

            BackgroundDownload.this.mBound = false;
            BackgroundDownload.instance = null;
        }
    };
    /**
     * The Activity from Create. Every helper that needs a context returns early or returns null
     * while it is null.
     */
    static Activity ms_context = null;
    static String ms_sandboxPath;
    static String ms_baseUrl;
    static BackgroundDownload instance;
    /**
     * Default texts that SetMessages replaces. The progress text shows a percentage only if it
     * contains "[Value]", the token that ProgressUpdate replaces.
     */
    static String downloadCompleteMsg = "Download Complete.";
    static String downloadFailMsg = "Download Failed.";
    static String downloadProgressMsg = "[Value] Download in progress.";
    static String downloadNetworkErrorMsg = "Download Failed. Network Changed";
    /**
     * True while the activity is in the foreground. It chooses between native progress calls and a
     * notification.
     */
    static boolean hasActivityFocus = true;
    /**
     * Notification ID shared by the progress notification and the final result notification.
     */
    static int PushID = 10000;
    /**
     * Separate ID used only by FakeNotification, so it never cancels the progress notification.
     */
    static int FakeNotiID = 10001;
    /**
     * Minimum gap in milliseconds between forwarded progress updates.
     */
    static int NotifyInterval = 100;
    static String TAG = "NEO-BackgroundDownload";
    /**
     * Lazily built by the getters below. Both the instance StartDownload and the finish callback
     * set them back to null.
     */
    static NotificationManagerCompat manager = null;
    static NotificationCompat.Builder builder = null;
    static NotificationCompat.BigTextStyle style = null;

    public static void Create(Context context) {
        Log.i(TAG, "Create");
        ms_context = (Activity)context;
    }

    /**
     * Runnables are dropped silently when Create was never called.
     */
    private static void _RunOnUiThread(Runnable runnable) {
        if (ms_context == null) {
            return;
        } else {
            ms_context.runOnUiThread(runnable);
        }
    }

    static NotificationManagerCompat GetNotificationManager() {
        if (ms_context == null) {
            return null;
        } else {
            if (manager == null) {
                manager = NotificationManagerCompat.from(ms_context);
            }

            return manager;
        }
    }

    /**
     * The builder is made once per download. On API level 26 and above, a high-importance channel
     * named after the app label is created first. Tapping the notification opens GameActivity
     * through an immutable PendingIntent.
     */
    static NotificationCompat.Builder GetNotificationBuilder() {
        if (ms_context == null) {
            return null;
        } else {
            NotificationManager notificationManager = (NotificationManager)ms_context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (builder == null) {
                String appName = ms_context.getApplicationInfo().loadLabel(ms_context.getPackageManager()).toString();
                String channelId = appName + "_DownloadNotifyChannel";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                }

                builder = new NotificationCompat.Builder(ms_context, channelId);
                builder.setSmallIcon(R.drawable.push_icon);
                builder.setContentTitle(appName);
                Intent intent = new Intent(ms_context, GameActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(ms_context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
            }

            return builder;
        }
    }

    static NotificationCompat.BigTextStyle GetNotificationStyle() {
        if (style == null) {
            style = new NotificationCompat.BigTextStyle();
        }

        return style;
    }

    /**
     * Posts and at once cancels a minimum-priority notification under FakeNotiID. This also builds
     * the shared builder and, where supported, the channel. The MIN priority stays on the shared
     * builder until ProgressUpdate sets LOW.
     */
    public static void FakeNotification() {
        NotificationCompat.Builder notificationBuilder = GetNotificationBuilder();
        NotificationManagerCompat notificationManager = GetNotificationManager();
        if (notificationBuilder != null && notificationManager != null) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            notificationBuilder.setOngoing(false);

            notificationManager.notify(FakeNotiID, notificationBuilder.build());
            notificationManager.cancel(FakeNotiID);
        }
    }

    private void ProgressUpdate(long downloadedSize, long totalSize) {
        // A zero total shows nothing, in either the foreground or the background.
        if (totalSize == 0L) {
            return;
        }

        if (hasActivityFocus) {
            _RunOnUiThread(new Runnable() {
                public void run() {
                    onProgressUpdate(lastDownloadedSize);
                }
            });
        } else {
            NotificationCompat.Builder notificationBuilder = GetNotificationBuilder();
            NotificationManagerCompat notificationManager = GetNotificationManager();
            if (notificationBuilder == null || notificationManager == null) {
                return;
            }

            // Sizes are divided by 1000 to fit the int arguments of setProgress. For example,
            // 2,500,000 of 10,000,000 bytes gives 2500/10000 = 0.25, plus 0.01 = 0.26, shown as
            // "26.00%".
            int iDownloaded = (int)(downloadedSize / 1000L);
            int iTotal = (int)(totalSize / 1000L);
            notificationBuilder.setProgress(iTotal, iDownloaded, false);
            float percent;
            // iTotal is 0 when the total is under 1000 bytes, for example 500, and the text then
            // shows 100%.
            if (iTotal == 0) {
                percent = 1.0F;
            } else {
                percent = (float)iDownloaded / (float)iTotal;
            }

            // The added 0.01 is capped at 1. For 995 of 1000, 0.995 plus 0.01 is 1.005, which is
            // shown as "100.00%".
            percent += 0.01F;
            if (percent > 1.0F) {
                percent = 1.0F;
            }

            percent *= 100.0F;
            String percentText = String.format("%3.2f%%", percent);
            String message = downloadProgressMsg.replace("[Value]", percentText);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            notificationBuilder.setContentText(message);
            notificationBuilder.setStyle(GetNotificationStyle().bigText(message));
            // Repeated updates stay silent and cannot be swiped away. The finish callback reverses
            // both settings.
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true);

            notificationManager.notify(PushID, notificationBuilder.build());
        }
    }

    /**
     * Resets the counters and the cached notification objects, then binds on the UI thread.
     * BIND_AUTO_CREATE creates the service if needed, and the rest happens in onServiceConnected.
     */
    public void StartDownload() {
        lastDownloadedSize = 0L;
        lastTotalSize = 0L;
        lastTimeNotified = 0L;
        manager = null;
        builder = null;
        style = null;
        _RunOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "AOS Foreground Download StartDownload Sandbox Path : " + ms_sandboxPath);
                Log.i(TAG, "AOS Foreground Download StartDownload base url : " + ms_baseUrl);
                Intent intent = new Intent(ms_context, DownloadService.class);
                ms_context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
        });
    }

    public static void SetMessages(String downloadComplete, String downloadFail, String progress, String errorNetwork) {
        downloadCompleteMsg = downloadComplete;
        downloadFailMsg = downloadFail;
        downloadProgressMsg = progress;
        downloadNetworkErrorMsg = errorNetwork;
    }

    /**
     * The statics are set before the instance starts because the posted Runnable and
     * onServiceConnected read them later.
     */
    public static void StartDownload(String baseUrl, String sandboxPath) {
        Log.i(TAG, "AOS Foreground Download StartDownload Start");
        ms_sandboxPath = sandboxPath;
        ms_baseUrl = baseUrl;
        instance = new BackgroundDownload();
        if (instance != null) {
            instance.StartDownload();
        }

        Log.i(TAG, "AOS Foreground Download StartDownload End");
    }

    /**
     * Sends the stored progress through the same path as live updates, without the NotifyInterval
     * throttle.
     */
    public void Refresh() {
        if (mBound)
            ProgressUpdate(lastDownloadedSize, lastTotalSize);
    }

    /**
     * The notification is cancelled first, so the refresh that follows goes to native code only.
     */
    public static void OnResume() {
        Log.i(TAG, "BackgroundDownload OnResume");
        hasActivityFocus = true;
        CancelNotification();
        if (instance != null) {
            instance.Refresh();
        }
    }

    /**
     * The flag is cleared first, so the refresh posts the progress notification.
     */
    public static void OnPause() {
        Log.i(TAG, "BackgroundDownload onPause");
        hasActivityFocus = false;
        if (instance != null) {
            instance.Refresh();
        }
    }

    public static void CancelNotification() {
        NotificationManagerCompat notificationManager = GetNotificationManager();
        if (notificationManager != null) {
            notificationManager.cancel(PushID);
        }
    }

    /**
     * Opens the system list of battery optimization settings. It does nothing below API level 23
     * or without a context.
     */
    public static void ActionIgnoreBatteryOptimizationSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        if (ms_context == null) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        ms_context.startActivity(intent);
    }

    public static boolean IsIgnoringBatteryOptimizations() {
        // Below API level 23 there is no per-app optimization, so the result is true. Without a
        // context it is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        if (ms_context == null) {
            return false;
        }

        PowerManager pwrm = (PowerManager) ms_context.getSystemService(Context.POWER_SERVICE);
        String name = ms_context.getPackageName();
        return pwrm.isIgnoringBatteryOptimizations(name);
    }

    /**
     * Native hooks that ProgressUpdate and the finish callback call on the UI thread.
     */
    public static native void onDownloadFinished();

    public static native void onProgressUpdate(long lastDownloadBytes);
}
