/*
 * Brings up the stream of the pusher reached through callback.owner. The state is set to starting
 * first, then a 720×1280 encoder at 2,000,000 bit/s is built and started, and only then stored
 * before the state becomes living. An IOException from building the codec sends the state back to
 * idle and leaves the encoder field as it was.
 */
package evdavel.gamelive.push;

import com.tencent.mars.ilink.xlog.Log;

import evdavel.gamelive.push.encoder.VideoEncoder;

import java.io.IOException;

/**
 * Starts the stream: the pusher is starting while its encoder is made and started, then live. An
 * encoder that can't be made leaves the pusher idle.
 */
public class LiveStartTask implements Runnable {
    private final WXLivePush.EvdaVelCallback callback;

    public LiveStartTask(WXLivePush.EvdaVelCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        WXLivePush owner = callback.owner;
        owner.liveState = WXLivePush.LiveState.LIVE_STATE_STARTING;
        try {
            VideoEncoder encoder = new VideoEncoder(720, 1280, 2000000);
            encoder.start();
            // Stored only after start succeeds, so other threads reading the volatile field never
            // see an unstarted encoder.
            owner.encoder = encoder;
            owner.liveState = WXLivePush.LiveState.LIVE_STATE_LIVING;
        } catch (IOException e) {
            Log.e("WXGameLive.WXLivePush", "LiveStartTask: encoder failed: " + e);
            owner.liveState = WXLivePush.LiveState.LIVE_STATE_IDLE;
        }
    }
}
