/*
 * Wraps one H.264 MediaCodec encoder. The constructor creates and configures it, start begins
 * encoding, and stop stops and releases it, after which the object can't be used again.
 * requestKeyFrame and setBitrate send parameter bundles to the running codec, so they belong
 * between start and stop. The frame rate is fixed at 30 and the key-frame interval at 2 seconds,
 * while size and bitrate come from the caller.
 */
package evdavel.gamelive.push.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import com.tencent.mars.ilink.xlog.Log;

import java.io.IOException;

/**
 * The stream's H.264 encoder, configured for a surface input. Key frames and the bitrate are
 * changed on the running codec.
 */
public class VideoEncoder {
    private static final String TAG = "WXGameLive.VideoEncoder";
    private final MediaCodec codec;

    public VideoEncoder(int width, int height, int bitrate) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Surface color format means frames come from an input surface rather than from byte
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // The interval is in seconds, so at 30 fps a sync frame comes about every 60 frames unless
        // one is requested.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // No output surface and no crypto are given; the encode flag makes the codec an encoder
        // rather than a decoder.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    public void start() {
        codec.start();
    }

    public void stop() {
        codec.stop();
        codec.release();
    }

    public void requestKeyFrame(boolean fromRtmpState) {
        // The flag is only logged; the request is the same either way.
        Log.i(TAG, "requestKeyFrame fromRtmpState:" + fromRtmpState);
        Bundle params = new Bundle();
        // The value is ignored by the codec; the key alone asks for a sync frame as soon as
        // possible.
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        codec.setParameters(params);
    }

    public void setBitrate(int bitrate) {
        Bundle params = new Bundle();
        // Bits per second, applied to the running codec without reconfiguring it.
        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
        codec.setParameters(params);
    }
}
