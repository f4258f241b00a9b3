package evdavel.h5bridge;

/**
 * The current pusher that the host hands SDK events to; WXLivePush.EvdaVelCallback is the one in
 * use.
 */
public interface LivePusher {
}
