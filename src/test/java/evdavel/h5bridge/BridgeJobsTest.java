/*
 * Drives the H5 bridge through the real classes under Robolectric. Each test opens page 1 in a
 * BridgeHost on a fresh GameActivity, calls invokeHandler as the page's script would, idles the
 * main looper so posted work runs, and parses the last script evaluated on that WebView. A reply
 * is unwrapped from invokeCallbackHandler with the call's own id, and a pushed event from
 * subscribeHandler('onLiveEvent'). Events from the live SDK are injected by calling host.bridge's
 * callback methods directly. Activity results and permission answers are fed back through
 * Robolectric's shadows, and GameActivity forwards them to the host.
 */
package evdavel.h5bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.epicgames.ue4.GameActivity;
import com.tencent.crossworlds.NativeCalls;
import com.tencent.ilinklive.interfaces.IlinkliveInstance;

import evdavel.gamelive.push.WXLivePush;
import evdavel.gamelive.push.encoder.VideoEncoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Only the MediaCodec shadow is installed, so the only entries NativeCalls.calls collects here are
 * encoder setParameters lines, as keyFramesAndBitrateReachTheRunningEncoder expects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.ShadowEncoder.class})
public class BridgeJobsTest {
    private GameActivity activity;
    private BridgeHost host;
    private WebView page;
    private WXLivePush pusher;

    @Before
    public void setUp() {
        // The list is static and shared with other test classes, so it is emptied before each
        // test.
        NativeCalls.calls.clear();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        host = new BridgeHost(activity);
        host.openWebView("https://live.example/page.html", 1);
        page = host.webViews.get(1);
        // The pusher callback the host holds is a WXLivePush.EvdaVelCallback, and its owner is the
        // WXLivePush whose liveState, encoder, rtmpUrl and rtmpStateCount the tests read. The cast
        // throws if the host ever holds another callback type.
        pusher = ((WXLivePush.EvdaVelCallback) host.pusher).owner;
    }

    private void idle() {
        // Tasks posted to the main looper don't run until it is idled. Without this,
        // getLastEvaluatedJavascript would still show an earlier script, or null.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the bridge as the page's script does and returns the last script that reached the page. */
    private String call(String name, String param, long callbackId) {
        host.bridge.jsInterface.invokeHandler(name, param, callbackId, 1);
        idle();
        // Gives null if no script has reached the page yet.
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    private static JSONObject reply(String script, long callbackId) throws Exception {
        // The JSON object lies between this head and the closing ')', so cutting off the head and
        // the last character leaves it. For example, "...invokeCallbackHandler(7,
        // {\"err_code\":0})" yields {"err_code":0}. A reply carrying another callback id fails the
        // startsWith check.
        String head = "typeof WeixinJSBridge !== 'undefined' && WeixinJSBridge.invokeCallbackHandler(" + callbackId + ", ";
        // The whole script is the assertion message, so a failure shows exactly what the page
        // received.
        assertTrue(script, script.startsWith(head));
        return new JSONObject(script.substring(head.length(), script.length() - 1));
    }

    private static JSONObject event(String script) throws Exception {
        String head = "typeof WeixinJSBridge !== 'undefined' && WeixinJSBridge.subscribeHandler('onLiveEvent', ";
        assertTrue(script, script.startsWith(head));
        return new JSONObject(script.substring(head.length(), script.length() - 1));
    }

    private void goLive() {
        // Called directly, as the SDK would call it when a live starts. The idle then runs
        // whatever the bridge posted, so the pusher is running afterwards.
        host.bridge.onLiveStartEvent();
        idle();
    }

    @Test
    public void liveRequestsAreRelayedToTheSdkAndAnsweredOnThePage() throws Exception {
        String[] names = {"finderH5ExtTransfer", "finderH5Init", "finderH5PrepareLive", "finderH5CreateLive",
                "finderH5JoinLive", "finderH5SetAnchorStatus", "sendAppRequest", "autoLogin", "logout"};
        // Each request gets its own callback id, 100 + i, so a reply that came back under another
        // request's id fails the head check. IlinkliveInstance.Sdk answers every one at once with
        // err_code 0.
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], 0, reply(call(names[i], "{\"n\":" + i + "}", 100 + i), 100 + i).getInt("err_code"));
        }
        // Sdk echoes the request's param in its reply, so this proves the page's string reached
        // sendTransferRequest unchanged.
        assertEquals("{\"n\":0}", reply(call("finderH5ExtTransfer", "{\"n\":0}", 7), 7).getString("param"));
    }

    @Test
    public void closeLiveStopsTheLocalPublishThenIsAnswered() throws Exception {
        // Going live first gives the close a running publish to stop, which it must then leave
        // idle with the encoder released to null.
        goLive();
        assertEquals(0, reply(call("finderH5CloseLive", "{}", 8), 8).getInt("err_code"));
        assertEquals(WXLivePush.LiveState.LIVE_STATE_IDLE, pusher.liveState);
        assertNull(pusher.encoder);
    }

    @Test
    public void pageCanHideAndCloseItsView() {
        // Hiding only sets the view to GONE. Closing destroys it, detaches it from its parent and
        // drops id 1 from webViews, so later calls to page 1 have no view.
        call("finderH5HideWebView", "{}", 1);
        assertEquals(View.GONE, page.getVisibility());
        call("finderH5CloseWebView", "{}", 2);
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertNull(page.getParent());
        assertNull(host.webViews.get(1));
    }

    @Test
    public void pageLogsAtItsLevel() {
        call("log", "{\"level\":\"warn\",\"msg\":\"slow network\"}", 1);
        call("log", "{\"level\":\"trace\",\"msg\":\"frame\"}", 2);
        call("log", "{\"msg\":\"no level\"}", 3);
        // Of the three logs, only the two with a level reach the H5 tag: "warn" maps to Log.WARN
        // and "trace" to Log.VERBOSE, and a message with no level logs nothing there.
        assertEquals(2, ShadowLog.getLogsForTag("H5").size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("H5").get(0).type);
        assertEquals("slow network", ShadowLog.getLogsForTag("H5").get(0).msg);
        assertEquals(Log.VERBOSE, ShadowLog.getLogsForTag("H5").get(1).type);
    }

    /**
     * The device's media store: Robolectric's, but deleting by a selection on the collection as
     * Android's does (Robolectric's takes every URI for one row's).
     */
    private static class MediaStoreProvider extends ContentProvider {
        /**
         * Looked up when the instance is built, before this provider takes the authority, so it
         * holds the media store provider registered before it. Every call except delete is handed
         * to it unchanged.
         */
        private final ContentProvider media = ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return media.query(uri, projection, selection, args, sortOrder);
        }

        public String getType(Uri uri) {
            return media.getType(uri);
        }

        public Uri insert(Uri uri, ContentValues values) {
            return media.insert(uri, values);
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return media.update(uri, values, selection, args);
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return media.openFile(uri, mode);
        }

        /**
         * Finds the ids that match the selection on the collection URI, deletes each row by its
         * own URI (collection plus id), and adds up the counts. If rows 3 and 5 match and each
         * delete returns 1, the result is 2. No match returns 0.
         */
        public int delete(Uri uri, String selection, String[] args) {
            int deleted = 0;
            Cursor rows = media.query(uri, new String[]{MediaStore.Images.ImageColumns._ID}, selection, args, null);
            while (rows.moveToNext()) {
                deleted += media.delete(ContentUris.withAppendedId(uri, rows.getLong(0)), null, null);
            }
            rows.close();
            return deleted;
        }
    }

    @Test
    public void chosenImageIsCroppedAndAnsweredWithItsLocalId() throws Exception {
        // Registered before chooseImage, so every media store call made during the crop flow goes
        // through this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        call("chooseImage", "{}", 9);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started under request code 2002. The picked URI comes back as the result's
        // data, and GameActivity passes it to the bridge's host.
        assertEquals(2002, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/3")));

        // With cropping on, a successful pick is followed at once by a crop activity.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        int grants = Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Masking with grants checks that both flags are set, and ignores any other flags the
        // intent carries.
        assertEquals(grants, crop.intent.getFlags() & grants);
        // the crop app writes its output where it was asked to
        OutputStream out = activity.getContentResolver().openOutputStream(
                crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
        out.write("cropped".getBytes());
        out.close();
        // The result carries no data, so the bridge must read the crop from the output URI it
        // asked for.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        idle();

        String localId = reply(shadowOf(page).getLastEvaluatedJavascript(), 9).getJSONArray("localIds").getString(0);
        // Drops the first 22 characters of the local id to leave the file path that is read below.
        String path = localId.substring(22);
        // The crop is copied under host.storageDir/tmppic, the only folder uploadMediaFile
        // accepts.
        assertTrue(path.startsWith(new File(host.storageDir, "tmppic").getPath()));
        assertEquals("cropped", new String(Files.readAllBytes(new File(path).toPath())));
    }

    @Test
    public void uncroppedImageNeedsStorageThenIsAnswered() throws Exception {
        call("chooseImage", "{\"disable_crop\":true}", 10);
        // With disable_crop, storage permission is asked for first under 2007, and GameActivity
        // hands that code to the bridge host, not to Permission.
        assertEquals(2007, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2007, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2002, pick.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/4");
        // Gives the resolver content for the picked URI, so the copy the bridge makes holds
        // exactly "picked".
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("picked".getBytes()));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        String localId = reply(shadowOf(page).getLastEvaluatedJavascript(), 10).getJSONArray("localIds").getString(0);
        assertEquals("picked", new String(Files.readAllBytes(new File(localId.substring(22)).toPath())));
    }

    @Test
    public void cancelledPickOrDeniedStorageAnswersNoImage() throws Exception {
        call("chooseImage", "{}", 11);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled pick is still answered, with an empty localIds array, so the page's callback
        // always fires.
        assertEquals(0, reply(shadowOf(page).getLastEvaluatedJavascript(), 11).getJSONArray("localIds").length());

        call("chooseImage", "{\"disable_crop\":true}", 12);
        activity.onRequestPermissionsResult(2007, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // Denied storage is answered the same way, with no ids.
        assertEquals(0, reply(shadowOf(page).getLastEvaluatedJavascript(), 12).getJSONArray("localIds").length());
    }

    @Test
    public void uploadIsRelayedOnlyForPicturePaths() throws Exception {
        File image = new File(new File(host.storageDir, "tmppic"), "a.jpg");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), "jpeg".getBytes());
        JSONObject uploaded = reply(call("uploadMediaFile",
                "{\"localId\":\"" + BridgeHost.LOCAL_ID_PREFIX + image.getPath() + "\"}", 13), 13);
        assertEquals(0, uploaded.getInt("err_code"));
        assertEquals("file://" + image.getPath(), uploaded.getString("mediaUrl"));
        assertEquals(4, uploaded.getInt("size"));

        // As text this path starts with the tmppic folder, but it resolves outside it, so passing
        // requires the check to look beyond the text prefix.
        String outside = host.storageDir + "/tmppic/../secret.jpg";
        JSONObject refused = reply(call("uploadMediaFile",
                "{\"localId\":\"" + BridgeHost.LOCAL_ID_PREFIX + outside + "\"}", 14), 14);
        assertEquals("get filepath err", refused.getString("err_msg"));
        assertEquals("", refused.getString("mediaUrl"));
        // An id without the prefix is refused with the same message.
        assertEquals("get filepath err", reply(call("uploadMediaFile", "{\"localId\":\"short\"}", 16), 16).getString("err_msg"));
    }

    @Test
    public void jsapiVersionIsTwo() throws Exception {
        assertEquals(2, reply(call("getJsapiVersion", "{}", 15), 15).getInt("version"));
    }

    @Test
    public void cameraSwitchesNeedTheCameraAndTellTheSdkOfHardwareMode() {
        // IlinkliveInstance is a single static instance shared by every test, so sdk.publishMode
        // may hold a value from an earlier test. It is read only after this test has set it.
        IlinkliveInstance.Sdk sdk = (IlinkliveInstance.Sdk) IlinkliveInstance.getInstance().evdavel;
        call("switchToFrontCamera", "{}", 1);
        // Without CAMERA, a switch asks for it under 2004 and leaves publishMode at 0.
        assertEquals(2004, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, host.publishMode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted and hardwareCamera set to 1, the hardware switch is allowed.
        host.hardwareCamera = 1;
        call("switchToHardwareCamera", "{}", 2);
        assertEquals(1, host.publishMode);
        assertEquals(1, sdk.publishMode);
        call("switchToBackCamera", "{}", 3);
        assertEquals(3, host.publishMode);
        // Locally, the modes run hardware 1, back 3 and front 2, but the SDK is given 1 only for
        // hardware and 0 for back, so changePublishMode tells it only whether hardware mode is on.
        assertEquals(0, sdk.publishMode);
        call("switchToFrontCamera", "{}", 4);
        assertEquals(2, host.publishMode);
    }

    @Test
    public void requireAuthorizeIsAnsweredAfterTheSignIn() throws Exception {
        // Sdk.thirdAppLogin answers at once with errcode 0, so the page's reply comes back within
        // this one call.
        assertEquals(0, reply(call("requireAuthorize", "{}", 16), 16).getInt("err_code"));
    }

    @Test
    public void unknownFunctionIsRefused() throws Exception {
        // A name with no handler is still answered, with err_code -1.
        assertEquals(-1, reply(call("openCamera", "{}", 17), 17).getInt("err_code"));
    }

    @Test
    public void liveStartEventStartsThePusherOnce() {
        goLive();
        assertEquals(WXLivePush.LiveState.LIVE_STATE_LIVING, pusher.liveState);
        VideoEncoder encoder = pusher.encoder;
        assertNotNull(encoder);
        goLive();
        // A second start event while already living keeps the same encoder and doesn't build a new
        // one.
        assertSame(encoder, pusher.encoder);
    }

    @Test
    public void rtmpUrlChangesOnlyWhenNotLive() {
        host.bridge.onRtmpUrlUpdateEvent("rtmp://first");
        idle();
        // Before going live the new URL is stored. Once living, later updates are ignored until
        // the pusher is idle again.
        assertEquals("rtmp://first", pusher.rtmpUrl);
        goLive();
        host.bridge.onRtmpUrlUpdateEvent("rtmp://second");
        idle();
        assertEquals("rtmp://first", pusher.rtmpUrl);
    }

    @Test
    public void sdkEventsArePostedOnThePage() throws Exception {
        host.bridge.onRtmpReportDataEvent("{\"fps\":30}".getBytes());
        idle();
        // Before going live a report is dropped, and nothing reaches the page.
        assertNull(shadowOf(page).getLastEvaluatedJavascript());
        goLive();
        // A report posted while live resets rtmpStateCount from 2 to 0.
        pusher.rtmpStateCount = 2;
        host.bridge.onRtmpReportDataEvent("{\"fps\":30}".getBytes());
        idle();
        JSONObject report = event(shadowOf(page).getLastEvaluatedJavascript());
        // The report becomes an onLiveEvent of type stream_info, with the SDK's own fields, such
        // as fps 30, copied in.
        assertEquals("stream_info", report.getString("type"));
        assertEquals(30, report.getInt("fps"));
        assertEquals(0, pusher.rtmpStateCount);

        host.bridge.onUploadLogCompleteEvent(3);
        idle();
        assertEquals(3, event(shadowOf(page).getLastEvaluatedJavascript()).getInt("code"));
        host.bridge.onAuthorizationExpiredEvent();
        idle();
        assertEquals("authorization_expired", event(shadowOf(page).getLastEvaluatedJavascript()).getString("type"));
    }

    @Test
    public void keyFramesAndBitrateReachTheRunningEncoder() {
        // Before going live there is no encoder, so this bitrate adds no entry.
        host.bridge.onVideoBitrateAdjustEvent(1000);
        goLive();
        host.bridge.onRtmpStateNotifyEvent(1);
        host.bridge.onRtmpStateNotifyEvent(0);
        host.bridge.onVideoBitrateAdjustEvent(1500000);
        host.bridge.onVideoEncodeAdjustEvent("{\"force_keyframe\":true}".getBytes());
        host.bridge.onVideoEncodeAdjustEvent("{\"force_keyframe\":false}".getBytes());
        // No idle runs between these calls, so the list holds only what the callbacks did
        // synchronously: a request-sync before the bitrate change, the bitrate itself, and a
        // request-sync for force_keyframe true. force_keyframe false adds nothing.
        assertEquals(Arrays.asList("MediaCodec.setParameters request-sync=0", "MediaCodec.setParameters video-bitrate=1500000",
                "MediaCodec.setParameters request-sync=0"), NativeCalls.calls);
        // After state events 1 then 0, the count ends at 1.
        assertEquals(1, pusher.rtmpStateCount);
    }
}
