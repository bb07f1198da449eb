/*
 * Turns a list of songs into list rows. Each row is either inflated from song_item or reused, then
 * filled with the song's title, artist and time, and its image is requested from the image loader
 * with the avatar drawable as the placeholder resource.
 */
package com.calteto.ma057ef3eb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<Song> objects;
	public ImageLoader imageLoader;

	SongHistoryListAdapter(Context context, ArrayList<Song> result) {
		ctx = context;
		objects = result;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader();
		imageLoader.clearCache();
	}

	// кол-во элементов
	@Override
	public int getCount() {
		return objects.size();
	}

	// элемент по позиции
	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	// id по позиции
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than identifying a song.
		return position;
	}

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// используем созданные, но не используемые view
		View view = convertView;
		// A recycled row arrives still holding the texts of the song it showed before.
		if (view == null) {
			view = lInflater.inflate(R.layout.song_item, parent, false);
		}

		if (position < getCount()) {
			// выбираем песню по позиции
			Song s = getSong(position);

			// A null song leaves the row unchanged, so a reused row keeps showing stale data.
			if (s != null) {
				((TextView) view.findViewById(R.id.songTitle)).setText(s.title);
				((TextView) view.findViewById(R.id.songArtist))
						.setText(s.artist);
				((TextView) view.findViewById(R.id.songTime)).setText(s.time);

				imageLoader.DisplayImage(s.imageUrl,
						view.findViewById(R.id.songImage),
						R.drawable.avatar);
			}
		}
		return view;
	}

	// песня по позиции
	Song getSong(int position) {
		return (Song) getItem(position);
	}

}
