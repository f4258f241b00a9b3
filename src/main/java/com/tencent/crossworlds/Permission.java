/*
 * Bridges Android runtime-permission checks to native code. Each query runs on the UI thread of
 * the activity from GameActivity.Get() and answers through one of the native On* methods rather
 * than a return value. ms_activity is refreshed on each call except OnPermissionsResult. The
 * outcome of a permission request arrives later through OnPermissionsResult, which reports it
 * through OnResult.
 */
package com.tencent.crossworlds;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.epicgames.ue4.GameActivity;

import java.util.ArrayList;
import java.util.List;

public class Permission {
    private static GameActivity ms_activity = null;
    /**
     * Tags the requests made here. OnPermissionsResult reports false for any other code.
     */
    public static final int REQUEST_CODE = 6000;

    public Permission() {
    }

    /**
     * Requests all listed permissions in one dialog, or reports success at once when the list is
     * empty.
     */
    public static void Request(Context context) {
        ms_activity = GameActivity.Get();
        ms_activity.runOnUiThread(new Runnable() {
            public void run() {
                List<String> permissionList = new ArrayList<String>();

                Log.e("NEO","Permission.Request, " + permissionList.toString());

                if (permissionList.size() > 0) {
                    String[] permission = permissionList.toArray(new String[permissionList.size()]);
                    ActivityCompat.requestPermissions(Permission.ms_activity, permission, REQUEST_CODE);
                } else {
                    OnResult(true);
                }

            }
        });
    }

    public static void Request(Context context, final String applyPermission) {
        ms_activity = GameActivity.Get();
        ms_activity.runOnUiThread(new Runnable() {
            public void run() {
                // An already granted permission reports true at once. Otherwise the system dialog
                // is shown and the answer comes through OnPermissionsResult.
                if (ActivityCompat.checkSelfPermission(Permission.ms_activity, applyPermission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Permission.ms_activity, new String[]{applyPermission}, REQUEST_CODE);
                } else {
                    OnResult(true);
                }

            }
        });
    }

    public static void IsAboveMarshmallow() {
        ms_activity = GameActivity.Get();
        ms_activity.runOnUiThread(new Runnable() {
            public void run() {
                OnIsAboveMarshmallow(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
            }
        });
    }

    public static void IsPermissionGranted(final String checkPermission) {
        ms_activity = GameActivity.Get();
        ms_activity.runOnUiThread(new Runnable() {
            public void run() {
                boolean granted = ActivityCompat.checkSelfPermission(Permission.ms_activity, checkPermission) == PackageManager.PERMISSION_GRANTED;
                OnIsPermissionGranted(granted);
            }
        });
    }

    public static void ShouldShowRequestPermissionRationale(final String checkPermission) {
        ms_activity = GameActivity.Get();
        ms_activity.runOnUiThread(new Runnable() {
            public void run() {
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Permission.ms_activity, checkPermission);
                OnShouldShowRequestPermissionRationale(showRationale);
            }
        });
    }

    /**
     * Returns the value directly, unlike the callback-based queries.
     */
    public static int GetBuildSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns true for an empty array and false at the first result that is not granted.
     */
    public static boolean CheckAllGranted(int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first grant result decides the outcome. For code 6000, two permissions and results
     * {GRANTED, DENIED}, OnResult(true) is called. Empty permissions or results, as when the
     * dialog is cancelled, give false.
     */
    public static void OnPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE && permissions.length > 0) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    OnResult(true);
                } else {
                    OnResult(false);
                }
            } else {
                OnResult(false);
            }
        } else {
            OnResult(false);
        }
    }

    /**
     * Opens this app's details page in system settings through a "package:" URI. Unlike the
     * queries, it runs on the calling thread.
     */
    public static void GoToPermissionSettingPage() {
        ms_activity = GameActivity.Get();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + ms_activity.getPackageName()));
        ms_activity.startActivity(intent);
    }

    /**
     * Native receivers for the answers posted by the methods above.
     */
    public static native void OnIsAboveMarshmallow(boolean aboveMarshmallow);

    public static native void OnIsPermissionGranted(boolean granted);

    public static native void OnResult(boolean granted);

    public static native void OnShouldShowRequestPermissionRationale(boolean showRationale);
}
