/*
 * Reads the call state from each phone state broadcast and, while playing, calls stopMedia if the
 * phone rings or a call is active; an idle state changes nothing.
 */
package com.calteto.ma057ef3eb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops the stream, as Pause does, when a call rings or is answered.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();
        if (config.isPlaying && (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))) {
            config.stopMedia();
        }
    }
}
