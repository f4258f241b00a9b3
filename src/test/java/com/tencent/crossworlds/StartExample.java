/*
 * Runs the helpers in stages, printing each stage's results: a camera permission prompt and its
 * answer, the MAC address lookup, a two-file download served from a local file server into the
 * game's sandbox, and then two bridge calls on a blank page. Native calls are printed and cleared
 * after each stage, so every printed group belongs to the stage before it.
 */
package com.tencent.crossworlds;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;

import evdavel.h5bridge.BridgeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The start, not run by the test command: mvn -q test -Dtest=StartExample. It launches the game's
 * activity and does the engine's and the page's part through the real classes, printing each
 * native call and each script that reaches the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.ShadowAqua.class, NativeCalls.ShadowPermission.class,
        NativeCalls.ShadowBackgroundDownload.class})
public class StartExample {
    // Clearing after printing means the next print shows only the calls made since, because the
    // list is static and would otherwise keep piling up.
    private static void printNativeCalls() {
        for (String call : NativeCalls.calls) {
            System.out.println("native  " + call);
        }
        NativeCalls.calls.clear();
    }

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so GameActivity.current is
        // set and BackgroundDownload.OnResume has already run.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        Permission.Request(activity, Manifest.permission.CAMERA);
        System.out.println("prompt  " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // GameActivity routes every code except 2007 to Permission.OnPermissionsResult, as it does
        // 2007 while no BridgeHost is held in latestInstance; the results Permission reports
        // natively are recorded by the shadow.
        activity.onRequestPermissionsResult(Permission.REQUEST_CODE, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        printNativeCalls();

        System.out.println("mac     " + Aqua.GetMacAddress(activity));

        File cdn = new File(activity.getCacheDir(), "cdn");
        new File(cdn, "maps").mkdirs();
        Files.write(new File(cdn, "readme.txt").toPath(), "Welcome to the game.\n".getBytes());
        Files.write(new File(cdn, "maps/level1.map").toPath(), new byte[3000]);
        File sandbox = new File(activity.getFilesDir(), "game");
        sandbox.mkdirs();
        // Each size matches a file written above: "Welcome to the game.\n" is 21 bytes and the map
        // is 3000 zero bytes. Only the first line carries a hash field.
        Files.write(new File(sandbox, "DownloadList.txt").toPath(), ("readme.txt,readme.txt,21,"
                + EngineJobsTest.md5("Welcome to the game.\n") + "\nmaps/level1.map,maps/level1.map,3000\n").getBytes());
        FileServer server = new FileServer(cdn);
        EngineJobsTest.startDownload(activity, server.url(), sandbox.getPath());
        EngineJobsTest.awaitFinish();
        // The server is stopped only after awaitFinish returns, so the download never loses its
        // source partway through.
        server.stop();
        printNativeCalls();
        // When every file has arrived, the printed lengths read 21 and 3000.
        for (String name : new String[]{"readme.txt", "maps/level1.map"}) {
            System.out.println("file    " + name + " " + new File(sandbox, name).length() + " bytes");
        }

        BridgeHost host = new BridgeHost(activity);
        // The 1 is the key the page gets in host.webViews, and both invokeHandler calls below pass
        // it as their last argument.
        host.openWebView("about:blank", 1);
        host.bridge.jsInterface.invokeHandler("getJsapiVersion", "{}", 1, 1);
        // Replies to the page are posted to the main looper, so they only run once it is idled,
        // and only after that does getLastEvaluatedJavascript show them.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("page    " + shadowOf(host.webViews.get(1)).getLastEvaluatedJavascript());
        host.bridge.jsInterface.invokeHandler("finderH5Init", "{}", 2, 1);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("page    " + shadowOf(host.webViews.get(1)).getLastEvaluatedJavascript());
    }
}
