/*
 * Runs radio playback as a started service that owns an ongoing media-style notification and a
 * media session, and reports playback state to the rest of the app through local broadcasts. An
 * INTENT_START command puts the service in the foreground. It also starts a Looper thread that
 * polls "NowPlaying" every 5 s to refresh title, artist and artwork, and installs player listeners
 * on the shared ConfigSingleton. INTENT_PLAY, INTENT_PAUSE and INTENT_QUIT then drive that
 * singleton, and the listeners swap the notification between its Play and Pause layouts and move
 * the service in and out of the foreground. Every notification variant mutates the one builder
 * made in onCreate, so onCreate must run before any command. Artwork is downloaded over HTTP and
 * kept in a cache keyed by URL.
 */
package com.calteto.ma057ef3eb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    /**
     * Action on the content intent that opens MainActivity when the notification body is tapped.
     */
    public static final String ACTION_MAIN = "com.calteto.ma057ef3eb.player.action.main";
    /**
     * onStartCommand dispatches on START, PLAY, PAUSE and QUIT. ALARM and HISTORY are the actions
     * of the intents that the notification's side buttons send to MainActivity.
     */
    public static final String INTENT_PLAY = "com.calteto.ma057ef3eb.player.intent.play";
    public static final String INTENT_PAUSE = "com.calteto.ma057ef3eb.player.intent.pause";
    public static final String INTENT_QUIT = "com.calteto.ma057ef3eb.player.intent.quit";
    public static final String INTENT_ALARM = "com.calteto.ma057ef3eb.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.calteto.ma057ef3eb.player.intent.history";
    public static final String INTENT_START = "com.calteto.ma057ef3eb.player.intent.start";
    /**
     * These are sent with LocalBroadcastManager, so only receivers in this process see them.
     * UPDATE follows each successfully parsed now-playing poll.
     */
    public static final String BROADCAST_UPDATE = "com.calteto.ma057ef3eb.player.broadcast.update";
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.ma057ef3eb.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.ma057ef3eb.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING =
            "com.calteto.ma057ef3eb.player.broadcast.audio.buffering";
    /**
     * One id for the foreground notification and every notify call, so each update replaces the
     * same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;
    /**
     * Bitmaps keyed by source URL. The logo URL is requested on every idle poll, so a non-null hit
     * here skips repeating the download.
     */
    private MemoryCache cache = new MemoryCache();
    private ConfigSingleton configSingleton;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    private NotificationManager notificationManager;
    /**
     * Shared by all notification variants. Each get*Notification method clears the actions and
     * re-adds three, so the most recent call decides what the next build shows.
     */
    private NotificationCompat.Builder builder;
    private MediaSessionCompat mSession;
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;
    /**
     * The now-playing poller. It stays null until INTENT_START, and interrupting it ends its
     * Looper.
     */
    private Thread thread = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is refused.
        return null;
    }

    /**
     * Swiping the task away stops media, removes the notification, stops polling and then ends the
     * whole process.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        if (thread != null) {
            thread.interrupt();
        }

        // Any exception from unregistering is caught and printed, so the rest of the teardown
        // still runs.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // Kills this app's process, so nothing after this call runs.
        Process.killProcess(Process.myPid());
    }

    /**
     * Undoes onCreate once the service stops, as after Quit.
     */
    @Override
    public void onDestroy() {
        if (thread != null) {
            thread.interrupt();
        }
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(phoneStateReceiver);
        // The session is created once in onCreate and released here, so each service instance owns
        // exactly one.
        mSession.release();
        super.onDestroy();
    }

    /**
     * Builds everything the commands rely on: the receivers, the pending intents, the channel, the
     * media session and the shared builder.
     */
    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        // Registered once per service instance; onDestroy, or onTaskRemoved, undoes this.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        //Intents
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        // Every pending intent here uses request code 0. They stay distinct because each carries a
        // different action, and FLAG_UPDATE_CURRENT refreshes a matching one instead of creating
        // another.
        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        PendingIntent quitPendingIntent = PendingIntent.getService(this, 0, quitIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Intent alarmIntent = new Intent(this, MainActivity.class);
        alarmIntent.setAction(INTENT_ALARM);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.alarmIntent = PendingIntent.getActivity(this, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Intent musicHistoryIntent = new Intent(this, MainActivity.class);
        musicHistoryIntent.setAction(INTENT_HISTORY);
        musicHistoryIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, musicHistoryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification channels exist only from Android O on. The id string must match the one
        // given to the builder below, and IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "media_playback_channel";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Playback Notification", importance);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Passing this session's token to MediaStyle ties the notification to the session whose
        // playback state the command handler and listeners update.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Title and text stay empty until the first poll. Ongoing with no auto-cancel keeps the
        // notification from being swiped away. Compact view shows actions 0, 1 and 2, which
        // matches the three actions every variant adds: Alarm, Play or Pause, and History.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(quitPendingIntent)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Play layout: the middle action sends INTENT_PLAY back to this service. The actions are
     * cleared first because addAction appends, and without the clear every state change would grow
     * the list.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);
        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm",
                alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History",
                        historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Same actions as the Play layout, so a tap during buffering sends INTENT_PLAY again. Only the
     * bold "Buffering..." content info differs.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);
        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm",
                alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History",
                        historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Pause layout: the middle action sends INTENT_PAUSE, and the content info reads "Now
     * Playing".
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {
        Intent stopIntent = new Intent(this, PlayerService.class);
        stopIntent.setAction(INTENT_PAUSE);
        PendingIntent pauseIntent = PendingIntent.getService(this, 0, stopIntent, 0);
        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp,
                "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pauseIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History",
                        historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Changes only the title, text and large icon, so the actions stay as the last variant left
     * them.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String subTitle, Bitmap artwork) {
        return builder.setContentTitle(title)
                .setContentText(subTitle)
                .setLargeIcon(artwork);
    }

    /**
     * Called from the poller thread. It is synchronized on the service, like the variant getters,
     * so changing the title and switching layouts never interleave on the shared builder.
     */
    private synchronized void updateNowPlaying(String title, String subTitle, Bitmap artwork) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, subTitle, artwork).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and any intent without an action is ignored as
        // well. The four action checks are independent, and at most one can match.
        if (intent != null && intent.getAction() != null) {
            configSingleton.setParentContext(getBaseContext());
            if (intent.getAction().equals(INTENT_START)) {
                // Enters the foreground with the Play layout, then starts polling and binds the
                // player callbacks that later switch layouts.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                startUpdaterThread();
                bindAudioEvents();
            }

            // Announces buffering to the UI and the session before starting media, then shows the
            // buffering layout. The onPlay listener later replaces it with the Pause layout.
            if (intent.getAction().equals(INTENT_PLAY)) {
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
                LocalBroadcastManager localBroadcastManager =
                        LocalBroadcastManager.getInstance(getApplicationContext());
                Intent i = new Intent(BROADCAST_AUDIO_BUFFERING);
                localBroadcastManager.sendBroadcast(i);
                // Position and speed are passed as 0 because this service tracks neither.
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder
                        .setState(PlaybackState.STATE_BUFFERING, 0, 0)
                        .build()));
                configSingleton.startMedia();
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            // Only stops media. The notification and broadcast changes come from the onStop
            // listener installed in bindAudioEvents.
            if (intent.getAction().equals(INTENT_PAUSE)) {
                configSingleton.stopMedia();
            }

            // stopForeground(true) removes the notification, and stopSelf leads to onDestroy.
            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                stopForeground(true);
                stopSelf();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. That recreation
        // arrives with a null intent, which the guard above skips.
        return START_STICKY;
    }

    /**
     * Maps each player event from the singleton to a notification layout, a foreground change, a
     * local broadcast and a session state. The single PlaybackState.Builder is reused by every
     * callback.
     */
    private void bindAudioEvents() {
        final PlaybackState.Builder state = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // stopForeground(false) keeps the Play notification on screen while the service
                // leaves the foreground. The notify call runs first so the notification shows the
                // Play layout.
                stopForeground(false);
                LocalBroadcastManager localBroadcastManager =
                        LocalBroadcastManager.getInstance(getApplicationContext());
                Intent i = new Intent(BROADCAST_AUDIO_STOP);
                localBroadcastManager.sendBroadcast(i);
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(state
                        .setState(PlaybackState.STATE_STOPPED, 0, 0)
                        .build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                // Playing again after a pause or an error, the service returns to the foreground.
                startForeground(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager localBroadcastManager =
                        LocalBroadcastManager.getInstance(getApplicationContext());
                Intent i = new Intent(BROADCAST_AUDIO_PLAY);
                localBroadcastManager.sendBroadcast(i);
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(state
                        .setState(PlaybackState.STATE_PLAYING, 0, 0)
                        .build()));
            }
        });

        // On a connection error only the layout and the foreground status change. No broadcast is
        // sent and the session state is left unchanged.
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });

        // On a cut the UI is told that the stream is buffering, and a new ReconnectThread is
        // started to retry.
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager localBroadcastManager =
                        LocalBroadcastManager.getInstance(getApplicationContext());
                Intent i = new Intent(BROADCAST_AUDIO_BUFFERING);
                localBroadcastManager.sendBroadcast(i);
                new ReconnectThread(configSingleton).start();
            }
        });
    }

    /**
     * Runs the poll on its own Looper thread so that the network and bitmap work stays off the
     * main thread. Handler() binds to this thread's Looper because Looper.prepare runs first.
     */
    private void startUpdaterThread() {
        thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once the thread is interrupted, a poll still queued ends its Looper
                        // instead of posting the notification again.
                        if (thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }
                        if (configSingleton.isPlaying) {
                            JSONObject jsonObject = APIManager.getDataFromServer("NowPlaying");
                            if (jsonObject != null) {
                                try {
                                    // Splits the title on " - ". "Band - Song" gives artist "Band"
                                    // and title "Song". "A - B - C" gives artist "A", title "B",
                                    // and "C" is dropped. "A - " splits to ["A"], because trailing
                                    // empty parts are removed, so the title is "A" and the artist
                                    // is empty.
                                    JSONObject metaData = jsonObject.getJSONObject("current_track");
                                    String title = "";
                                    String artist = "";
                                    if (!metaData.getString("title").contains(" - ")) {
                                        title = metaData.getString("title");
                                    } else {
                                        String[] songArtist =
                                                metaData.getString("title").split(" - ");
                                        if (songArtist.length != 0) {
                                            if (songArtist.length == 1) {
                                                title = songArtist[0];
                                            } else {
                                                title = songArtist[1];
                                                artist = songArtist[0];
                                            }
                                        }
                                    }
                                    // Track artwork is used only when live and when an artwork
                                    // setting is present and not "none". Otherwise the station
                                    // logo is shown.
                                    if (configSingleton.getLive() &&
                                            configSingleton.getArtwork() != null &&
                                            !configSingleton.getArtwork().equals("none")) {
                                        updateNowPlaying(title, artist, getBitmapFromURL(metaData.getString("artwork_url_large")));
                                    } else {
                                        updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }
                                    LocalBroadcastManager localBroadcastManager =
                                            LocalBroadcastManager.getInstance(getApplicationContext());
                                    Intent i = new Intent(BROADCAST_UPDATE);
                                    localBroadcastManager.sendBroadcast(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // While not playing, each poll blanks the title and text and shows the
                            // logo.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }
                        // Reschedules every 5000 ms, and the first run is also 5 s after start.
                        // Interrupting the thread stops further polls and ends its Looper, here
                        // when it lands during a poll.
                        if (!thread.isInterrupted()) {
                            handler.postDelayed(this, 5000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * A cache hit returns at once. Otherwise the URL is downloaded, decoded and cached under the
     * same string. Any IOException, including a malformed URL, is printed and yields null.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            Bitmap bitmap = cache.get(src);
            if (bitmap != null) {
                return bitmap;
            } else {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                cache.put(src, bitmap);
                return bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
