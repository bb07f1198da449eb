/*
 * Holds the station's settings, read from resources, and drives one MediaPlayer for the stream.
 * startMedia and reconnectMedia both prepare it asynchronously, and the player's callbacks set
 * isPlaying and call whichever listeners are registered. setParentContext must run before any
 * start, because prepareStream reads the streamUrl it fills in. stopMedia resets the player but
 * keeps it for reuse, while forceStop releases it, so the next preparation builds a fresh player
 * with its listeners. The sleep timer runs on its own and, when it finishes, sends the service the
 * pause action that the notification uses.
 */
package com.calteto.ma057ef3eb;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.IOException;

/**
 * One instance shared by the service, its threads and the screens: the station's settings, the
 * stream's MediaPlayer with the listeners that report its states, and the sleep timer.
 */
public class ConfigSingleton {

    /**
     * Created on first use by getInstance and dropped by resetInstance; the next getInstance then
     * builds a fresh one with no settings, player or listeners.
     */
    private static ConfigSingleton instance;

    /** True from a successful start until stopMedia or a player error. */
    public boolean isPlaying = false;
    private Context parentContext;
    private String streamUrl;
    private String apiUrl;
    private String logoImage;
    private String artwork;
    /**
     * Comes from a boolean resource and is read only through getLive.
     */
    private boolean live;
    /**
     * Null until the first prepareStream and again after forceStop; kept across stopMedia and
     * reconnects.
     */
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * End of the sleep timer on the elapsedRealtime clock, which keeps counting while the device
     * sleeps, so getCountDownRemains stays correct.
     */
    private long countDownEnd;
    /**
     * Each event has a single subscriber: a later set replaces the earlier one, and while it is
     * null the event goes unreported.
     */
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    /**
     * Called from stopMedia, on the caller's thread, after the player has been reset.
     */
    public interface OnStopMediaListener {
        void onStop();
    }

    /**
     * Called once preparation has finished and playback has started.
     */
    public interface OnPlayMediaListener {
        void onPlay();
    }

    /**
     * Called when preparation fails at once or the player reports an error; isPlaying is already
     * false by then.
     */
    public interface OnConnectionErrorListener {
        void onError();
    }

    /**
     * Called when the player reaches the end of the stream.
     */
    public interface OnAudioCutListener {
        void onCompletion();
    }

    /**
     * Synchronized so that threads racing on first use all get the same instance.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    /**
     * The next getInstance starts again with empty settings.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Each call overwrites streamUrl, apiUrl, logoImage, artwork and live with the values from
     * this context's resources.
     */
    public void setParentContext(Context context) {
        parentContext = context;
        Resources resources = context.getResources();
        streamUrl = resources.getString(R.string.stream_url);
        apiUrl = resources.getString(R.string.api_url);
        logoImage = resources.getString(R.string.logo_image);
        artwork = resources.getString(R.string.artwork);
        live = resources.getBoolean(R.bool.live);
    }

    public void startMedia() {
        prepareStream();
    }

    /**
     * Runs the same preparation as startMedia, so a reconnect also drops whatever the player was
     * doing.
     */
    public void reconnectMedia() {
        prepareStream();
    }

    /**
     * Prepares the stream anew in the one player. Events come back on the Looper of the thread
     * that first created the player.
     */
    private synchronized void prepareStream() {
        // The listeners are attached only here, when the player is created.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts here because prepareAsync returns before the stream is
                    // ready.
                    mp.start();
                    isPlaying = true;
                    if (onPlayMediaListener != null) {
                        onPlayMediaListener.onPlay();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    connectionError();
                    return true;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (onAudioCutListener != null) {
                        onAudioCutListener.onCompletion();
                    }
                }
            });
        }
        try {
            // reset puts the player back to idle from any state, which setDataSource requires;
            // without it, a second start on the same player would throw IllegalStateException.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(streamUrl);
            // Asynchronous, so the calling thread is not blocked while the stream connects;
            // success arrives in onPrepared and failure in onError.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            // A failure that happens at once is reported the same way as a later player error.
            connectionError();
        }
    }

    /**
     * Used by both the immediate failure path and the error callback, so listeners see one kind of
     * error event.
     */
    private void connectionError() {
        isPlaying = false;
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    /**
     * The stop listener fires even when no player exists, so a stop before any start still updates
     * the screens.
     */
    public synchronized void stopMedia() {
        if (mediaPlayer != null) {
            // reset() also drops a preparation under way, so it cannot start playback later.
            mediaPlayer.reset();
        }
        isPlaying = false;
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Frees the player; getMediaPlayerPlaying is then false, and the next start creates a new
     * player. No listener is told.
     */
    public synchronized void forceStop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Asks the player itself, so unlike isPlaying it is false while the stream is still preparing.
     */
    public synchronized boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean getLive() {
        return live;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    /**
     * Starts the sleep timer. When it runs out, playback stops as the notification's Pause does.
     */
    public void setCountDownTimer(long millis, final Context context) {
        // Any earlier timer is cancelled first, so only the latest one can pause playback.
        cancelCountDownTimer();
        // For example, millis 600000 at elapsedRealtime 1000 gives countDownEnd 601000.
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        // Ticks every second, but the ticks do nothing; only onFinish acts.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared first, so getCountDownTimer reports no timer once it has fired.
                countDownTimer = null;
                // The context given must still be usable when the timer ends, because it starts
                // the service then.
                Intent pauseIntent = new Intent(context, PlayerService.class);
                pauseIntent.setAction(PlayerService.INTENT_PAUSE);
                context.startService(pauseIntent);
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    /**
     * For example, countDownEnd 601000 at elapsedRealtime 301000 gives 300000; after the end it
     * returns 0, never a negative value.
     */
    public long getCountDownRemains() {
        return Math.max(0, countDownEnd - SystemClock.elapsedRealtime());
    }

    /**
     * Can be called repeatedly, and with no timer running it does nothing.
     */
    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
