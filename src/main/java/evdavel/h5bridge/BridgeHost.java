/*
 * Lives on the game's activity; the constructor makes this host Holder.latestInstance and gives
 * the SDK the LiveJsBridge as its callback. Pages are WebViews laid over the activity and stored
 * by handler id, and scripts and closing reach a page through that id. Image picking runs through
 * here: a granted permission opens the picker as 2002, its result may go to a crop that comes back
 * as 2003, and the copied file's local id answers the call the bridge kept. requireAuthorize keeps
 * one pending sign-in whose answer onLoginResult sends back.
 */
package evdavel.h5bridge;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.tencent.ilinklive.interfaces.IlinkliveInstance;
import com.tencent.mars.ilink.xlog.Log;

import evdavel.gamelive.push.WXLivePush;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the H5 bridge on the game's activity: the web views that show the pages, keyed by the
 * handler id that the game picks, the bridge that the pages call, the current pusher, and the
 * activity and permission results that the bridge's requests bring back.
 */
public class BridgeHost {
    /**
     * Put before a picked image's path to make its local id; uploadMediaFile drops these 22
     * characters to get the path back.
     */
    static final String LOCAL_ID_PREFIX = "h5bridge://localimage/";

    public static class Holder {
        /**
         * Set by every constructor, so it is always the most recent host; WXLivePush.postEvent
         * reads it.
         */
        public static BridgeHost latestInstance;
    }

    public final Context context;
    public final String storageDir;
    public final LiveJsBridge bridge;
    /**
     * Keyed by the game's handler id; evaluateJs, hideWebView and closeWebView all require that
     * the id is present.
     */
    public final SparseArray<WebView> webViews = new SparseArray<WebView>();
    public LivePusher pusher;
    public int publishMode = 0;
    public int hardwareCamera = 0;
    /**
     * Only one sign-in is pending at a time, and a second requireAuthorize overwrites the first
     * one's ids.
     */
    private long authorizeCallbackId;
    private int authorizeHandlerId;

    public BridgeHost(Activity activity) {
        context = activity;
        storageDir = activity.getFilesDir().getPath();
        pusher = new WXLivePush(activity).callback;
        bridge = new LiveJsBridge(activity);
        Holder.latestInstance = this;
        // The SDK's events arrive at the bridge, which was made just above with the same activity.
        IlinkliveInstance.getInstance().evdavel.setCallback(bridge);
    }

    /**
     * Shows the page over the game, with the bridge's jsInterface as window.LiveJsBridge.
     */
    public void openWebView(String url, int handlerId) {
        WebView view = new WebView(context);
        view.getSettings().setJavaScriptEnabled(true);
        // Added before loadUrl so the page's scripts can reach the interface from their first run.
        view.addJavascriptInterface(bridge.jsInterface, "LiveJsBridge");
        ((Activity) context).addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViews.put(handlerId, view);
        view.loadUrl(url);
    }

    public void evaluateJs(String script, int handlerId) {
        // Runs asynchronously with no result callback; an id that is not open makes get return
        // null.
        webViews.get(handlerId).evaluateJavascript(script, null);
    }

    public void closeWebView(int handlerId) {
        WebView view = webViews.get(handlerId);
        // Removed from the map before the view is detached and destroyed, so later lookups by this
        // id miss.
        webViews.remove(handlerId);
        ((ViewGroup) view.getParent()).removeView(view);
        view.destroy();
    }

    public void hideWebView(int handlerId) {
        // Only hidden, so the view stays in the map and evaluateJs and closeWebView still reach
        // it.
        webViews.get(handlerId).setVisibility(View.GONE);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    public void requestPermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
    }

    /**
     * 2002 is the picked image, cropped unless the page asked for no crop; 2003 is the crop. The
     * image is copied under tmppic and its local id answers the pending chooseImage call.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is ignored, so the activity can forward every result here.
        if (requestCode != 2002 && requestCode != 2003) {
            return;
        }
        // A cancelled picker or crop still answers the pending call, with an empty list.
        if (resultCode != Activity.RESULT_OK) {
            bridge.replyEmptyLocalIds();
            return;
        }
        // The bridge's crop takes over and its result returns here as 2003.
        if (requestCode == 2002 && !bridge.disableCrop) {
            bridge.cropImage(data.getData());
            return;
        }

        try {
            String path = bridge.newTmpPicPath();
            boolean copied = true;
            if (requestCode == 2002) {
                // Without a crop the picked content URI is copied directly; Files.copy throws if
                // the target file already exists, and that ends in the empty reply.
                InputStream in = context.getContentResolver().openInputStream(data.getData());
                Files.copy(in, new File(path).toPath());
                in.close();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                copied = bridge.copyMediaStoreFile(bridge.cropOutputPath, path, true);
            } else {
                copied = bridge.copyFile(bridge.cropOutputPath, path);
            }

            if (copied) {
                JSONObject json = new JSONObject();
                json.put("localIds", new JSONArray().put(LOCAL_ID_PREFIX + path));
                // Answers with the callback id and handler id that the bridge kept from the
                // chooseImage call.
                bridge.sendCallback(bridge.callbackId, json.toString(), bridge.handlerId);
                return;
            }
        } catch (IOException | JSONException e) {
            Log.e("EvdaVelImpl", "picked image not copied: " + e);
        }
        // Reached after a failed copy or an exception, so the page always gets an answer.
        bridge.replyEmptyLocalIds();
    }

    /**
     * The storage permission asked for by chooseImage (2007): granted opens the picker, denied
     * answers with no image.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, and an empty array counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            choosePhotoIntent.setType("image/*");
            // The pick result comes back through onActivityResult with 2002.
            startActivityForResult(choosePhotoIntent, 2002);
        } else {
            bridge.replyEmptyLocalIds();
        }
    }

    /**
     * Keeps the page's call and asks the SDK to sign in; onLoginResult answers it.
     */
    public void requireAuthorize(long callbackid, int handlerId) {
        authorizeCallbackId = callbackid;
        authorizeHandlerId = handlerId;
        IlinkliveInstance.getInstance().evdavel.thirdAppLogin(callbackid);
    }

    /**
     * Sent to the page that requireAuthorize stored. A JSONException is only printed, so the reply
     * still goes out with whatever fields were put before it.
     */
    public void onLoginResult(int errCode, int errType, String errMsg) {
        JSONObject json = new JSONObject();
        try {
            json.put("err_code", errCode);
            json.put("err_type", errType);
            json.put("err_msg", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bridge.sendCallback(authorizeCallbackId, json.toString(), authorizeHandlerId);
    }
}
