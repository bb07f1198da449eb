package com.calteto.ma057ef3eb;

import android.app.Notification;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

/**
 * The README's start, not a test: the station stand-in plays stubs/station/playlist.txt, and
 * MainActivity is launched as Android launches it. It prints what the main screen and the media
 * notification show, then presses Play and prints them again after the first now-playing poll.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final AppHost host = new AppHost(3_600_000);

    private void show(String when) {
        System.out.println("== " + when);
        System.out.println("Main screen: [" + ((TextView) host.activity.findViewById(R.id.playBtn)).getText()
                + "] [Sleep Timer] [Song History]");
        System.out.println("Notification: " + host.info() + " | title \"" + host.text(Notification.EXTRA_TITLE)
                + "\" | text \"" + host.text(Notification.EXTRA_TEXT) + "\" | actions "
                + String.join(", ", host.actionTitles()));
    }

    @Test
    public void start() throws Exception {
        StationServer station = new StationServer(StationServer.PORT,
                Files.readAllLines(Paths.get("stubs/station/playlist.txt")), 30, System.currentTimeMillis());
        host.launch();
        show("Launched");
        host.activity.findViewById(R.id.playBtn).performClick();
        host.runStartedServices();
        AppHost.advance(5);
        Thread.sleep(500);
        AppHost.advance(0);
        show("Play pressed, 5 s later");
        station.stop();
        AppHost.quitThreads();
    }
}
