/*
 * Checks that a ringing call or a lost network stops playback in the player, the notification and
 * the main button, and that neither event changes anything before playback has started.
 */
package com.calteto.ma057ef3eb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterruptionTest {

    /**
     * The stream lasts an hour, so it cannot complete on its own during a test.
     */
    private final AppHost host = new AppHost(3_600_000);

    @After
    public void tearDown() throws Exception {
        AppHost.quitThreads();
    }

    private void ring() {
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        // Idling the main looper lets the broadcast reach the receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void loseNetwork() {
        // A null active network is what NetworkStateReceiver treats as offline.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPaused() {
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        // Index 1 is the play or pause action among the notification's actions.
        assertEquals("Play", host.actionTitles()[1]);
        assertEquals("Play", ((TextView) host.activity.findViewById(R.id.playBtn)).getText().toString());
    }

    @Test
    public void ringingCallStopsPlayback() {
        host.launch();
        host.tap("Play");
        ring();
        assertPaused();
    }

    @Test
    public void lostNetworkStopsPlayback() {
        host.launch();
        host.tap("Play");
        loseNetwork();
        assertPaused();
    }

    @Test
    public void whileStoppedNeitherChangesAnything() throws Exception {
        host.launch();
        ring();
        loseNetwork();
        // -1 means the media session has no playback state, so neither event set one.
        assertEquals(-1, host.sessionState());
    }
}
