/*
 * Drives the app under Robolectric through AppHost, which launches the activity and service, taps
 * notification actions by title and advances time. The tests check that playback state agrees
 * everywhere it appears: the notification text and action titles, the media session state, the
 * foreground status and the main button label. Each test starts playback through the notification,
 * the main button, a quit intent or task removal, then asserts the resulting state. Stream
 * behaviour comes from ShadowMediaPlayer media infos passed to host.stream, including scheduled
 * errors and streams that run out.
 */
package com.calteto.ma057ef3eb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The constructor argument is the stream length in milliseconds, here an hour, while cutStream
     * uses 1000 so that its stream runs out.
     */
    private AppHost host = new AppHost(3_600_000);

    @After
    public void tearDown() throws Exception {
        AppHost.quitThreads();
    }

    private String mainButton() {
        return ((TextView) host.activity.findViewById(R.id.playBtn)).getText().toString();
    }

    /**
     * Checks the stopped state on every surface together, so a path that updates the notification
     * but not the session, foreground status or button fails here.
     */
    private void assertStopped() throws Exception {
        assertEquals("Stopped", host.info());
        assertArrayEquals(new String[] {"Alarm", "Play", "Song History"}, host.actionTitles());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, host.sessionState());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertEquals("Play", mainButton());
    }

    @Test
    public void launchShowsStoppedNotification() {
        host.launch();
        assertEquals("Stopped", host.info());
        assertArrayEquals(new String[] {"Alarm", "Play", "Song History"}, host.actionTitles());
        // The notification must carry the media session, and the service must have put this same
        // notification in the foreground.
        assertNotNull(host.notification().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals(host.notification(), shadowOf(host.service.get()).getLastForegroundNotification());
    }

    @Test
    public void notificationPlayBuffersThenPlaysAndPauseStops() throws Exception {
        // 1000 is the preparation delay in milliseconds, which keeps the player buffering until
        // time is advanced.
        host.stream(new ShadowMediaPlayer.MediaInfo(3_600_000, 1000));
        host.launch();
        host.tap("Play");
        assertEquals("Buffering...", host.info());
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, host.sessionState());
        assertEquals("Buffering...", mainButton());

        // Once the preparation delay has passed, the notification, session and button all switch
        // to playing together.
        AppHost.advance(1);
        assertEquals("Now Playing", host.info());
        assertArrayEquals(new String[] {"Alarm", "Pause", "Song History"}, host.actionTitles());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.sessionState());
        assertEquals("Pause", mainButton());

        host.tap("Pause");
        assertStopped();
        host.tap("Play");
        AppHost.advance(1);
        // After a pause, playing again must put the service back in the foreground, not only
        // update the notification.
        assertFalse(shadowOf(host.service.get()).isForegroundStopped());
    }

    @Test
    public void mainButtonPlaysAndPauses() throws Exception {
        host.launch();
        host.activity.findViewById(R.id.playBtn).performClick();
        // The click reaches the service as a started-service intent, so it is handled only when
        // runStartedServices runs.
        host.runStartedServices();
        assertEquals("Now Playing", host.info());
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        host.activity.findViewById(R.id.playBtn).performClick();
        host.runStartedServices();
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertStopped();
    }

    @Test
    public void quitStopsPlaybackAndService() throws Exception {
        host.launch();
        host.tap("Play");
        host.app.startService(new Intent(host.app, PlayerService.class).setAction(PlayerService.INTENT_QUIT));
        host.runStartedServices();
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertNull(host.notification());
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        // Android then destroys the service.
        host.service.destroy();
        // Destroying the service must unregister the connectivity receiver, and the later advance
        // checks that no pending work posts the notification again.
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        AppHost.advance(10);
        assertNull(host.notification());
    }

    @Test
    public void connectionErrorOffersPlay() throws Exception {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3_600_000, 0);
        // Schedules an error 500 ms into playback; after it, the middle action must offer Play
        // again and the service must leave the foreground.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        host.stream(failing);
        host.launch();
        host.tap("Play");
        AppHost.advance(1);
        assertEquals("Play", host.actionTitles()[1]);
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
    }

    /** Plays a stream that lasts 1 s, and lets it run out. */
    private void cutStream() throws Exception {
        host = new AppHost(1000);
        host.launch();
        host.tap("Play");
        AppHost.advance(1);
    }

    private void awaitMainButton(final String label) throws Exception {
        // Polls until the main button shows the label, since the reconnect works on another
        // thread.
        AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mainButton().equals(label);
            }
        });
    }

    @Test
    public void streamCutReconnectsUntilPlayingAgain() throws Exception {
        cutStream();
        assertEquals("Buffering...", mainButton());
        // Swaps in a healthy stream, with no preparation delay, for the reconnect to find.
        host.stream(new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        AppHost.advance(5);
        awaitMainButton("Pause");
        // A further retry would now fail and offer Play.
        host.failStream();
        AppHost.advance(30);
        // Still Pause: no retry ran against the failed stream once playback had resumed.
        assertEquals("Pause", host.actionTitles()[1]);
        // The reconnect thread ends with its retries.
        AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scans all live threads; the await succeeds only once no ReconnectThread is left.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread instanceof ReconnectThread) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void streamCutGivesUpAfterFiveRetries() throws Exception {
        cutStream();
        host.failStream();
        AppHost.advance(25);
        // After 25 of failing reconnects the button still shows Buffering..., and only after 5
        // more does it return to Play.
        assertEquals("Buffering...", mainButton());
        AppHost.advance(5);
        awaitMainButton("Play");
        assertStopped();
    }

    @Test
    public void taskRemovedTearsDown() throws Exception {
        host.launch();
        host.tap("Play");
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Called directly on the service, as the system does when the task is removed.
        host.service.get().onTaskRemoved(new Intent());
        assertFalse(config.isPlaying);
        assertNull(host.notification());
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        // Removing the task also kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The singleton is replaced by the teardown, so getInstance now returns a different
        // object.
        assertTrue(config != ConfigSingleton.getInstance());
        AppHost.advance(10);
        assertNull(host.notification());
    }
}
