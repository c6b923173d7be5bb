/*
 * Shows one album's tracks as a list and, for a tapped track, looked-up details in dialog 2, with
 * a year field where the genre row is hidden. onCreate registers a local receiver, then asks the
 * playlist manager service to load the saved playlist. A not-loaded reply starts an expand from
 * the track resource arrays, and a loaded or expanded reply fills the list. A tap shows dialog 3
 * and starts a track lookup whose listener hands its result to applyTrackInfo.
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
 * Lists the album's tracks through Audio472455_PlaylistManager: it loads the saved playlist, or
 * expands the album and saves it when none is saved. A tapped track's info is looked up and shown
 * in dialog 2; dialog 3 shows while the lookup runs.
 */
public class Audio472455 extends ListActivity {

    /**
     * Given to both the load request and the expand's save, so a playlist saved after expanding is
     * found by the next load.
     */
    private static final String PLAYLIST_FILENAME = "Audio472455.playlist";
    /**
     * Joined to each extra name of the expand request except the filename, whose key is the
     * manager's EXTRA_FILENAME constant.
     */
    private static final String EXTRA_PREFIX = "com.sampledev.iualbumoffline.PlaylistManager.extra.";

    /**
     * The message of a lookup error that keeps it (codes -1 and -3); the toast is shown for it.
     */
    String trackInfoError;
    /**
     * Texts for dialog 2, set by the album callback or the no-data runnable and copied into the
     * views by updateTrackViews.
     */
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogYear;
    String dialogComment;
    String dialogFileName;
    boolean showingTrackInfo;

    /**
     * Null until a loaded or expanded reply arrives; rows exist only after that, so a tap always
     * finds it set.
     */
    private Playlist playlist;
    /**
     * The views of dialog 2, while it exists.
     */
    private View trackView;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ((Audio472455_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audio472455_PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.album_id), getString(R.string.album_title)));
                Intent expandIntent = new Intent(Audio472455_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                        Audio472455.this, Audio472455_PlaylistManager.class);
                expandIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.album_track_files);
                expandIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.album_track_titles);
                expandIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.album_track_descriptions);
                expandIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.album_track_types);
                expandIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                expandIntent.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                startService(expandIntent);
                // Returning keeps the not-loaded reply away from the list code below.
                return;
            }
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED
            playlist = Audio472455_PlaylistManager.getCurrentPlaylist();
            // Built in track order, so a tapped position indexes playlist.tracks directly.
            List<String> titles = new ArrayList<String>();
            for (AudioItem item : playlist.tracks) {
                titles.add(item.title);
            }
            setListAdapter(new ArrayAdapter<String>(Audio472455.this, android.R.layout.simple_list_item_1, titles));
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audio472455_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio472455_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(Audio472455_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        // Intents that carry no category still pass this filter; only the intent's own categories
        // are checked against it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // Sent only after registration, so the manager's reply has a listener.
        startService(Audio472455_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        AudioItem item = playlist.tracks.get(position);
        // A message kept from an earlier track's lookup must not turn this one into the toast.
        resetLookupState(this);
        // Dialog 3 is removed by whichever outcome arrives: album callback, no-data runnable or
        // error runnable.
        showDialog(3);
        // trackInfoError is read only when onTrackInfo arrives, so a -1 or -3 onError must come
        // first for the toast to be chosen.
        MusicLookup.lookupTrack(this, item.title, new Audio472455_TrackLookupListener(this, item));
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 2) {
            trackView = getLayoutInflater().inflate(R.layout.track_info, null);
            // Hides the genre row; dialogYear fills the year field instead.
            trackView.findViewById(R.id.track_genre_row).setVisibility(View.GONE);
            updateTrackViews(this);
            // The OK button has a null listener, so it only closes the dialog.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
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
    static void applyTrackInfo(final Audio472455 activity, final AudioItem item, final TrackInfo trackInfo) {
        if (trackInfo != null) {
            // The album callback already runs on the main thread, so it is not wrapped in
            // runOnUiThread.
            MusicLookup.lookupAlbum(activity, trackInfo, new Audio472455_AlbumLookupCallback(activity, item));
        } else if (activity.trackInfoError != null) {
            activity.runOnUiThread(new Audio472455_TrackInfoErrorRunnable(activity));
        } else {
            // With no info and no kept error, dialog 2 still shows the item's title and file name,
            // with the other fields empty.
            activity.runOnUiThread(new Audio472455_ShowTrackInfoRunnable(activity, item));
        }
    }

    /**
     * Drops an earlier track's dialog 2, so that it is built again.
     */
    static void clearTrackInfo(final Audio472455 activity) {
        // After removeDialog(2), showDialog(2) calls onCreateDialog again, and the null trackView
        // makes updateTrackViews a no-op until that rebuild copies the fields.
        activity.removeDialog(2);
        activity.trackView = null;
    }

    static void updateTrackViews(final Audio472455 activity) {
        if (activity.trackView == null) {
            return;
        }
        ((EditText) activity.trackView.findViewById(R.id.track_title)).setText(activity.dialogTitle);
        ((EditText) activity.trackView.findViewById(R.id.track_artist)).setText(activity.dialogArtist);
        ((EditText) activity.trackView.findViewById(R.id.track_album)).setText(activity.dialogAlbum);
        ((EditText) activity.trackView.findViewById(R.id.track_year)).setText(activity.dialogYear);
        ((EditText) activity.trackView.findViewById(R.id.track_comment)).setText(activity.dialogComment);
        ((EditText) activity.trackView.findViewById(R.id.track_file)).setText(activity.dialogFileName);
    }

    /**
     * Clears the kept error message.
     */
    static void resetLookupState(final Audio472455 activity) {
        activity.trackInfoError = null;
    }
}
