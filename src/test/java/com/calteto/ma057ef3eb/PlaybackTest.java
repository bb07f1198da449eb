package com.calteto.ma057ef3eb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final AppHost host = new AppHost(3_600_000);

    @After
    public void tearDown() {
        ConfigSingleton.resetInstance();
    }

    private Button mainButton() {
        return host.activity.findViewById(R.id.playBtn);
    }

    @Test
    public void launchShowsStoppedNotification() throws Exception {
        host.launch();
        assertNotNull(host.service);
        assertEquals("Stopped", host.info());
        assertArrayEquals(new String[] {"Alarm", "Play", "Song History"}, host.actionTitles());
        assertEquals(-1, host.sessionState());
        assertEquals("Play", mainButton().getText().toString());
    }

    @Test
    public void mainButtonPlaysAndPauses() throws Exception {
        host.launch();
        mainButton().performClick();
        host.runStartedServices();
        assertEquals("Now Playing", host.info());
        assertArrayEquals(new String[] {"Alarm", "Pause", "Song History"}, host.actionTitles());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.sessionState());
        assertEquals("Pause", mainButton().getText().toString());

        mainButton().performClick();
        host.runStartedServices();
        assertEquals("Stopped", host.info());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, host.sessionState());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
        assertEquals("Play", mainButton().getText().toString());
    }
}
