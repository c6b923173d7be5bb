/*
 * Shows one album's tracks as a list and, for a tapped track, looked-up details in dialog 2.
 * onCreate registers a local receiver and then asks the playlist manager service to load a saved
 * playlist. A not-loaded reply starts an expand from the track resource arrays, while a loaded or
 * expanded reply fills the list. A tap starts a track lookup whose listener feeds applyTrackInfo,
 * and each outcome removes dialog 3.
 */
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
 * Lists the album's tracks through Audio471013_PlaylistManager: it loads the saved playlist, or
 * expands the album and saves it when none is saved. A tapped track's info is looked up and shown
 * in dialog 2; dialog 3 shows while the lookup runs.
 */
public class Audio471013 extends ListActivity {
    /**
     * Named in both the load request and the save after expanding, so an expanded playlist is
     * saved to the file that later loads read.
     */
    private static final String PLAYLIST_FILE = "Audio471013.playlist";

    /** The message of a lookup error that keeps it (codes -1 and -3); the toast is shown for it. */
    String lookupMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFileName;
    boolean infoReady;

    /**
     * Null until the first loaded or expanded reply; the adapter is set only then, so taps never
     * see it null.
     */
    private Playlist playlist;
    /** The views of dialog 2, while it exists. */
    private View trackView;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.draderen.iualbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                Audio471013_PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.album_id), getString(R.string.album_title)));
                Intent expandIntent = new Intent("com.draderen.iualbumoffline.Audio471013.PlaylistManager.action.EXPAND", null, Audio471013.this, Audio471013_PlaylistManager.class);
                // These extras carry resource ids of string arrays, not the arrays themselves.
                expandIntent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.FILES_RES_ID", R.array.album_track_files);
                expandIntent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.album_track_titles);
                expandIntent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.album_track_descriptions);
                expandIntent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.album_track_types);
                expandIntent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                expandIntent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
                startService(expandIntent);
                // Returning keeps the not-loaded reply out of the list code below.
                return;
            }
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED
            playlist = Audio471013_PlaylistManager.getCurrentPlaylist();
            // Titles keep track order, so a list position is also the index into playlist.tracks
            // in onListItemClick.
            List<String> titles = new ArrayList<String>();
            for (AudioItem item : playlist.tracks) {
                titles.add(item.title);
            }
            setListAdapter(new ArrayAdapter<String>(Audio471013.this, android.R.layout.simple_list_item_1, titles));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.draderen.iualbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.draderen.iualbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.draderen.iualbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // Broadcasts with no category still match, since only the intent's own categories must
        // appear in the filter.
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);
        // Sent after the receiver is registered, so its reply cannot be broadcast before anyone
        // listens.
        startService(Audio471013_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        AudioItem item = this.playlist.tracks.get(position);
        // A message kept from an earlier track's lookup must not turn this one into the toast.
        resetLookupState(this);
        // Dialog 3 stays up until the album callback, the no-data runnable or the error runnable
        // removes it.
        showDialog(3);
        // applyTrackInfo checks lookupMessage only when onTrackInfo arrives, so the toast is
        // chosen only if the listener's onError came first.
        MusicLookup.lookupTrack(this, item.title, new Audio471013_TrackLookupListener(this, item));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            this.trackView = getLayoutInflater().inflate(R.layout.track_info, null);
            this.trackView.findViewById(R.id.track_year_row).setVisibility(View.GONE);
            updateTrackViews(this);
            // A null listener means OK just closes the dialog.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(this.trackView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /** A track info starts the album lookup; none runs the toast after a kept error, else dialog 2 from the item. */
    static void applyTrackInfo(Audio471013 audio, AudioItem item, TrackInfo trackInfo) {
        if (trackInfo != null) {
            // No runOnUiThread here, because AlbumInfoCallback results already arrive on the main
            // thread.
            MusicLookup.lookupAlbum(audio, trackInfo, new Audio471013_AlbumLookupCallback(audio, item));
        } else if (audio.lookupMessage != null) {
            audio.runOnUiThread(new Audio471013_TrackInfoErrorRunnable(audio));
        } else {
            // No info and no kept message: dialog 2 still shows, with the title and file name
            // taken from the item.
            audio.runOnUiThread(new Audio471013_ShowTrackInfoRunnable(audio, item));
        }
    }

    /** Drops an earlier track's dialog 2, so that it is built again. */
    static void clearTrackInfo(Audio471013 audio) {
        // removeDialog(2) makes the next showDialog(2) rebuild it through onCreateDialog; with
        // trackView null, the callbacks' updateTrackViews call writes nothing, and the info fields
        // reach the views when onCreateDialog runs.
        audio.removeDialog(2);
        audio.trackView = null;
    }

    static void updateTrackViews(Audio471013 audio) {
        // With no dialog 2 views yet, onCreateDialog copies the fields once it inflates them.
        if (audio.trackView == null) {
            return;
        }
        ((EditText) audio.trackView.findViewById(R.id.track_title)).setText(audio.infoTitle);
        ((EditText) audio.trackView.findViewById(R.id.track_artist)).setText(audio.infoArtist);
        ((EditText) audio.trackView.findViewById(R.id.track_album)).setText(audio.infoAlbum);
        ((EditText) audio.trackView.findViewById(R.id.track_genre)).setText(audio.infoGenre);
        ((EditText) audio.trackView.findViewById(R.id.track_comment)).setText(audio.infoComment);
        ((EditText) audio.trackView.findViewById(R.id.track_file)).setText(audio.infoFileName);
    }

    /** Clears the kept error message. */
    static void resetLookupState(Audio471013 audio) {
        audio.lookupMessage = null;
    }
}
