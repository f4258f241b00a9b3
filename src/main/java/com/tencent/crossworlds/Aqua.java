/*
 * Hands a native callback handle to the Activity's UI thread and reads a device hardware address.
 * The address is cached in a static string after the first lookup. Below API level 23 it comes
 * from the Wi-Fi manager. Otherwise the code walks the network interfaces, prefers wlan0 over
 * eth1, and falls back to "None". Once tempMac is non-empty, every later call returns it without
 * looking again, and that includes a cached "None".
 */
package com.tencent.crossworlds;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class Aqua {
    /**
     * Shared cache for GetMacAddress, where empty means not looked up yet. A failed lookup also
     * stores "None", so it is never retried in this process.
     */
    static String tempMac = "";

    public Aqua() {
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. finishCallback is
     * passed unchanged to the native OnRun once the posted Runnable runs on the UI thread.
     */
    public static void RunOnUiThread(Context context, final long finishCallback) {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                Aqua.OnRun(finishCallback);
            }
        });
    }

    public static String GetMacAddress(Context context) {
        Log.i("AquaJava", "GetMacAddress0");
        if (!tempMac.isEmpty()) {
            Log.i("AquaJava", "GetMacAddress1 tempMac=" + tempMac);
            return tempMac;
        } else {
            Log.i("AquaJava", "GetMacAddress2");
            // Below API level 23 (M) the address comes from WifiManager. A null or empty result is
            // replaced with "None" so that the cache stays non-empty.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                tempMac = wifiManager.getConnectionInfo().getMacAddress();
                Log.i("AquaJava", "GetMacAddress3");
                if (tempMac == null || tempMac.isEmpty()) {
                    Log.i("AquaJava", "GetMacAddress4");
                    tempMac = "None";
                }

                return tempMac;
            } else {
                Log.i("AquaJava", "GetMacAddress5");
                String wlanMac = null;
                String ethMac = null;

                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

                    while(interfaces.hasMoreElements()) {
                        NetworkInterface networkInterface = interfaces.nextElement();
                        // getHardwareAddress is found by name among the public methods and called
                        // by reflection. If any interface lacks it or its call throws, the whole
                        // lookup ends at once with "None" and the remaining interfaces are not
                        // tried.
                        Method[] methods = networkInterface.getClass().getMethods();
                        Method getHardwareAddress = null;

                        for(int i = 0; i < methods.length; ++i) {
                            if (methods[i].getName().equals("getHardwareAddress")) {
                                getHardwareAddress = methods[i];
                                break;
                            }
                        }

                        if (getHardwareAddress == null) {
                            Log.i("AquaJava", "GetMacAddress6");
                            tempMac = "None";
                            return tempMac;
                        }

                        byte[] address;
                        try {
                            address = (byte[])getHardwareAddress.invoke(networkInterface);
                        } catch (Throwable e) {
                            tempMac = "None";
                            return tempMac;
                        }

                        if (address != null && address.length != 0) {
                            StringBuilder builder = new StringBuilder();
                            for (byte b : address) {
                                // Each byte becomes two lowercase hex digits and a space, and the
                                // trailing space is then removed, so bytes 0x02, 0x1A give "02
                                // 1a".
                                builder.append(String.format("%02x ", b));
                            }

                            if (builder.length() > 0) {
                                builder.deleteCharAt(builder.length() - 1);
                            }

                            String mac = builder.toString();
                            // Only wlan0 and eth1 are kept. If either name appears twice, the
                            // later interface wins.
                            if (networkInterface.getName().equals("wlan0")) {
                                wlanMac = mac;
                            } else if (networkInterface.getName().equals("eth1")) {
                                ethMac = mac;
                            }
                        }
                    }
                } catch (Throwable e) {
                    // keep whatever addresses were collected so far
                }

                // wlan0 takes precedence over eth1. An exception during enumeration still leaves
                // whatever was collected before it.
                if (wlanMac != null && !wlanMac.isEmpty()) {
                    tempMac = wlanMac;
                    Log.i("AquaJava", "GetMacAddress7");
                    return wlanMac;
                } else if (ethMac != null && !ethMac.isEmpty()) {
                    Log.i("AquaJava", "GetMacAddress8");
                    tempMac = ethMac;
                    return ethMac;
                } else {
                    Log.i("AquaJava", "GetMacAddress9");
                    tempMac = "None";
                    return tempMac;
                }
            }
        }
    }

    /**
     * Implemented in native code. It receives the handle that was given to RunOnUiThread.
     */
    public static native void OnRun(long callback);
}
