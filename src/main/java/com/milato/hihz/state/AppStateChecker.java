/*
 * Checks, through the application context, whether the app is running and on a connected Wi-Fi
 * network.
 */
package com.milato.hihz.state;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.milato.hihz.vlc.VLCApplication;

public class AppStateChecker {

    /**
     * Whether the phone is connected over Wi-Fi, the camera's network.
     */
    public static boolean isConnected() {
        // Without the context, which VLCApplication.onCreate sets, there is no system service to
        // ask.
        if (!isReady()) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) VLCApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Whether the application is up.
     */
    public static boolean isReady() {
        return VLCApplication.getAppContext() != null;
    }
}
