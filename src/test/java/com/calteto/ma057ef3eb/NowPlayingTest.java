package com.calteto.ma057ef3eb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import station.StationServer;

/** Native graphics, so that the images' colours can be compared. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    /**
     * The stream lasts an hour, so it does not complete during a test.
     */
    private final AppHost host = new AppHost(3_600_000);
    private StationServer station;

    @After
    public void tearDown() throws Exception {
        if (station != null) {
            station.stop();
        }
        AppHost.quitThreads();
    }

    /**
     * Reads PlayerService's private cache by reflection, to check that an image was downloaded.
     */
    private Bitmap cached(String url) throws Exception {
        Field cache = PlayerService.class.getDeclaredField("cache");
        cache.setAccessible(true);
        return ((MemoryCache) cache.get(host.service.get())).get(url);
    }

    /**
     * The colour of the top-left pixel is enough to tell the artwork from the logo.
     */
    private int largeIconColour() {
        return host.notification().getLargeIcon().getBitmap().getPixel(0, 0);
    }

    private Callable<Boolean> notificationTitleIs(final String title) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the title and an icon must be present before the test compares them.
                return host.text(Notification.EXTRA_TITLE).equals(title) && host.notification().getLargeIcon() != null;
            }
        };
    }

    @Test
    public void pollShowsCurrentTrackAndArtwork() throws Exception {
        // One hour-long track starting now, so the current track stays Blue Hour for the whole
        // test.
        station = AppHost.station(3600, 0, "Night Owls - Blue Hour");
        final int[] updates = {0};
        host.launch();
        // Counts update broadcasts, so the test can show that at least one was sent.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter(PlayerService.BROADCAST_UPDATE));
        host.tap("Play");
        // Five one-second steps give the first poll time to run.
        AppHost.advance(5);
        AppHost.await(notificationTitleIs("Blue Hour"));
        assertEquals("Night Owls", host.text(Notification.EXTRA_TEXT));
        String artwork = APIManager.getDataFromServer("NowPlaying").getJSONObject("current_track")
                .getString("artwork_url_large");
        assertNotNull(cached(artwork));
        assertEquals(cached(artwork).getPixel(0, 0), largeIconColour());
        assertTrue(updates[0] > 0);
    }

    @Test
    public void stoppedShowsLogoWithoutTexts() throws Exception {
        station = AppHost.station(3600, 0, "Night Owls - Blue Hour");
        host.launch();
        // Without Play, the notification keeps empty texts and the logo.
        AppHost.advance(5);
        AppHost.await(notificationTitleIs(""));
        assertEquals("", host.text(Notification.EXTRA_TEXT));
        assertEquals(cached(host.app.getString(R.string.logo_image)).getPixel(0, 0), largeIconColour());
    }

    private ListView openHistory() throws Exception {
        host.launch();
        host.tap("Song History");
        return host.activity.findViewById(R.id.lvMain);
    }

    private void awaitRows(final ListView list, final int rows) throws Exception {
        AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == rows;
            }
        });
    }

    private Song song(ListView list, int row) {
        return (Song) list.getAdapter().getItem(row);
    }

    @Test
    public void historyListsPlayedTracksAfreshOnResume() throws Exception {
        // With 100-second tracks on air for 150 seconds, the first track has ended and the second
        // is playing, so the history has one row.
        station = AppHost.station(100, 150, "Night Owls - Blue Hour", "Aurora Lane - Northbound");
        ListView list = openHistory();
        awaitRows(list, 1);
        final View row = list.getAdapter().getView(0, null, list);
        assertEquals("Blue Hour", ((TextView) row.findViewById(R.id.songTitle)).getText().toString());
        assertEquals("Night Owls", ((TextView) row.findViewById(R.id.songArtist)).getText().toString());
        AppHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView image = row.findViewById(R.id.songImage);
                // Waits until the row's image is no longer the avatar stub, which means the
                // download has been set.
                return shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.avatar;
            }
        });

        station.stop();
        // On air for 250 seconds, the second track has ended too, so a resume should bring two
        // rows, newest first.
        station = AppHost.station(100, 250, "Night Owls - Blue Hour", "Aurora Lane - Northbound");
        host.controller.pause().resume();
        // The adapter's list changes only on the UI thread, so the list view always agrees with it.
        while (shadowOf(Looper.getMainLooper()).isIdle() && list.getAdapter().getCount() == 1) {
            Thread.sleep(10);
        }
        // The list view's count must match the adapter's at every point.
        assertEquals(list.getAdapter().getCount(), list.getCount());
        awaitRows(list, 2);
        assertEquals("Northbound", song(list, 0).title);
    }

    @Test
    public void historySplitsArtistAndTitle() throws Exception {
        // On air for 450 seconds with 100-second tracks, four tracks have finished, listed newest
        // first. With two separators, the first part becomes the artist and the second the title.
        // A line with no separator, or with a trailing one as in "Solo - ", becomes a title with
        // an empty artist.
        station = AppHost.station(100, 450, "Night Owls - Blue Hour", "Velvet Transit - Midnight Line - Live",
                "Aurora Lane", "Solo - ");
        ListView list = openHistory();
        awaitRows(list, 4);
        String[][] expected = {{"Solo", ""}, {"Aurora Lane", ""}, {"Midnight Line", "Velvet Transit"},
                {"Blue Hour", "Night Owls"}};
        for (int row = 0; row < expected.length; row++) {
            assertEquals(expected[row][0], song(list, row).title);
            assertEquals(expected[row][1], song(list, row).artist);
        }
    }

    @Test
    public void failedHistoryFetchKeepsTheList() throws Exception {
        // One track has been played; the station is then stopped, so the fetch on resume fails.
        station = AppHost.station(100, 150, "Night Owls - Blue Hour");
        ListView list = openHistory();
        awaitRows(list, 1);
        station.stop();
        station = null;
        host.controller.pause().resume();
        // Gives the failed fetch time to finish before checking that the row is still there.
        Thread.sleep(300);
        awaitRows(list, 1);
        assertEquals("Blue Hour", song(list, 0).title);
    }
}
