package com.epicgames.ue4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.crossworlds.BackgroundDownload;
import com.tencent.crossworlds.Permission;

import evdavel.h5bridge.BridgeHost;

/**
 * Stand-in for the game engine's activity, which is not rebuilt here: a plain Activity and the
 * launcher. As the engine's plugin hooks do, it hands resume, pause, permission and activity
 * results to the Java helpers; the H5 bridge's own request codes go to the bridge's host.
 */
public class GameActivity extends Activity {
    private static GameActivity current;

    public static GameActivity Get() {
        return current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackgroundDownload.OnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BackgroundDownload.OnPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (BridgeHost.Holder.latestInstance != null) {
            BridgeHost.Holder.latestInstance.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2007 && BridgeHost.Holder.latestInstance != null) {
            BridgeHost.Holder.latestInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Permission.OnPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
