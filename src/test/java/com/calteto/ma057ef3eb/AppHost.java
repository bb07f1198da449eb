package com.calteto.ma057ef3eb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

/**
 * Does Android's part under Robolectric, which records started services and PendingIntents and
 * runs neither: it hands each started intent to PlayerService and fires notification actions.
 * Robolectric's MediaPlayer is told that the stream lasts streamMillis.
 */
class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<PlayerService> service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    AppHost(int streamMillis) {
        stream(new ShadowMediaPlayer.MediaInfo(streamMillis, 0));
    }

    /** What the stream does from its next preparation on. */
    void stream(ShadowMediaPlayer.MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)), info);
    }

    /** From now on the stream can't be reached. */
    void failStream() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.getString(R.string.stream_url)),
                new IOException("unreachable"));
    }

    /** Starts MainActivity as Android does, from the launcher or from a notification action. */
    MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.setup().get();
        runStartedServices();
        return activity;
    }

    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void fire(PendingIntent pendingIntent) {
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        if (shadowOf(pendingIntent).isActivity()) {
            launch(intent);
        } else {
            app.startService(intent);
            runStartedServices();
        }
    }

    /** Fires the media notification's action with this title. */
    void tap(String title) {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                fire(action.actionIntent);
                return;
            }
        }
        throw new AssertionError("no action " + title + " in " + Arrays.toString(actionTitles()));
    }

    int sessionState() throws Exception {
        Field session = PlayerService.class.getDeclaredField("mSession");
        session.setAccessible(true);
        PlaybackStateCompat state = ((MediaSessionCompat) session.get(service.get())).getController().getPlaybackState();
        return state == null ? -1 : state.getState();
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1337);
    }

    String[] actionTitles() {
        Notification.Action[] actions = notification().actions;
        String[] titles = new String[actions.length];
        for (int i = 0; i < actions.length; i++) {
            titles[i] = actions[i].title.toString();
        }
        return titles;
    }

    String info() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
    }

    String text(String extra) {
        return String.valueOf(notification().extras.getCharSequence(extra));
    }

    /**
     * Moves the clock on a second at a time, so that each due poll or retry runs, and lets every
     * Looper run what is due after each step.
     */
    static void advance(long seconds) throws InterruptedException {
        settle();
        for (long step = 0; step < seconds; step++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            settle();
        }
    }

    private static void settle() throws InterruptedException {
        Thread.sleep(50);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Ends the threads that the app leaves looping: on Android its process ends them. */
    static void quitThreads() throws InterruptedException {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                looper.quit();
                looper.getThread().join(1000);
            }
        }
        ConfigSingleton.resetInstance();
    }

    /** Waits, for work on other threads, until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int tries = 0; tries < 200; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The station stand-in, on air for onAirSeconds already. */
    static StationServer station(long secondsPerTrack, long onAirSeconds, String... playlist) throws Exception {
        return new StationServer(StationServer.PORT, Arrays.asList(playlist), secondsPerTrack,
                System.currentTimeMillis() - onAirSeconds * 1000);
    }
}
