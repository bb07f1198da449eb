/*
 * On each connectivity broadcast it checks the active network and, when there is none or it is not
 * connected, calls stopMedia, which also notifies the stop listener.
 */
package com.calteto.ma057ef3eb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stops the stream, as Pause does, when the connection is lost.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Acts only while playing, so a disconnect while stopped sends no stop event.
        if (config.isPlaying && (networkInfo == null || !networkInfo.isConnected())) {
            config.stopMedia();
        }
    }
}
