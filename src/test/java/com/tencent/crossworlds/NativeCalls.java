/*
 * Robolectric shadows that swap the named classes' native methods for recorders, each appending
 * one "Class.method args" line to the shared static calls list, which tests read and then clear. A
 * shadow only takes effect in a test class that lists it in @Config(shadows = ...): StartExample
 * installs the first three and BridgeJobsTest only ShadowEncoder. Because the list is static it
 * outlives a single test, so every reader must clear it before the calls it wants to check.
 */
package com.tencent.crossworlds;

import android.media.MediaCodec;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game engine's native side: Robolectric shadows of the classes' native methods
 * that record each call, as "Class.method args", in calls. ShadowEncoder does the same for the
 * parameters given to the device's video encoder (Robolectric's MediaCodec shadow).
 */
public class NativeCalls {
    /**
     * A copy-on-write list lets one thread append while another iterates, with no
     * ConcurrentModificationException, at the cost of copying the array on each add.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    @Implements(Aqua.class)
    public static class ShadowAqua {
        @Implementation
        protected static void OnRun(long callback) {
            calls.add("Aqua.OnRun " + callback);
        }
    }

    @Implements(Permission.class)
    public static class ShadowPermission {
        @Implementation
        protected static void OnIsAboveMarshmallow(boolean aboveMarshmallow) {
            calls.add("Permission.OnIsAboveMarshmallow " + aboveMarshmallow);
        }

        @Implementation
        protected static void OnIsPermissionGranted(boolean granted) {
            calls.add("Permission.OnIsPermissionGranted " + granted);
        }

        @Implementation
        protected static void OnResult(boolean granted) {
            calls.add("Permission.OnResult " + granted);
        }

        @Implementation
        protected static void OnShouldShowRequestPermissionRationale(boolean showRationale) {
            calls.add("Permission.OnShouldShowRequestPermissionRationale " + showRationale);
        }
    }

    @Implements(BackgroundDownload.class)
    public static class ShadowBackgroundDownload {
        @Implementation
        protected static void onDownloadFinished() {
            calls.add("BackgroundDownload.onDownloadFinished");
        }

        @Implementation
        protected static void onProgressUpdate(long lastDownloadBytes) {
            calls.add("BackgroundDownload.onProgressUpdate " + lastDownloadBytes);
        }
    }

    /**
     * Extending ShadowMediaCodec keeps the rest of Robolectric's codec behaviour, and only
     * setParameters is replaced: the values are recorded and super is never called.
     */
    @Implements(MediaCodec.class)
    public static class ShadowEncoder extends ShadowMediaCodec {
        @Implementation
        protected void setParameters(Bundle params) {
            // Each key becomes its own entry, so a bundle with two keys adds two lines and an
            // empty bundle adds none.
            for (String key : params.keySet()) {
                calls.add("MediaCodec.setParameters " + key + "=" + params.get(key));
            }
        }
    }
}
