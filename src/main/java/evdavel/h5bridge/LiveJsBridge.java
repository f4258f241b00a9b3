/*
 * Connects an H5 page running in a WebView to the native live-streaming library and to the host
 * screen. Page calls arrive through JsInterface.invokeHandler. It turns the function name into a
 * message code and queues it on messageHandler, which dispatches to the native library, the host
 * or the image picker. Native results come back through the IlinkLive.Callback methods, which
 * mostly call sendCallback; that queues a MSG_JSCALL message, which runs the page's callback
 * script. Stream events go to the WXLivePush owner behind the host's pusher, and the host is
 * always read fresh from BridgeHost.Holder.latestInstance.
 */
package evdavel.h5bridge;

import evdavel.gamelive.push.LiveStartTask;
import evdavel.gamelive.push.PublishStopTask;
import evdavel.gamelive.push.RtmpUrlTask;
import evdavel.gamelive.push.WXLivePush;
import evdavel.gamelive.push.encoder.VideoEncoder;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.tencent.ilinklive.interfaces.IlinkLive;
import com.tencent.ilinklive.interfaces.IlinkliveInstance;
import com.tencent.mars.ilink.xlog.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every native callback and every handler case reads BridgeHost.Holder.latestInstance again
 * instead of keeping a reference, so the work always goes to whichever host is latest at that
 * moment.
 */
public final class LiveJsBridge implements IlinkLive.Callback {

    /**
     * Request id of the pending chooseImage call, kept with handlerId so replyEmptyLocalIds can
     * answer it after the picker or cropper flow has moved on.
     */
    public long callbackId;

    /**
     * Maps each page function name to a handler message code; the table is static and shared by
     * every instance, and it is filled once when the class loads.
     */
    public static final Map<String, Integer> callbackIdMap = new HashMap<>();

    public Context context;

    public String imagePath;
    /**
     * WebView handler id paired with callbackId for the pending chooseImage reply; it starts at 0.
     */
    public int handlerId = 0;
    /**
     * Set by cropImage to the Pictures path chosen for the cropped image, so the crop result can
     * later be found under that name.
     */
    public String cropOutputPath;
    /**
     * Taken from the disable_crop flag of the last chooseImage call; it decides whether the picker
     * skips the storage permission check on Android Q and later.
     */
    public boolean disableCrop = false;

    static {
        // Codes 11 to 30 are MSG_JSCALL + 1 to MSG_JSCALL + 20, and each one must match a case in
        // messageHandler. For example, "log" maps to 20, which is MSG_JSCALL + 10. A new page
        // function needs both an entry here and a case there, or its message falls to the default
        // branch and is only logged.
        callbackIdMap.put("finderH5ExtTransfer", 11);
        callbackIdMap.put("finderH5Init", 12);
        callbackIdMap.put("finderH5PrepareLive", 13);
        callbackIdMap.put("finderH5CreateLive", 14);
        callbackIdMap.put("finderH5CloseLive", 15);
        callbackIdMap.put("finderH5JoinLive", 16);
        callbackIdMap.put("finderH5SetAnchorStatus", 17);
        callbackIdMap.put("finderH5CloseWebView", 18);
        callbackIdMap.put("finderH5HideWebView", 19);
        callbackIdMap.put("log", 20);
        callbackIdMap.put("chooseImage", 21);
        callbackIdMap.put("uploadMediaFile", 22);
        callbackIdMap.put("getJsapiVersion", 23);
        callbackIdMap.put("switchToHardwareCamera", 24);
        callbackIdMap.put("switchToFrontCamera", 25);
        callbackIdMap.put("switchToBackCamera", 26);
        callbackIdMap.put("sendAppRequest", 27);
        callbackIdMap.put("autoLogin", 28);
        callbackIdMap.put("requireAuthorize", 29);
        callbackIdMap.put("logout", 30);
    }

    public LiveJsBridge(Context context) {
        this.context = context;
    }

    /**
     * Only URIs that start with the photos content provider prefix are copied; any other URI is
     * returned unchanged.
     */
    public Uri resolveGooglePhotoUri(Uri origin) throws IOException {
        if (origin.toString().startsWith("content://com.google.android.apps.photos.contentprovider")) {
            Log.i("EvdaVelImpl", "chose from google photo:" + origin.toString());
            // copy to a new file in the pictures directory
            String out = newPicturePath();
            // The content is copied 1024 bytes at a time, and size counts the bytes for the log.
            // For example, a 2500-byte image is read as 1024, 1024 and 452 bytes. Both streams
            // close in finally even when a read or write throws, and the IOException then reaches
            // the caller.
            InputStream in = BridgeHost.Holder.latestInstance.context.getContentResolver().openInputStream(origin);
            FileOutputStream fos = new FileOutputStream(out);
            byte[] buf = new byte[1024];
            int len, size = 0;
            try {
                while ((len = in.read(buf)) != -1) {
                    size += len;
                    fos.write(buf, 0, len);
                }
            } finally {
                in.close();
                fos.close();
            }

            Log.i("EvdaVelImpl", "finish copy file: " + origin.toString() + ", new:" + out + ", size:" + size);

            // From Android N on, the copy is exposed through the app's FileProvider, using the
            // package name plus ".ilink.fileprovider" as the authority; older versions get a plain
            // file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                origin = FileProvider.getUriForFile(BridgeHost.Holder.latestInstance.context,
                        BridgeHost.Holder.latestInstance.context.getPackageName() + ".ilink.fileprovider",
                        new File(out));
            } else {
                origin = Uri.fromFile(new File(out));
            }
        }

        return origin;
    }

    /**
     * Builds a crop request for the chosen image and starts it through the host. If the
     * photos-provider copy fails, the pending chooseImage call is answered with an empty list.
     */
    public void cropImage(Uri fromUri) {
        try {
            fromUri = resolveGooglePhotoUri(fromUri);
            this.cropOutputPath = newPicturePath();

            Uri outUri;

            // On Android Q and later, the output is a new MediaStore image row instead of a file
            // URI. Its display name is the last segment of cropOutputPath, the same form that
            // copyMediaStoreFile later looks up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String filename = null;
                int lastIndex = cropOutputPath.lastIndexOf("/");
                if (lastIndex != -1) {
                    filename = cropOutputPath.substring(lastIndex + 1);
                }
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                outUri = BridgeHost.Holder.latestInstance.context.getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

            } else {
                outUri = Uri.fromFile(new File(this.cropOutputPath));
            }
            Intent intent = new Intent("com.android.camera.action.CROP");
            // From Android N on, the cropping activity is granted write and read access to the
            // URIs in the intent, which it needs for the FileProvider input and the MediaStore
            // output.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            Log.i("EvdaVelImpl", "crop to save: " + this.cropOutputPath);

            intent.setDataAndType(fromUri, "image/*");
            // The crop box is fixed at 768:1024, which is 3:4, and the result is scaled to exactly
            // 768 by 1024 pixels.
            intent.putExtra("aspectX", 768);
            intent.putExtra("aspectY", 1024);
            intent.putExtra("outputX", 768);
            intent.putExtra("outputY", 1024);
            intent.putExtra("scale", true);

            intent.putExtra("return-data", false);  //设置Uri传递，
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", false);
            // Request code 2003 sets the crop result apart from the picker's 2002 and from the
            // permission requests 2004 and 2007 used by the handler.
            BridgeHost.Holder.latestInstance.startActivityForResult(intent, 2003);
        } catch (IOException e) {
            e.printStackTrace();

            // Uses the callbackId and handlerId stored by the chooseImage case, so the page still
            // gets an answer when no file can be produced.
            this.replyEmptyLocalIds();
        }
    }

    /**
     * Returns the value it stored, so a caller can set the flag and test it in one expression.
     */
    private boolean setDisableCrop(boolean disableCrop) {
        this.disableCrop = disableCrop;
        return disableCrop;
    }

    /**
     * Answers the pending chooseImage call with an empty selection. For example, with callbackId
     * 42 the page runs invokeCallbackHandler(42, {"localIds":[]}).
     */
    public final void replyEmptyLocalIds() {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            json.put("localIds", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.sendCallback(this.callbackId, json.toString(), this.handlerId);
    }

    /**
     * The message is MSG_JSCALL, so the reply reaches the page through evaluateJs on the handler
     * thread, whatever thread this is called from.
     */
    public void sendCallback(long callbackid, String param, int handlerId) {
        // The bundle keys and types are the ones the MSG_JSCALL case reads back. The param text is
        // placed into the script unquoted, so it must already be a valid JSON or JavaScript value.
        // For example, callbackid 7 with param {"a":1} becomes
        // WeixinJSBridge.invokeCallbackHandler(7, {"a":1}).
        Message msg = new Message();
        msg.what = MSG_JSCALL;
        Bundle bundle = new Bundle();
        bundle.putLong("callbackid", callbackid);
        bundle.putInt("handlerid", handlerId);
        bundle.putString("param", param);
        msg.obj = bundle;
        this.messageHandler.sendMessage(msg);
    }

    // Looks the file up by its display name in the media store and copies it to newpath.
    public boolean copyMediaStoreFile(final String oldpath, final String newpath, boolean removeOldFile) throws IOException {
        // The lookup key is the part after the last slash; for example, "/sdcard/Pictures/a.jpg"
        // gives "a.jpg".
        String filename = null;
        int lastIndex = oldpath.lastIndexOf("/");
        if (lastIndex != -1) {
            filename = oldpath.substring(lastIndex + 1);
        }
        Log.d("EvdaVelImpl", "filename:" + filename + "   oldPath: " + oldpath);

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.Images.ImageColumns._ID};
        String selection = MediaStore.Images.Media.DISPLAY_NAME + "= ?";

        Cursor cursor = BridgeHost.Holder.latestInstance.context.getContentResolver().query(uri, projection, selection,
                new String[]{filename}, null);

        // Returns false, copying nothing, when the query gives no cursor or no matching row.
        if (cursor == null) {
            Log.e("EvdaVelImpl", "cursor not found match: " + oldpath);
            return false;
        }

        Uri contentUri = null;
        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
        // If several images share the display name, the row the cursor returns last wins.
        while (cursor.moveToNext()) {
            Log.d("EvdaVelImpl", "corsor move to next");
            long id = cursor.getLong(idColumn);
            contentUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id);
        }
        cursor.close();

        if (contentUri == null) {
            Log.e("EvdaVelImpl", "contentUri not found: " + oldpath);
            return false;
        }

        Log.i("EvdaVelImpl", "uri:" + contentUri);

        // Open or copy failures throw IOException to the caller. This happens before any deletion,
        // so the source survives a failed copy.
        InputStream in = BridgeHost.Holder.latestInstance.context.getContentResolver().openInputStream(contentUri);
        FileOutputStream fos = new FileOutputStream(newpath);
        byte[] buf = new byte[1024];
        int len;
        int size = 0;
        try {
            while ((len = in.read(buf)) != -1) {
                size += len;
                fos.write(buf, 0, len);
            }
        } finally {
            in.close();
            fos.close();
        }

        // Deletes every MediaStore image row with that display name, not only the copied one, and
        // then removes the file at oldpath; neither result is checked.
        if (removeOldFile) {
            Log.i("EvdaVelImpl", "going to delete old file!");
            BridgeHost.Holder.latestInstance.context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DISPLAY_NAME + " = ?",
                    new String[]{filename});

            File f = new File(oldpath);
            f.delete();
        }

        Log.i("EvdaVelImpl", "finish copy file old: " + oldpath + ", new:" + newpath + ", size:" + size);

        return true;
    }

    /**
     * Moves rather than copies: after a full copy, the source file is deleted. A missing source
     * returns false and creates nothing.
     */
    public boolean copyFile(String oldpath, String newpath) throws IOException {
        File oldfile = new File(oldpath);
        Log.i("EvdaVelImpl", "going to copy file old: " + oldpath + ", new:" + newpath);

        if (oldfile.exists()) {
            InputStream in = new FileInputStream(oldpath);
            FileOutputStream fos = new FileOutputStream(newpath);
            byte[] buf = new byte[1024];
            int len;
            try {
                while ((len = in.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
            } finally {
                in.close();
                fos.close();
            }

            oldfile.delete();
            return true;
        } else {
            Log.e("EvdaVelImpl", "old file not exit: " + oldpath);
            return false;
        }
    }

    /**
     * Builds storageDir/tmppic/<timestamp>.jpg and creates tmppic if needed. The timestamp runs
     * from year down to milliseconds, so two calls within the same millisecond give the same path.
     */
    public final String newTmpPicPath() {
        String storage = BridgeHost.Holder.latestInstance.storageDir;

        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss_SSS");
        String filename = timeStampFormat.format(new Date());
        File tmpPath = new File(storage, "tmppic");
        if (!tmpPath.exists()) {
            tmpPath.mkdirs();
        }

        return tmpPath.toString() + File.separator + filename + ".jpg";
    }

    /**
     * Canonical paths resolve ".." and symbolic links first, so a path such as tmppic/../other.jpg
     * is judged by where it really points.
     */
    private boolean isPicturePath(String path) {
        try {
            String target = new File(path).getCanonicalPath();
            File[] bases = {
                    new File(BridgeHost.Holder.latestInstance.storageDir, "tmppic"),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            };
            for (File base : bases) {
                String root = base.getCanonicalPath();
                // The trailing separator stops a sibling folder from passing as a prefix; for
                // example, ".../tmppic2/x.jpg" does not start with ".../tmppic/".
                if (!root.endsWith(File.separator)) {
                    root = root + File.separator;
                }
                if (target.startsWith(root)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // If canonicalizing fails, the path is treated as outside both roots.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike newTmpPicPath, this one does not create the Pictures directory; it relies on the
     * public Pictures folder existing.
     */
    public final String newPicturePath() {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss_SSS");
        String filename = timeStampFormat.format(new Date());
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + File.separator + filename + ".jpg";
    }

    @Override
    public void onLiveStartEvent() {
        Log.v("EvdaVelImpl", "onOnLiveStartEvent");
        final LivePusher livePushLocal = BridgeHost.Holder.latestInstance.pusher;
        if (null != livePushLocal) {
            // The pusher must be a WXLivePush.EvdaVelCallback. Any other LivePusher makes this
            // cast throw, here and in the other callbacks.
            WXLivePush.EvdaVelCallback callback = (WXLivePush.EvdaVelCallback) livePushLocal;
            Log.i("WXGameLive.WXLivePush", "EvdaVelCallback: onLiveStart");
            WXLivePush owner = callback.owner;
            WXLivePush.LiveState state = owner.liveState;
            // A start event is ignored while the owner is already starting or living, so repeated
            // events do not queue a second LiveStartTask.
            if (state != WXLivePush.LiveState.LIVE_STATE_STARTING && state != WXLivePush.LiveState.LIVE_STATE_LIVING) {
                ((Activity) owner.context).runOnUiThread(new LiveStartTask(callback));
            }
        }
    }

    @Override
    public void onLiveStopEvent() {
        // Only logs; this callback does not change the stream state.
        Log.v("EvdaVelImpl", "onOnLiveStopEvent");

        final LivePusher livePushLocal = BridgeHost.Holder.latestInstance.pusher;
        if (null != livePushLocal) {
            WXLivePush.EvdaVelCallback callback = (WXLivePush.EvdaVelCallback) livePushLocal;
            Log.i("WXGameLive.WXLivePush", "EvdaVelCallback: onLiveStop");
        }
    }

    @Override
    public void onUploadLogCompleteEvent(int iErrCode) {
        final BridgeHost host = BridgeHost.Holder.latestInstance;
        Log.i("EvdaVelImpl", "OnUploadLogComplete:" + iErrCode);
        final LivePusher livePushLocal = host.pusher;
        if (null != livePushLocal) {
            WXLivePush.EvdaVelCallback callback = (WXLivePush.EvdaVelCallback) livePushLocal;
            Log.i("WXGameLive.WXLivePush", "EvdaVelCallback: onUploadLogComplete");
            // The page receives {"type":"uploadLogStatus","code":<iErrCode>} through the owner's
            // event channel.
            JSONObject json = new JSONObject();
            try {
                json.put("type", "uploadLogStatus");
                json.put("code", iErrCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.owner.postEvent(json.toString());
        }
    }

    @Override
    public void onRequestUploadLogfilesEvent(byte[] info) {
        // Only logs; the native side handles the request itself.
        Log.i("EvdaVelImpl", "onRequestUploadLogfilesEvent already handle on c++");
    }

    @Override
    public void onSendTransferRequestComplete(long callbackid, int handlerId, String param) {
        Log.i("EvdaVelImpl", "onSendTransferRequestComplete");
        // Passes the native result text to the page unchanged, under the ids the page sent with
        // its request.
        this.sendCallback(callbackid, param, handlerId);
    }

    @Override
    public void onFinderInitComplete(long callbackid, int handlerId, String param) {
        Log.i("EvdaVelImpl", "onFinderInit");
        // Answers the finderH5Init call with the native result as is.
        this.sendCallback(callbackid, param, handlerId);
    }

    @Override
    public void onFinderLivePrepareComplete(long callbackid, int handlerId, String param) {
        Log.i("EvdaVelImpl", "onFinderLivePrepare");
        // Answers the finderH5PrepareLive call with the native result as is.
        this.sendCallback(callbackid, param, handlerId);
    }

    @Override
    public void onFinderCreateLiveComplete(long callbackid, int handlerId, String param) {
        Log.i("EvdaVelImpl", "onFinderCreateLiveComplete");
        // Answers the finderH5CreateLive call with the native result as is.
        this.sendCallback(callbackid, param, handlerId);
    }

    @Override
    public void onFinderCloseLiveComplete(long callbackid, int handlerId, String param) {
        Log.i("EvdaVelImpl", "onFinderCloseLiveComplete");
        // Answers the finderH5CloseLive call, after the close case in the handler has already
        // queued the publish stop.
        this.sendCallback(callbackid, param, handlerId);
    }

    @Override
    public void onFinderJoinLiveComplete(long callbackid, int handlerId, String param) {
        Log.i("EvdaVelImpl", "onFinderJoinLiveComplete");
        // Answers the finderH5JoinLive call with the native result as is.
        this.sendCallback(callbackid, param, handlerId);
    }

    @Override
    public void onFinderSetAnchorStatusComplete(long callbackid, int handlerId, String param) {
        Log.i("EvdaVelImpl", "onFinderSetAnchorStatusComplete");
        // Answers the finderH5SetAnchorStatus call with the native result as is.
        this.sendCallback(callbackid, param, handlerId);
    }

    @Override
    public void onFinderGetCommentDetailComplete(long callbackid, String param) {
        final LivePusher livePushLocal = BridgeHost.Holder.latestInstance.pusher;
        if (null != livePushLocal) {
            // the push callback does nothing more for this event
            WXLivePush.EvdaVelCallback callback = (WXLivePush.EvdaVelCallback) livePushLocal;
        }
    }

    @Override
    public void onFinderUserPageComplete(long callbackid, String param) {
        final LivePusher livePushLocal = BridgeHost.Holder.latestInstance.pusher;
        if (null != livePushLocal) {
            // the push callback does nothing more for this event
            WXLivePush.EvdaVelCallback callback = (WXLivePush.EvdaVelCallback) livePushLocal;
        }
    }

    @Override
    public void onUploadMediaFileProgress(long callbackid, int handlerId, long different, long all) {
        // Progress is only logged, so the page gets a single reply when the upload finishes.
        Log.v("EvdaVelImpl", "onUploadMediaFileProgress");
    }

    @Override
    public void onUploadMediaFileComplete(long callbackid, int handlerId, String param) {
        Log.v("EvdaVelImpl", "onUploadMediaFileComplete");
        // Completes the upload started by the uploadMediaFile case, passing the native result to
        // the page.
        this.sendCallback(callbackid, param, handlerId);
    }

    @Override
    public void onJsThirdAppLoginComplete(long callbackid, int handlerId, String param) {
        // Forwards the result under the page's own ids; it does not go through MSG_LOGIN like
        // onThirdAppLoginComplete.
        this.sendCallback(callbackid, param, handlerId);
    }

    @Override
    public void onJsLogoutComplete(long callbackid, int handlerId, String param) {
        this.sendCallback(callbackid, param, handlerId);
    }

    @Override
    public void onJsAutoLoginComplete(long callbackid, int handlerId, String param) {
        this.sendCallback(callbackid, param, handlerId);
    }

    @Override
    public void onJsSendAppRequestComplete(long callbackid, int handlerId, String param) {
        this.sendCallback(callbackid, param, handlerId);
    }

    @Override
    public void onThirdAppLoginComplete(long callbackid, int errcode) {
        // The callbackid is dropped. Only errcode goes to the host, through MSG_LOGIN, so
        // onLoginResult runs on the handler's thread.
        Message msg = new Message();
        msg.what = MSG_LOGIN;
        Bundle bundle = new Bundle();
        bundle.putInt("errcode", errcode);

        msg.obj = bundle;

        messageHandler.sendMessage(msg);
    }

    @Override
    public void onLogoutComplete(long callbackid, int errcode) {
        // Only logs the error code; no reply is sent to the page from here.
        Log.i("EvdaVelImpl", "onLogoutComplete:" + errcode);
        final LivePusher livePushLocal = BridgeHost.Holder.latestInstance.pusher;
        if (null != livePushLocal) {
            // the push callback does nothing more for this event
            WXLivePush.EvdaVelCallback callback = (WXLivePush.EvdaVelCallback) livePushLocal;
        }
    }

    @Override
    public void onAutoLoginComplete(long callbackid, int errcode) {
        // Like onThirdAppLoginComplete, it reports only errcode to the host's onLoginResult
        // through MSG_LOGIN.
        Message msg = new Message();
        msg.what = MSG_LOGIN;
        Bundle bundle = new Bundle();
        bundle.putInt("errcode", errcode);

        msg.obj = bundle;

        messageHandler.sendMessage(msg);
    }

    @Override
    public void onAuthorizationExpiredEvent() {
        final LivePusher livePushLocal = BridgeHost.Holder.latestInstance.pusher;
        if (null != livePushLocal) {
            ((WXLivePush.EvdaVelCallback) livePushLocal).owner.postEvent("{\"type\":\"authorization_expired\"}");
        }
    }

    @Override
    public void onRtmpUrlUpdateEvent(String url) {
        Log.v("EvdaVelImpl", "onRtmpUrlUpdateEvent:" + url);
        final LivePusher livePushLocal = BridgeHost.Holder.latestInstance.pusher;
        if (null != livePushLocal) {
            WXLivePush.EvdaVelCallback callback = (WXLivePush.EvdaVelCallback) livePushLocal;
            Log.i("WXGameLive.WXLivePush", "EvdaVelCallback: onLiveRtmpUrlUpdate: rtmpurl: " + url);
            WXLivePush owner = callback.owner;
            WXLivePush.LiveState state = owner.liveState;
            // Uses the same guard as onLiveStartEvent: a new URL only starts an RtmpUrlTask when
            // the owner is neither starting nor living.
            if (state != WXLivePush.LiveState.LIVE_STATE_STARTING && state != WXLivePush.LiveState.LIVE_STATE_LIVING) {
                ((Activity) owner.context).runOnUiThread(new RtmpUrlTask(callback, url));
            }
        }
    }

    @Override
    public void onRtmpStateNotifyEvent(int events) {
        Log.i("EvdaVelImpl", "onRtmpStateNotifyEvent events:" + events);
        final LivePusher livePushLocal = BridgeHost.Holder.latestInstance.pusher;
        if (null != livePushLocal) {
            WXLivePush.EvdaVelCallback callback = (WXLivePush.EvdaVelCallback) livePushLocal;
            VideoEncoder encoder = callback.owner.encoder;
            // Only events == 0 with a live encoder asks for a key frame and increments
            // rtmpStateCount; any other value is just logged. onRtmpReportDataEvent resets the
            // counter.
            if (encoder != null && events == 0) {
                encoder.requestKeyFrame(true);
                callback.owner.rtmpStateCount++;
            }
        }
    }

    @Override
    public void onRtmpReportDataEvent(byte[] info) {
        Log.i("EvdaVelImpl", "onRtmpReportDataEvent");
        final BridgeHost host = BridgeHost.Holder.latestInstance;
        // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
        String data = new String(info);
        final LivePusher livePushLocal = host.pusher;
        if (null != livePushLocal) {
            WXLivePush.EvdaVelCallback callback = (WXLivePush.EvdaVelCallback) livePushLocal;
            // Reports are forwarded only while living. The payload gets "type":"stream_info" and
            // the current mute flag added. Malformed JSON is logged, nothing is posted and
            // rtmpStateCount keeps its value.
            if (callback.owner.liveState == WXLivePush.LiveState.LIVE_STATE_LIVING) {
                try {
                    JSONObject json = new JSONObject(data);
                    json.put("type", "stream_info");
                    json.put("mute", callback.owner.mute);
                    Log.i("WXGameLive.WXLivePush", "onRtmpReportDataEvent: " + json.toString());
                    callback.owner.postEvent(json.toString());
                    callback.owner.rtmpStateCount = 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onVideoBitrateAdjustEvent(int bitrate) {
        Log.i("EvdaVelImpl", "onVideoBitrateAdjustEvent bitrate:" + bitrate);
        final LivePusher livePushLocal = BridgeHost.Holder.latestInstance.pusher;
        if (null != livePushLocal) {
            VideoEncoder encoder = ((WXLivePush.EvdaVelCallback) livePushLocal).owner.encoder;
            if (encoder != null) {
                // The bitrate is passed through unchanged; nothing happens when there is no pusher
                // or the encoder is not set.
                encoder.setBitrate(bitrate);
            }
        }
    }

    @Override
    public void onVideoEncodeAdjustEvent(byte[] param) {
        Log.i("EvdaVelImpl", "onVideoEncodeAdjustEvent");
        final BridgeHost host = BridgeHost.Holder.latestInstance;
        String data = new String(param);
        final LivePusher livePushLocal = host.pusher;
        if (null != livePushLocal) {
            WXLivePush.EvdaVelCallback callback = (WXLivePush.EvdaVelCallback) livePushLocal;
            Log.i("WXGameLive.WXLivePush", "==onVideoEncodeAdjustEvent: " + data);
            try {
                // A payload without force_keyframe makes getBoolean throw, which is caught, so no
                // key frame is requested.
                if (new JSONObject(data).getBoolean("force_keyframe")) {
                    VideoEncoder encoder = callback.owner.encoder;
                    if (encoder != null) {
                        encoder.requestKeyFrame(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Message codes handled by {@link #messageHandler}.
     */
    private static final int MSG_COMMON = 0;
    /**
     * MSG_LOGIN carries only an "errcode" int in its bundle.
     */
    private static final int MSG_LOGIN = 1;
    /**
     * Page calls use the codes above this one (11 to 30 in callbackIdMap), so they cannot collide
     * with 0, 1 or this reply code.
     */
    private static final int MSG_JSCALL = 10;

    /**
     * Object exposed to the page; its method does no work itself and only queues a message, so
     * every requested action runs in messageHandler.
     */
    public class JsInterface {

        /**
         * A name in callbackIdMap is queued with its param and ids. Any other name gets an
         * immediate reply, err_code -1, with a message that names the function.
         */
        @JavascriptInterface
        public void invokeHandler(String functionName, String param, long callbackid, int handlerId) {
            if (callbackIdMap.containsKey(functionName)) {
                Message msg = new Message();
                msg.what = callbackIdMap.get(functionName);
                Bundle bundle = new Bundle();
                bundle.putString("param", param);
                bundle.putLong("callbackid", callbackid);
                bundle.putInt("handlerid", handlerId);
                msg.obj = bundle;
                messageHandler.sendMessage(msg);
            } else {
                JSONObject json = new JSONObject();
                try {
                    json.put("err_code", -1);
                    json.put("err_msg", "Not supported this function yet:" + functionName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendCallback(callbackid, json.toString(), handlerId);
            }
        }
    }

    /** external interface */
    public LiveJsBridge.JsInterface jsInterface = new LiveJsBridge.JsInterface();

    /**
     * Dispatches the H5 bridge calls and the callbacks to the web page.
     */
    public Handler messageHandler = new Handler() {

        // Only NullPointerException is caught and logged, for example when the host or a bundle
        // value is missing; other runtime exceptions leave this method. A return inside a case
        // ends the whole dispatch.
        @Override
        public void handleMessage(Message msg) {
            try {
                Log.d("EvdaVelImpl", "开始handleMessage");
                Bundle bundle = (Bundle) msg.obj;
                switch (msg.what) {
                    // Reads callbackid as an int, unlike the other cases, and answers with a fixed
                    // {"key":"hello"} using handler id 0.
                    case MSG_COMMON: {
                        String functionname = bundle.getString("functionname");
                        Log.d("EvdaVelImpl", "functionname:" + functionname);
                        Log.d("EvdaVelImpl", "Callbackid:" + bundle.getInt("callbackid"));
                        sendCallback(
                                bundle.getInt("callbackid"),
                                "{\"key\":\"hello\"}",
                                0);
                    }
                    break;
                    case MSG_LOGIN: {
                        Log.d("EvdaVelImpl", "Receive login complete:" + bundle.getInt("errcode"));
                        BridgeHost.Holder.latestInstance.onLoginResult(bundle.getInt("errcode"), 0, "");
                    }
                    break;
                    case MSG_JSCALL: {
                        // The typeof guard makes the script do nothing when the page has not
                        // defined WeixinJSBridge.
                        BridgeHost.Holder.latestInstance.evaluateJs(
                                String.format("typeof WeixinJSBridge !== 'undefined' && WeixinJSBridge.invokeCallbackHandler(%d, %s)",
                                        bundle.getLong("callbackid"), bundle.getString("param")),
                                bundle.getInt("handlerid")
                        );
                    }
                    break;
                    case MSG_JSCALL + 1: {
                        IlinkliveInstance.getInstance().evdavel.sendTransferRequest(
                                bundle.getLong("callbackid"),
                                bundle.getInt("handlerid"),
                                bundle.getString("param"));
                    }
                    break;
                    case MSG_JSCALL + 2: {
                        IlinkliveInstance.getInstance().evdavel.finderInit(
                                bundle.getLong("callbackid"),
                                bundle.getInt("handlerid"));
                    }
                    break;
                    case MSG_JSCALL + 3: {
                        IlinkliveInstance.getInstance().evdavel.finderLivePrepare(
                                bundle.getLong("callbackid"),
                                bundle.getInt("handlerid"),
                                bundle.getString("param"));
                    }
                    break;
                    case MSG_JSCALL + 4: {
                        IlinkliveInstance.getInstance().evdavel.finderCreateLive(
                                bundle.getLong("callbackid"),
                                bundle.getInt("handlerid"),
                                bundle.getString("param"));
                    }
                    break;
                    case MSG_JSCALL + 5: {
                        // If a pusher exists, PublishStopTask is queued on the UI thread. The
                        // native close request is sent either way, after that step.
                        final LivePusher livePushLocal = BridgeHost.Holder.latestInstance.pusher;
                        if (null != livePushLocal) {
                            WXLivePush.EvdaVelCallback callback = (WXLivePush.EvdaVelCallback) livePushLocal;
                            Log.i("WXGameLive.WXLivePush", "EvdaVelCallback: onPublishStop");
                            ((Activity) callback.owner.context).runOnUiThread(new PublishStopTask(callback));
                        }

                        IlinkliveInstance.getInstance().evdavel.finderCloseLive(
                                bundle.getLong("callbackid"),
                                bundle.getInt("handlerid"),
                                bundle.getString("param"));
                    }
                    break;
                    case MSG_JSCALL + 6: {
                        IlinkliveInstance.getInstance().evdavel.finderJoinLive(
                                bundle.getLong("callbackid"),
                                bundle.getInt("handlerid"),
                                bundle.getString("param"));
                    }
                    break;
                    case MSG_JSCALL + 7: {
                        IlinkliveInstance.getInstance().evdavel.finderSetAnchorStatus(
                                bundle.getLong("callbackid"),
                                bundle.getInt("handlerid"),
                                bundle.getString("param"));
                    }
                    break;
                    case MSG_JSCALL + 8: {
                        Log.w("EvdaVelImpl", "h5 require to close webview");
                        // Closes the WebView for that handler id; no reply is sent to the page.
                        BridgeHost.Holder.latestInstance.closeWebView(
                                bundle.getInt("handlerid")
                        );
                    }
                    break;
                    case MSG_JSCALL + 9: {
                        Log.w("EvdaVelImpl", "h5 require to hide webview");
                        // Hides the WebView for that handler id; no reply is sent to the page.
                        BridgeHost.Holder.latestInstance.hideWebView(
                                bundle.getInt("handlerid")
                        );
                    }
                    break;
                    case MSG_JSCALL + 10: {
                        final String param = bundle.getString("param");
                        try {
                            JSONObject json = new JSONObject(param);
                            // Param must hold "level" and "msg". An unknown level logs at verbose,
                            // and a missing field throws, so nothing is logged. The page gets no
                            // reply.
                            switch (json.getString("level")) {
                                case "debug":
                                    Log.d("H5", json.getString("msg"));
                                    break;
                                case "info":
                                    Log.i("H5", json.getString("msg"));
                                    break;
                                case "warn":
                                    Log.w("H5", json.getString("msg"));
                                    break;
                                case "error":
                                    Log.e("H5", json.getString("msg"));
                                    break;
                                default:
                                    Log.v("H5", json.getString("msg"));
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case MSG_JSCALL + 11: {
                        // The ids are stored before any early return, so later replies such as
                        // replyEmptyLocalIds reach this request.
                        LiveJsBridge.this.callbackId = bundle.getLong("callbackid");
                        LiveJsBridge.this.handlerId = bundle.getInt("handlerid");

                        try {
                            String param = bundle.getString("param");
                            JSONObject json = new JSONObject(param);
                            LiveJsBridge.this.setDisableCrop(json.getBoolean("disable_crop"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // default to disableCrop false
                            LiveJsBridge.this.setDisableCrop(false);
                        }

                        // Cropping on Android Q and later opens the picker without the storage
                        // permission check. With cropping turned off, or on older versions,
                        // WRITE_EXTERNAL_STORAGE is required. For example, disable_crop true on Q
                        // goes to the permission check.
                        if (!disableCrop && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            choosePhotoIntent.setType("image/*");
                            BridgeHost.Holder.latestInstance.startActivityForResult(choosePhotoIntent, 2002);
                            return;
                        }

                        if (ContextCompat.checkSelfPermission(BridgeHost.Holder.latestInstance.context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {

                            Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            choosePhotoIntent.setType("image/*");
                            BridgeHost.Holder.latestInstance.startActivityForResult(choosePhotoIntent, 2002);
                        } else {
                            // When permission is missing, only the request with code 2007 is made;
                            // no picker opens and no reply is sent here.
                            BridgeHost.Holder.latestInstance.requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    2007);
                        }
                    }
                    break;
                    case MSG_JSCALL + 12: {
                        try {
                            String param = bundle.getString("param");
                            JSONObject json = new JSONObject(param);
                            String filename = json.getString("localId");
                            // The first 22 characters of the local id are dropped, and the rest is
                            // used as a file path. That path must resolve under tmppic or the
                            // public Pictures directory, or the upload is refused. A shorter id is
                            // answered as a malformed param.
                            filename = filename.substring(22);
                            Log.d("EvdaVelImpl", "upload file path: " + filename);
                            if (!LiveJsBridge.this.isPicturePath(filename)) {
                                Log.e("EvdaVelImpl", "upload file path not in picture folder: " + filename);
                                // The refusal uses the same reply shape as the parse error below:
                                // err_msg "get filepath err" and an empty mediaUrl.
                                JSONObject err = new JSONObject();
                                err.put("err_msg", "get filepath err");
                                err.put("mediaUrl", "");
                                LiveJsBridge.this.sendCallback(bundle.getLong("callbackid"), err.toString(),
                                        bundle.getInt("handlerid"));
                                return;
                            }
                            // Only a path that passed the folder check reaches the native upload;
                            // its result comes back through onUploadMediaFileComplete.
                            IlinkliveInstance.getInstance().evdavel.uploadMediaFile(
                                    bundle.getLong("callbackid"),
                                    bundle.getInt("handlerid"),
                                    filename);
                        } catch (JSONException | StringIndexOutOfBoundsException e) {
                            e.printStackTrace();

                            long callbackid = bundle.getLong("callbackid");
                            int handlerId = bundle.getInt("handlerid");
                            JSONObject json = new JSONObject();
                            try {
                                json.put("err_msg", "get filepath err");
                                json.put("mediaUrl", "");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            LiveJsBridge.this.sendCallback(callbackid, json.toString(), handlerId);
                        }
                    }
                    break;
                    case MSG_JSCALL + 13: {
                        JSONObject json = new JSONObject();
                        try {
                            // Answers directly with {"version":2} by running the callback script
                            // here, instead of going through sendCallback.
                            json.put("version", 2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        BridgeHost.Holder.latestInstance.evaluateJs(
                                String.format("typeof WeixinJSBridge !== 'undefined' && WeixinJSBridge.invokeCallbackHandler(%d, %s)",
                                        bundle.getLong("callbackid"), json.toString()),
                                bundle.getInt("handlerid")
                        );
                    }
                    break;
                    case MSG_JSCALL + 14: {
                        final BridgeHost host = BridgeHost.Holder.latestInstance;
                        // publishMode values used by these cases are 1 for hardware camera, 2 for
                        // front and 3 for back; asking for the current mode does nothing.
                        if (host.publishMode == 1) {
                            return;
                        }

                        // The native mode changes to 1 only when host.hardwareCamera is 1, but
                        // publishMode becomes 1 either way. The page gets no reply.
                        if (host.hardwareCamera == 1) {
                            IlinkliveInstance.getInstance().evdavel.changePublishMode(1);
                        }

                        if (null != host.pusher) {
                            // the push callback does nothing more on a publish mode change
                            WXLivePush.EvdaVelCallback callback = (WXLivePush.EvdaVelCallback) host.pusher;
                        }

                        host.publishMode = 1;
                    }
                    break;
                    case MSG_JSCALL + 15: {
                        // Without CAMERA permission, only the request with code 2004 is made, and
                        // the mode stays as it was.
                        if (ContextCompat.checkSelfPermission(BridgeHost.Holder.latestInstance.context,
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            BridgeHost.Holder.latestInstance.requestPermissions(
                                    new String[]{Manifest.permission.CAMERA},
                                    2004);
                        } else {
                            final BridgeHost host = BridgeHost.Holder.latestInstance;
                            if (host.publishMode == 2) {
                                return;
                            }

                            // The native call with mode 0 happens only when leaving mode 1 with
                            // hardwareCamera equal to 1; switching from back (3) to front (2)
                            // makes no native call.
                            if (host.publishMode == 1) {
                                if (null != host.pusher) {
                                    // the push callback does nothing more on a publish mode change
                                    WXLivePush.EvdaVelCallback callback = (WXLivePush.EvdaVelCallback) host.pusher;
                                }

                                if (host.hardwareCamera == 1) {
                                    IlinkliveInstance.getInstance().evdavel.changePublishMode(0);
                                }
                            }
                            host.publishMode = 2;
                        }
                    }
                    break;
                    case MSG_JSCALL + 16: {
                        // Same permission rule as the front-camera case, with request code 2004.
                        if (ContextCompat.checkSelfPermission(BridgeHost.Holder.latestInstance.context,
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            BridgeHost.Holder.latestInstance.requestPermissions(
                                    new String[]{Manifest.permission.CAMERA},
                                    2004);
                        } else {
                            final BridgeHost host = BridgeHost.Holder.latestInstance;
                            if (host.publishMode == 3) {
                                return;
                            }

                            // As with the front camera, only a switch away from mode 1 with
                            // hardwareCamera equal to 1 makes the native call with mode 0.
                            if (host.publishMode == 1) {
                                if (null != host.pusher) {
                                    // the push callback does nothing more on a publish mode change
                                    WXLivePush.EvdaVelCallback callback = (WXLivePush.EvdaVelCallback) host.pusher;
                                }

                                if (host.hardwareCamera == 1) {
                                    IlinkliveInstance.getInstance().evdavel.changePublishMode(0);
                                }
                            }
                            host.publishMode = 3;
                        }
                    }
                    break;
                    case MSG_JSCALL + 17: {
                        // The reply comes back through onJsSendAppRequestComplete.
                        IlinkliveInstance.getInstance().evdavel.jsSendAppRequest(
                                bundle.getLong("callbackid"),
                                bundle.getInt("handlerid"),
                                bundle.getString("param"));
                    }
                    break;
                    case MSG_JSCALL + 18: {
                        // The reply comes back through onJsAutoLoginComplete with the same ids.
                        IlinkliveInstance.getInstance().evdavel.jsAutoLogin(
                                bundle.getLong("callbackid"),
                                bundle.getInt("handlerid"));
                    }
                    break;
                    case MSG_JSCALL + 19: {
                        // Handled by the host rather than the native library; the ids are passed
                        // along for the host to answer.
                        BridgeHost.Holder.latestInstance.requireAuthorize(
                                bundle.getLong("callbackid"),
                                bundle.getInt("handlerid"));
                    }
                    break;
                    case MSG_JSCALL + 20: {
                        // The reply comes back through onJsLogoutComplete with the same ids.
                        IlinkliveInstance.getInstance().evdavel.jsLogout(
                                bundle.getLong("callbackid"),
                                bundle.getInt("handlerid"));
                    }
                    break;
                    default:
                        // Codes from invokeHandler always have a case above, so this branch only
                        // catches messages built elsewhere.
                        Log.e("EvdaVelImpl", "unknown msg");
                        break;
                }
            } catch (NullPointerException e) {
                Log.e("EvdaVelImpl", "Exception: " + e.toString());
            }
        }
    };
}
