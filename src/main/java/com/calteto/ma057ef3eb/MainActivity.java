/*
 * Builds the main screen and keeps its play button in step with PlayerService through local
 * broadcasts. It swaps the sleep timer or song history fragment into the container when a button
 * is pressed, or when the launching intent carries the matching action. The settings are loaded
 * into the shared ConfigSingleton before any intent goes to the service. The button's label comes
 * from the broadcasts, and its next command comes from the playing flag those broadcasts set.
 */
package com.calteto.ma057ef3eb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The launcher. It starts PlayerService, sends it Play and Pause, and shows the sleep timer and
 * song history screens, which the notification's Alarm and Song History actions open too.
 */
public class MainActivity extends AppCompatActivity {

    Button playBtn;
    /** Playing or buffering: the button then sends Pause. */
    boolean playing;

    /**
     * Any action other than stop counts as playing. BROADCAST_AUDIO_BUFFERING, for example, sets
     * playing to true and shows Buffering..., so the next press sends Pause.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            playing = !PlayerService.BROADCAST_AUDIO_STOP.equals(action);
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(action)) {
                playBtn.setText("Pause");
            } else {
                playBtn.setText(playing ? "Buffering..." : "Play");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before the start intent, so the stream and API addresses are loaded before anything
        // uses them.
        ConfigSingleton.getInstance().setParentContext(getApplicationContext());
        // While the stream plays the service runs already, and a new start would reset its
        // notification to Play.
        if (!ConfigSingleton.getInstance().isPlaying) {
            sendToPlayer(PlayerService.INTENT_START);
        }

        playBtn = findViewById(R.id.playBtn);
        // The first label comes from the shared flag, because broadcasts sent before this receiver
        // registered never reach it.
        playing = ConfigSingleton.getInstance().isPlaying;
        playBtn.setText(playing ? "Pause" : "Play");
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads playing at click time, so the command follows the latest broadcast.
                sendToPlayer(playing ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.alarmBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new SleepFragment());
            }
        });
        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new SongHistoryContentFragment());
            }
        });

        // Registered with the local manager, so only broadcasts sent within this process arrive.
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);

        // Notification actions launch this activity with INTENT_ALARM or INTENT_HISTORY as the
        // action; any other action opens no fragment.
        if (PlayerService.INTENT_ALARM.equals(getIntent().getAction())) {
            showScreen(new SleepFragment());
        } else if (PlayerService.INTENT_HISTORY.equals(getIntent().getAction())) {
            showScreen(new SongHistoryContentFragment());
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver never touches a destroyed
        // activity's button.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    private void sendToPlayer(String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        startService(intent);
    }

    private void showScreen(Fragment screen) {
        // replace drops whichever screen was shown, and nothing is added to the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commit();
    }
}
