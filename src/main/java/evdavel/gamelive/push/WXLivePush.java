/*
 * Holds the state that the task runnables change through EvdaVelCallback.owner. liveState and
 * encoder are volatile because those tasks may run off the thread that reads them. postEvent
 * builds one script from a JSON payload and runs it on the UI thread in every web view of the
 * latest BridgeHost.
 */
package evdavel.gamelive.push;

import android.app.Activity;
import android.content.Context;

import evdavel.gamelive.push.encoder.VideoEncoder;
import evdavel.h5bridge.BridgeHost;
import evdavel.h5bridge.LivePusher;

/**
 * The live pusher: the stream's state, its video encoder while live, and the events that it posts
 * to the pages that the bridge's host has open.
 */
public class WXLivePush {
    public enum LiveState {
        LIVE_STATE_IDLE,
        LIVE_STATE_STARTING,
        LIVE_STATE_LIVING
    }

    /**
     * The pusher as the host holds it. SDK events reach the pusher through its owner.
     */
    public static class EvdaVelCallback implements LivePusher {
        public final WXLivePush owner;

        EvdaVelCallback(WXLivePush owner) {
            this.owner = owner;
        }
    }

    public final Context context;
    /**
     * One callback per pusher, holding this pusher as its owner; BridgeHost keeps this object as
     * its current pusher.
     */
    public final EvdaVelCallback callback = new EvdaVelCallback(this);
    public volatile LiveState liveState = LiveState.LIVE_STATE_IDLE;
    public volatile VideoEncoder encoder;
    public boolean mute = false;
    public int rtmpStateCount = 0;
    public String rtmpUrl;

    public WXLivePush(Context context) {
        this.context = context;
    }

    /**
     * Runs on the UI thread, as the pages' web views need, with the same guard as the replies.
     */
    public void postEvent(String json) {
        // The JSON is inserted as a script expression, so {"a":1} gives
        // "...subscribeHandler('onLiveEvent', {"a":1})". The typeof test makes a page without the
        // bridge object skip the call instead of throwing.
        final String script = "typeof WeixinJSBridge !== 'undefined' && WeixinJSBridge.subscribeHandler('onLiveEvent', " + json + ")";
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                // Read when the Runnable runs, so the event goes to the host that was created
                // last, not the one present when the event was posted.
                BridgeHost host = BridgeHost.Holder.latestInstance;
                for (int i = 0; i < host.webViews.size(); i++) {
                    // keyAt turns the SparseArray index into the handler id that evaluateJs looks
                    // up.
                    host.evaluateJs(script, host.webViews.keyAt(i));
                }
            }
        });
    }
}
