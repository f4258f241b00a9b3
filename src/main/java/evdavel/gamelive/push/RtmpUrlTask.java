/*
 * Only assigns the URL to the pusher reached through callback.owner. Nothing is restarted or
 * reconnected here.
 */
package evdavel.gamelive.push;

/**
 * Points the pusher at a new RTMP URL.
 */
public class RtmpUrlTask implements Runnable {
    private final WXLivePush.EvdaVelCallback callback;
    private final String url;

    public RtmpUrlTask(WXLivePush.EvdaVelCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void run() {
        callback.owner.rtmpUrl = url;
    }
}
