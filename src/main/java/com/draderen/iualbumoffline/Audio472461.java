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

/*
Lists the album's tracks through Audio472461_PlaylistManager: it loads the saved playlist, or
expands the album and saves it when none is saved. A tapped track's info is looked up and shown
in dialog 2; dialog 3 shows while the lookup runs.
*/
public class Audio472461 extends ListActivity
{
    // file the playlist is saved to after expanding, and loaded from.
    private static final String PLAYLIST_FILENAME = "Audio472461.playlist";
    private static final String EXTRA_PREFIX = "com.example.iualbumoffline.PlaylistManager.extra.";

    // message of a lookup error that keeps it (codes -1 and -3); the toast is shown for it.
    String lookupError;
    // values of dialog 2's fields.
    String editTitle;
    String editArtist;
    String editAlbum;
    String editYear;
    String editGenre;
    String editFileName;
    boolean editing;

    private Playlist playlist;
    // views of dialog 2, while it exists.
    private View editView;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Audio472461_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
            {
                Audio472461_PlaylistManager.setCurrentPlaylist(
                    new Playlist(getString(R.string.album_id), getString(R.string.album_title)));
                Intent expandIntent = new Intent(Audio472461_PlaylistManager.ACTION_EXPAND, null,
                    Audio472461.this, Audio472461_PlaylistManager.class);
                expandIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.album_track_files);
                expandIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.album_track_titles);
                expandIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.album_track_descriptions);
                expandIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.album_track_types);
                expandIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                expandIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                startService(expandIntent);
                return;
            }
            // ACTION_PLAYLIST_LOADED or ACTION_PLAYLIST_EXPANDED.
            playlist = Audio472461_PlaylistManager.getCurrentPlaylist();
            List<String> titles = new ArrayList<String>();
            for (AudioItem item : playlist.tracks)
                titles.add(item.title);
            setListAdapter(new ArrayAdapter<String>(Audio472461.this,
                android.R.layout.simple_list_item_1, titles));
        } // onReceive().
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audio472461_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audio472461_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audio472461_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(Audio472461_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    } // onCreate().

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
        // a message kept from an earlier track's lookup must not turn this one into the toast.
        resetLookupState(this);
        showDialog(3);
        MusicLookup.lookupTrack(this, item.title, new TrackLookupListener(this, item));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            editView = getLayoutInflater().inflate(R.layout.track_info, null);
            editView.findViewById(R.id.track_comment_row).setVisibility(View.GONE);
            applyEditFields(this);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setView(editView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        else if (id == 3)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            return progressDialog;
        }
        return super.onCreateDialog(id);
    } // onCreateDialog().

    // A track info starts the album lookup; none runs the toast after a kept error, else
    // dialog 2 from the item alone.
    static void handleTrackInfo(Audio472461 audio, AudioItem item, TrackInfo trackInfo)
    {
        if (trackInfo != null)
            MusicLookup.lookupAlbum(audio, trackInfo, new AlbumLookupCallback(audio, item));
        else if (audio.lookupError != null)
            audio.runOnUiThread(new TrackInfoErrorRunnable(audio));
        else
            audio.runOnUiThread(new ShowAlbumDialogRunnable(audio, item));
    }

    // Drops an earlier track's dialog 2, so that it is built again.
    static void clearTrackInfo(Audio472461 audio)
    {
        audio.removeDialog(2);
        audio.editView = null;
    }

    static void applyEditFields(Audio472461 audio)
    {
        if (audio.editView == null)
            return;
        ((EditText) audio.editView.findViewById(R.id.track_title)).setText(audio.editTitle);
        ((EditText) audio.editView.findViewById(R.id.track_artist)).setText(audio.editArtist);
        ((EditText) audio.editView.findViewById(R.id.track_album)).setText(audio.editAlbum);
        ((EditText) audio.editView.findViewById(R.id.track_year)).setText(audio.editYear);
        ((EditText) audio.editView.findViewById(R.id.track_genre)).setText(audio.editGenre);
        ((EditText) audio.editView.findViewById(R.id.track_file)).setText(audio.editFileName);
    }

    // Clears the kept error message.
    static void resetLookupState(Audio472461 audio)
    {
        audio.lookupError = null;
    }
} // class Audio472461.
