/*
 * Tests the sleep timer screen, opened from the notification's Alarm action while the stream
 * plays. Starting the timer shows a confirmation dialog and an hours:minutes:seconds countdown and
 * hides the minute picker; running out stops playback, pressing the button again cancels it, and a
 * reopened screen resumes the running countdown. Time passes on Robolectric's main looper clock,
 * and the service's started intents are delivered afterwards through AppHost.
 */
package com.calteto.ma057ef3eb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    private final AppHost host = new AppHost(3_600_000);

    @After
    public void tearDown() throws Exception {
        AppHost.quitThreads();
    }

    private View screen(int id) {
        return host.activity.findViewById(id);
    }

    private String countdown() {
        return ((TextView) screen(R.id.sleepTimerView)).getText().toString();
    }

    /** Plays, opens the timer from the notification's Alarm action and starts it. */
    private void playAndStartTimer(int minutes) {
        host.launch();
        host.tap("Play");
        host.tap("Alarm");
        ((NumberPicker) screen(R.id.minutePicker)).setValue(minutes);
        screen(R.id.sleepTimerBtn).performClick();
        // Runs the work that the click posted to the main thread, so the dialog and first
        // countdown text exist before the tests read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void elapse(int seconds) {
        // Advances the main looper clock, firing countdown ticks, then delivers any intents that
        // those ticks sent to the service, such as the one that stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.runStartedServices();
    }

    @Test
    public void timerStopsPlaybackWhenItRunsOut() {
        playAndStartTimer(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(
                android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // Floored: a few milliseconds pass before the first tick, as on a device.
        assertTrue(countdown(), countdown().matches("00:(00:59|01:00)"));
        assertEquals(View.INVISIBLE, screen(R.id.minutePicker).getVisibility());

        // At 59 of the 60 seconds playback still runs; two seconds later it has stopped and the
        // timer is cleared.
        elapse(59);
        assertEquals("Pause", host.actionTitles()[1]);
        elapse(2);
        assertEquals("Play", host.actionTitles()[1]);
        assertEquals(View.VISIBLE, screen(R.id.minutePicker).getVisibility());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
    }

    @Test
    public void reopenedScreenResumesCountdown() {
        playAndStartTimer(1);
        // With 20 of 60 seconds gone, the reopened screen must show 40 left, or 39 after flooring.
        elapse(20);
        TextView closed = (TextView) screen(R.id.sleepTimerView);
        // Leaving through history and coming back through the alarm button builds a new screen.
        screen(R.id.historyBtn).performClick();
        screen(R.id.alarmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(countdown(), countdown().matches("00:00:(39|40)"));
        assertEquals(View.INVISIBLE, screen(R.id.minutePicker).getVisibility());
        // The closed screen's countdown no longer runs.
        String shown = closed.getText().toString();
        elapse(5);
        assertEquals(shown, closed.getText().toString());
    }

    @Test
    public void stopCancelsTimerAndPlaybackGoesOn() {
        playAndStartTimer(1);
        // The same button stops a running timer.
        screen(R.id.sleepTimerBtn).performClick();
        assertEquals(View.VISIBLE, screen(R.id.minutePicker).getVisibility());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        elapse(61);
        assertEquals("Pause", host.actionTitles()[1]);
    }

    @Test
    public void zeroTimeReturnsPickersAtOnce() {
        // Zero minutes finishes at once, so the pickers return and the button reads Start again.
        playAndStartTimer(0);
        assertEquals(View.VISIBLE, screen(R.id.minutePicker).getVisibility());
        assertEquals("Start", ((TextView) screen(R.id.sleepTimerBtn)).getText().toString());
    }
}
