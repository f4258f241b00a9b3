/*
 * Stops and releases the owner's encoder if there is one, then clears the field so the same codec
 * is never stopped twice. The state always ends idle, even when there was no encoder.
 */
package evdavel.gamelive.push;

/**
 * Stops the local publish: the encoder, if any, is stopped and dropped, and the pusher is idle.
 */
public class PublishStopTask implements Runnable {
    private final WXLivePush.EvdaVelCallback callback;

    public PublishStopTask(WXLivePush.EvdaVelCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        WXLivePush owner = callback.owner;
        if (owner.encoder != null) {
            owner.encoder.stop();
            owner.encoder = null;
        }
        owner.liveState = WXLivePush.LiveState.LIVE_STATE_IDLE;
    }
}
