package com.draderen.iualbumoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the album's tracks through Audio472452_PlaylistManager: it loads the saved playlist, or
 * expands the album and saves it when none is saved. A tapped track's info is looked up and shown
 * in dialog 2; dialog 3 shows while the lookup runs.
 */
public class Audio472452 extends ListActivity
{
	// The file the playlist is saved to after expanding, and loaded from.
	private static final String PLAYLIST_FILE = "Audio472452.playlist";

	/**
	 * The message of a lookup error that keeps it (codes -1 and -3); the toast is shown for it.
	 */
	String lookupMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoFileName;
	boolean infoReady;

	private Playlist playlist;
	// The views of dialog 2, while it exists.
	private View trackView;

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ((Audio472452_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
			{
				Audio472452_PlaylistManager.setCurrentPlaylist(
						new Playlist(getString(R.string.album_id), getString(R.string.album_title)));
				Intent expandIntent = new Intent(Audio472452_PlaylistManager.getActionPrefix() + "action.EXPAND",
						null, Audio472452.this, Audio472452_PlaylistManager.class);
				expandIntent.putExtra(Audio472452_PlaylistManager.FILES_RES_ID, R.array.album_track_files);
				expandIntent.putExtra(Audio472452_PlaylistManager.TITLES_RES_ID, R.array.album_track_titles);
				expandIntent.putExtra(Audio472452_PlaylistManager.DESCRIPTIONS_RES_ID, R.array.album_track_descriptions);
				expandIntent.putExtra(Audio472452_PlaylistManager.TRACK_TYPES_RES_ID, R.array.album_track_types);
				expandIntent.putExtra(Audio472452_PlaylistManager.SAVE_AFTER_EXPANDING, true);
				expandIntent.putExtra(Audio472452_PlaylistManager.FILENAME, PLAYLIST_FILE);
				startService(expandIntent);
				return;
			}
			// PLAYLIST_LOADED_ACTION or PLAYLIST_EXPANDED_ACTION
			playlist = Audio472452_PlaylistManager.getCurrentPlaylist();
			List<String> titles = new ArrayList<String>();
			for (AudioItem item : playlist.tracks)
			{
				titles.add(item.title);
			}
			setListAdapter(new ArrayAdapter<String>(Audio472452.this, android.R.layout.simple_list_item_1, titles));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Audio472452_PlaylistManager.PLAYLIST_LOADED_ACTION);
		filter.addAction(Audio472452_PlaylistManager.PLAYLIST_EXPANDED_ACTION);
		filter.addAction(Audio472452_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		startService(Audio472452_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		AudioItem item = playlist.tracks.get(position);
		// A message kept from an earlier track's lookup must not turn this one into the toast.
		resetLookupState(this);
		showDialog(3);
		MusicLookup.lookupTrack(this, item.title, new Audio472452_TrackLookupListener(this, item));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 2)
		{
			trackView = getLayoutInflater().inflate(R.layout.track_info, null);
			trackView.findViewById(R.id.track_year_row).setVisibility(View.GONE);
			updateTrackViews(this);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		if (id == 3)
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * A track info starts the album lookup; none runs the toast after a kept error, else dialog 2
	 * from the item alone.
	 */
	static void applyTrackInfo(Audio472452 audio, AudioItem item, TrackInfo trackInfo)
	{
		if (trackInfo != null)
		{
			MusicLookup.lookupAlbum(audio, trackInfo, new Audio472452_AlbumLookupCallback(audio, item));
		}
		else if (audio.lookupMessage != null)
		{
			audio.runOnUiThread(new Audio472452_TrackInfoErrorRunnable(audio));
		}
		else
		{
			audio.runOnUiThread(new Audio472452_ShowTrackInfoRunnable(audio, item));
		}
	}

	// Drops an earlier track's dialog 2, so that it is built again.
	static void clearTrackInfo(Audio472452 audio)
	{
		audio.removeDialog(2);
		audio.trackView = null;
	}

	static void updateTrackViews(Audio472452 audio)
	{
		if (audio.trackView == null)
		{
			return;
		}
		((EditText) audio.trackView.findViewById(R.id.track_title)).setText(audio.infoTitle);
		((EditText) audio.trackView.findViewById(R.id.track_artist)).setText(audio.infoArtist);
		((EditText) audio.trackView.findViewById(R.id.track_album)).setText(audio.infoAlbum);
		((EditText) audio.trackView.findViewById(R.id.track_genre)).setText(audio.infoGenre);
		((EditText) audio.trackView.findViewById(R.id.track_comment)).setText(audio.infoComment);
		((EditText) audio.trackView.findViewById(R.id.track_file)).setText(audio.infoFileName);
	}

	// Clears the kept error message.
	static void resetLookupState(Audio472452 audio)
	{
		audio.lookupMessage = null;
	}
}
