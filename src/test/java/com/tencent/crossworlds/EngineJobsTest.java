/*
 * Robolectric tests of the Java side that the engine calls. They read native callbacks back as
 * strings from NativeCalls.calls and cover the UI-thread hop, the MAC cache, permission prompts
 * and queries, battery settings, and the download path through BackgroundDownload and
 * DownloadService against a local FileServer. setUp clears the recorded calls, builds and creates
 * the activity, and makes a served folder and a sandbox folder. tearDown stops the server, which
 * also frees any request held on a "late" file. Downloads run on real threads, so tests sleep-poll
 * and then idle the main looper to run what was posted to it.
 */
package com.tencent.crossworlds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.epicgames.ue4.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.ShadowAqua.class, NativeCalls.ShadowPermission.class,
        NativeCalls.ShadowBackgroundDownload.class})
public class EngineJobsTest {
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private File served;
    private File sandbox;
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        NativeCalls.calls.clear();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        BackgroundDownload.Create(activity);
        served = new File(activity.getCacheDir(), "cdn");
        sandbox = new File(activity.getFilesDir(), "sandbox");
        served.mkdirs();
        sandbox.mkdirs();
        server = new FileServer(served);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        // Work posted to the main looper runs only when the test idles it, as runOnUiThread's test
        // shows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serve(String name, int size) throws Exception {
        byte[] body = new byte[size];
        // Every byte is the name's first letter, so serve("a.bin", 5) makes "aaaaa", which the MD5
        // and content checks rely on.
        Arrays.fill(body, (byte) name.charAt(0));
        Files.write(new File(served, name).toPath(), body);
    }

    private void writeList(String list) throws Exception {
        // Written to the sandbox, which is the local path the service reads the list from.
        Files.write(new File(sandbox, "DownloadList.txt").toPath(), list.getBytes());
    }

    /** Binds DownloadService as Android would, then starts the download as the engine does. */
    static void startDownload(GameActivity activity, String baseUrl, String sandboxPath) {
        DownloadService service = Robolectric.setupService(DownloadService.class);
        // Makes a bind to DownloadService's component return this service's binder, so
        // BackgroundDownload reaches this instance.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, DownloadService.class), service.onBind(null));
        // Unbinding then reports no disconnect to the connection.
        shadowOf(activity.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        BackgroundDownload.Create(activity);
        BackgroundDownload.StartDownload(baseUrl, sandboxPath);
        // Runs the main-thread work the start posted.
        idle();
    }

    static void awaitFinish() throws InterruptedException {
        // Waits up to 1000 × 10 ms, that is 10 s, for BackgroundDownload.instance to clear, then
        // idles so the posted finish work runs.
        for (int i = 0; i < 1000 && BackgroundDownload.instance != null; i++) {
            Thread.sleep(10);
        }
        idle();
    }

    /** Runs the service alone and returns the status that it finishes with. */
    private DownloadFileStatus.Status runService(String baseUrl, DownloadService service) throws Exception {
        // Carries the status from the download thread to the test thread.
        final LinkedBlockingQueue<DownloadFileStatus.Status> result = new LinkedBlockingQueue<>();
        service.registerCallback(new DownloadService.ICallback() {
            public void onProgressUpdate(long downloadedSize, long totalSize) {
            }

            public void onDownloadFinished(DownloadFileStatus.Status status) {
                result.add(status);
            }
        });
        service.SetDownloadBaseUrl(baseUrl);
        service.SetLocalPath(sandbox.getPath());
        service.startDownload();
        // Returns null after 10 s, so a download that never finishes fails the assertion instead
        // of hanging the test.
        return result.poll(10, TimeUnit.SECONDS);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification by the same PushID that NotificationCancelService cancels;
        // null when none is shown.
        return shadowOf(manager).getNotification(BackgroundDownload.PushID);
    }

    private String notificationText() {
        Notification notification = notification();
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void runOnUiThreadHandsTheCallbackToNativeOnTheUiThread() throws Exception {
        // Calls from a thread that is not the UI thread, as the engine would.
        Thread engine = new Thread(() -> Aqua.RunOnUiThread(activity, 42L));
        engine.start();
        engine.join();
        // Nothing reaches native until the main looper runs the posted callback.
        assertTrue(NativeCalls.calls.isEmpty());
        idle();
        assertEquals(Arrays.asList("Aqua.OnRun 42"), NativeCalls.calls);
    }

    @Test
    public void macAddressIsLookedUpOnceThenCached() {
        // Clearing tempMac makes the next call do a lookup; setting it afterwards shows the stored
        // value is returned without another lookup.
        Aqua.tempMac = "";
        String mac = Aqua.GetMacAddress(activity);
        assertFalse(mac.isEmpty());
        assertEquals(mac, Aqua.tempMac);
        Aqua.tempMac = "0a ff 00 11 22 33";
        assertEquals("0a ff 00 11 22 33", Aqua.GetMacAddress(activity));
    }

    @Test
    public void permissionPromptIsAnsweredThroughNativeOnResult() {
        Permission.Request(activity, Manifest.permission.CAMERA);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The native answers appear in the order expected below, and once the permission is
        // granted both request forms answer true.
        activity.onRequestPermissionsResult(Permission.REQUEST_CODE, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1234, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Permission.Request(activity, Manifest.permission.CAMERA);
        Permission.Request(activity);
        assertEquals(Arrays.asList("Permission.OnResult false", "Permission.OnResult false",
                "Permission.OnResult true", "Permission.OnResult true"), NativeCalls.calls);
    }

    @Test
    public void permissionQueriesAnswerNativeOrReturn() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // These three answer through native calls rather than return values, so the check is on
        // the recorded calls.
        Permission.IsAboveMarshmallow();
        Permission.IsPermissionGranted(Manifest.permission.CAMERA);
        Permission.ShouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        assertEquals(Arrays.asList("Permission.OnIsAboveMarshmallow true", "Permission.OnIsPermissionGranted false",
                "Permission.OnShouldShowRequestPermissionRationale true"), NativeCalls.calls);
        // The test expects 35, the SDK level that Robolectric runs with; the other two return
        // directly.
        assertEquals(35, Permission.GetBuildSdkVersion());
        // An empty result array counts as all granted, and one denial makes it false.
        assertTrue(Permission.CheckAllGranted(new int[0]));
        assertFalse(Permission.CheckAllGranted(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void permissionSettingPageOpensTheAppsDetails() {
        Permission.GoToPermissionSettingPage();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data is the package URI of this app.
        assertEquals("package:com.tencent.crossworlds", intent.getDataString());
    }

    @Test
    public void batteryOptimisationFollowsThePowerManagerAndOpensItsSettings() {
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // False until the shadow power manager is told the package is ignored.
        assertFalse(BackgroundDownload.IsIgnoringBatteryOptimizations());
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertTrue(BackgroundDownload.IsIgnoringBatteryOptimizations());
        BackgroundDownload.ActionIgnoreBatteryOptimizationSettings();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void downloadFetchesTheListedFilesAndReportsToNative() throws Exception {
        serve("a.bin", 5);
        serve("b.bin", 3);
        // a.bin has an MD5 and a local name in the data folder, which is created; b.bin has no
        // MD5, so no check runs for it.
        writeList("a.bin,data/a.bin,5," + md5("aaaaa") + "\nb.bin,b.bin,3\n");
        startDownload(activity, server.url(), sandbox.getPath());
        awaitFinish();
        assertArrayEquals("aaaaa".getBytes(), Files.readAllBytes(new File(sandbox, "data/a.bin").toPath()));
        assertArrayEquals("bbb".getBytes(), Files.readAllBytes(new File(sandbox, "b.bin").toPath()));
        // 5 + 3 bytes give a final progress of 8.
        assertTrue(NativeCalls.calls.contains("BackgroundDownload.onProgressUpdate 8"));
        // The finish report must be the last native call.
        assertEquals("BackgroundDownload.onDownloadFinished", NativeCalls.calls.get(NativeCalls.calls.size() - 1));
    }

    // Gives two lowercase hex digits per byte, 32 characters in all, the form the list's MD5 field
    // uses.
    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void downloadEndsWithTheStatusOfWhatStoppedIt() throws Exception {
        serve("a.bin", 5);
        writeList("a.bin,a.bin,5," + md5("aaaaa"));
        // Each run uses a fresh service; the first list's MD5 matches "aaaaa", so the run
        // completes.
        assertEquals(DownloadFileStatus.Status.Complete, runService(server.url(), new DownloadService()));
        writeList("a.bin,a.bin,5," + md5("other"));
        assertEquals(DownloadFileStatus.Status.ErrorMD5Mismatch, runService(server.url(), new DownloadService()));
        // The server answers 404 for a missing file, which maps to ErrorNotFound.
        writeList("missing.bin,missing.bin,5");
        assertEquals(DownloadFileStatus.Status.ErrorNotFound, runService(server.url(), new DownloadService()));
        writeList("a.bin,a.bin,five");
        assertEquals(DownloadFileStatus.Status.ErrorUnknown, runService(server.url(), new DownloadService()));
        writeList("a.bin,a.bin,5");
        // Port 1 on the loopback refuses the connection, so getResponseCode throws and the status
        // is ErrorNetworkError.
        assertEquals(DownloadFileStatus.Status.ErrorNetworkError, runService("http://127.0.0.1:1/", new DownloadService()));
        serve("late.bin", 5);
        writeList("late.bin,late.bin,5");
        DownloadService cancelled = new DownloadService();
        // late.bin is held at the server, so after 200 ms the service is destroyed and then the
        // file is released. The copy loop sees the flag before its first read and ends with
        // ErrorCancelled.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            cancelled.onDestroy();
            server.release();
        }).start();
        assertEquals(DownloadFileStatus.Status.ErrorCancelled, runService(server.url(), cancelled));
    }

    @Test
    public void progressIsANotificationWhileTheGameIsInTheBackground() throws Exception {
        // "[Value] loaded." is the progress text, with the value filled in as a percentage, and
        // "Done." is shown when the download finishes.
        BackgroundDownload.SetMessages("Done.", "Failed.", "[Value] loaded.", "Network changed.");
        serve("a.bin", 2000);
        serve("late.bin", 2000);
        writeList("a.bin,a.bin,2000\nlate.bin,late.bin,2000\n");
        startDownload(activity, server.url(), sandbox.getPath());
        // Waits until a.bin's 2000 bytes are counted; late.bin is held at the server, so the
        // download stops partway.
        for (int i = 0; i < 1000 && BackgroundDownload.instance.lastDownloadedSize < 2000; i++) {
            Thread.sleep(10);
        }
        controller.pause();
        // Pausing puts the game in the background, so progress is shown as a notification.
        assertEquals("51.00% loaded.", notificationText());
        controller.resume();
        // Resuming removes the progress notification.
        assertNull(notificationText());
        controller.pause();
        // Paused again, so releasing late.bin lets the download finish while the game is in the
        // background and the end is shown as a notification.
        server.release();
        awaitFinish();
        assertEquals("Done.", notificationText());
        // The finished notification is not ongoing, so the user can dismiss it.
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);

        // A start from outside the app cancels the notification at once.
        NotificationCancelService.runByApplication = false;
        Robolectric.buildService(NotificationCancelService.class).create().startCommand(0, 1);
        assertNull(notificationText());
    }
}
