package com.calteto.ma057ef3eb;

import android.os.Handler;
import android.os.Looper;

/**
 * Retries the stream after a cut: up to five reconnects 5 s apart, then a forced stop. Reaching
 * playing state stops the retries, and the thread ends with them. The counter is an array so the
 * inner Runnable can change it.
 */
public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    public void run() {
        Looper.prepare();
        final int[] timesTried = {0};
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }
                // Counter reaches 5 after the fifth reconnect, so the next tick, about 30 s in,
                // gives up.
                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }
                if (!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    handler.postDelayed(this, 5000);
                } else {
                    Looper.myLooper().quit();
                }
            }
        }, 5000);
        Looper.loop();
    }
}
