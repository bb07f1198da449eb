/*
 * Fetches the "History" endpoint, splits each track title into artist and song, and shows the
 * results through SongHistoryListAdapter, which is bound to the songs list. onAttach keeps the
 * Activity used to post back to the UI thread. onCreateView binds the adapter before onResume
 * starts a fetch, so the adapter already exists when the first refill arrives.
 */
package com.calteto.ma057ef3eb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recently played list. It is refetched on every resume on a background thread, and the list bound
 * to the adapter is refilled on the UI thread.
 */
public class SongHistoryContentFragment extends Fragment {

    View rootView;
    /**
     * The adapter is given this exact list instance, so the list is changed in place with clear
     * and addAll, and the field is never replaced.
     */
    ArrayList<Song> songs = new ArrayList<>();
    Activity activity;
    SongHistoryListAdapter songHistoryListAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            activity =(Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        getHistory();
        super.onResume();
    }

    private void initListView(){
        // The adapter is built on the fragment's own list, so a later refill plus
        // notifyDataSetChanged is enough to redraw the rows.
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);
        ListView listView = rootView.findViewById(R.id.lvMain);
        listView.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        Thread getHistory = new Thread() {
            @Override
            public void run() {
                // Each resume starts a new thread. If fetches overlap, the one whose UI post runs
                // last decides the list.
                JSONObject jsonObject = APIManager.getDataFromServer("History");
                ConfigSingleton configSingleton = ConfigSingleton.getInstance();
                if (jsonObject != null) {
                    try {
                        JSONArray tracks = jsonObject.getJSONArray("tracks");
                        // Results are collected in a local list off the UI thread, so the shared
                        // list stays untouched until the post below.
                        final ArrayList<Song> fetched = new ArrayList<>();
                        for (int i = 0; i < tracks.length(); ++i) {
                            String title = "";
                            String artist = "";
                            JSONObject metaData = tracks.getJSONObject(i);
                            // Uses the same split rule as the player's poller: "Band - Tune" gives
                            // title "Tune" and artist "Band"; a title without " - " is kept whole
                            // with an empty artist.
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

                            // Only live mode reads artwork_url, and the big image and time stay
                            // empty. If the key is missing, the JSONException drops the whole
                            // fetch.
                            if(configSingleton.getLive()){
                                fetched.add(new Song(title, artist, metaData.getString("artwork_url"), "", ""));
                            } else {
                                fetched.add(new Song(title, artist, "", "", ""));
                            }
                        }
                        // The adapter's list changes, and is notified, only on the UI thread. A
                        // parse error or a null response leaves the old list as it was.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared before refilling so that repeated resumes do not
                                // duplicate entries.
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        getHistory.start();
    }
}
