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
 * Lists the album's tracks through Audio472457_PlaylistManager: it loads the saved playlist, or
 * expands the album and saves it when none is saved. A tapped track's info is looked up and shown
 * in dialog 2; dialog 3 shows while the lookup runs.
 */
public class Audio472457 extends ListActivity {

	private static final String PLAYLIST_FILE_NAME = "Audio472457.playlist";

	/**
	 * The message of a lookup error that keeps it (codes -1 and -3); the toast is shown for it.
	 */
	String lookupErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean trackInfoLoaded;

	private Playlist playlist;
	// The views of dialog 2, while it exists.
	private View trackView;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audio472457_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				Audio472457_PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.album_id), getString(R.string.album_title)));
				Intent expandIntent = new Intent(Audio472457_PlaylistManager.ACTION_EXPAND, null,
						Audio472457.this, Audio472457_PlaylistManager.class);
				expandIntent.putExtra(Audio472457_PlaylistManager.EXTRA_FILES_RES_ID, R.array.album_track_files);
				expandIntent.putExtra(Audio472457_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.album_track_titles);
				expandIntent.putExtra(Audio472457_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.album_track_descriptions);
				expandIntent.putExtra(Audio472457_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.album_track_types);
				expandIntent.putExtra(Audio472457_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				expandIntent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME);
				startService(expandIntent);
			}
			else {
				// BROADCAST_PLAYLIST_LOADED or BROADCAST_PLAYLIST_EXPANDED
				playlist = Audio472457_PlaylistManager.getCurrentPlaylist();
				List<String> titles = new ArrayList<String>();
				for (AudioItem item : playlist.tracks) {
					titles.add(item.title);
				}
				setListAdapter(new ArrayAdapter<String>(Audio472457.this, android.R.layout.simple_list_item_1, titles));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Audio472457_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio472457_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audio472457_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		startService(Audio472457_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		AudioItem item = playlist.tracks.get(position);
		// A message kept from an earlier track's lookup must not turn this one into the toast.
		resetLookupState(this);
		showDialog(3);
		MusicLookup.lookupTrack(this, item.title, new MusicLookupResultListener(this, item));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			trackView = getLayoutInflater().inflate(R.layout.track_info, null);
			trackView.findViewById(R.id.track_year_row).setVisibility(View.GONE);
			updateTrackViews(this);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		else if (id == 3) {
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
	static void applyTrackInfo(Audio472457 owner, AudioItem item, TrackInfo trackInfo) {
		if (trackInfo != null) {
			MusicLookup.lookupAlbum(owner, trackInfo, new TrackInfoResultCallback(owner, item));
		}
		else if (owner.lookupErrorMessage != null) {
			owner.runOnUiThread(new TrackInfoToastRunnable(owner));
		}
		else {
			owner.runOnUiThread(new ShowTrackInfoRunnable(owner, item));
		}
	}

	// Drops an earlier track's dialog 2, so that it is built again.
	static void clearTrackInfo(Audio472457 owner) {
		owner.removeDialog(2);
		owner.trackView = null;
	}

	static void updateTrackViews(Audio472457 owner) {
		if (owner.trackView == null) {
			return;
		}
		((EditText) owner.trackView.findViewById(R.id.track_title)).setText(owner.infoTitle);
		((EditText) owner.trackView.findViewById(R.id.track_artist)).setText(owner.infoArtist);
		((EditText) owner.trackView.findViewById(R.id.track_album)).setText(owner.infoAlbum);
		((EditText) owner.trackView.findViewById(R.id.track_genre)).setText(owner.infoGenre);
		((EditText) owner.trackView.findViewById(R.id.track_comment)).setText(owner.infoComment);
		((EditText) owner.trackView.findViewById(R.id.track_file)).setText(owner.infoPath);
	}

	// Clears the kept error message.
	static void resetLookupState(Audio472457 owner) {
		owner.lookupErrorMessage = null;
	}
}
