/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a new playlist from the last one plus four string-array resources,
 * and SAVE writes the last playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can
 * read it from any ContextWrapper without the service instance. Results leave through
 * LocalBroadcastManager intents carrying the file name, playlist id or status name. The static
 * lastPlaylist links the actions: LOAD and EXPAND set it, while EXPAND and SAVE read it, so EXPAND
 * or SAVE with no playlist set reports an error. CANCEL is acted on in onStartCommand on the main
 * thread, through volatile flags the worker checks.
 */
package com.draderen.iualbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {
    // The current status is persisted so that other components can query it.
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.sampledev.iualbumoffline.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
        // Falls back to UNKNOWN when the preference file or key is absent; a stored string that
        // matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        return sharedPreferences != null && sharedPreferences.contains("STATUS") ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playlistStatus;
    }

    /**
     * Appending "action.LOAD" to this prefix gives the LOAD action string checked in
     * onHandleIntent. Extra keys use a different prefix without the Audio472459 segment.
     */
    public static String getActionPrefix() {
        return "com.sampledev.iualbumoffline.Audio472459.PlaylistManager.";
    }

    static Playlist getLastPlaylist() {
        return Audio472459_PlaylistManager.lastPlaylist;
    }

    /**
     * Lets a caller supply the playlist that the next EXPAND or SAVE works on.
     */
    static void setLastPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true while
     * an expansion runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio472459_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio472459_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio472459_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Volatile because onStartCommand and onDestroy read or change these on the main thread while
     * onHandleIntent assigns and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Not cleared in this class, so once set it marks any LOAD or EXPAND still handled by this
     * instance as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance that set it; a later instance's EXPAND or SAVE
     * picks it up.
     */
    private static Playlist lastPlaylist;

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.sampledev.iualbumoffline.Audio472459.PlaylistManager.action.LOAD", null, context, Audio472459_PlaylistManager.class);
        intent.putExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The status name in every error broadcast tells receivers which step ended it, for example
     * ERROR_SAVING or CANCELLED_EXPANDING; file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.iualbumoffline.Audio472459.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null without touching the status if the loader was cancelled, which the caller
     * reports, and sets ERROR_LOADING if it failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a field so CANCEL or onDestroy can mark it CANCELLED from the main thread while
        // load runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Read before loading starts, so the age is measured from the start of the load,
                // not its end.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.loader.isCancelled() || this.loader.hasFailed()) return playlist;
                // With maxAgeMillis = 86,400,000 (one day), a file stamped 90,000,000 ms ago is
                // STALE. So is one stamped in the future, whose age is negative.
                long age = currentTimeMillis - this.loader.timestamp;
                // A positive maximum age rejects files that are too old or dated in the future.
                if (maxAgeMillis > 0) {
                    if (age < 0 || age > maxAgeMillis) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // Only a file that passed the age check, or had none, is read; FRESH is set and
                // AudioService notified before the caller broadcasts the result.
                playlist = this.loader.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because broadcastError, savePlaylist and both broadcast branches of
        // onHandleIntent send through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the saving loader, so it is left alone during SAVING and a
        // save in progress is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.sampledev.iualbumoffline.Audio472459.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(
                        "com.sampledev.iualbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty file name skips loading and falls through to ERROR_LOADING
                // below.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Any cancel signal wins over the load result: the service flag, the loader's
                    // own state, or an expander left cancelled by an earlier EXPAND in this
                    // instance.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.sampledev.iualbumoffline.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before broadcasting, so receivers calling getLastPlaylist see
                            // this playlist.
                            lastPlaylist = playlist;
                            localIntent.putExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.FILENAME", fileName);
                            localIntent.putExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(localIntent);
                            return;
                        }
                        // Reached when loadPlaylist returned null without a cancel; its status,
                        // for example NOT_FOUND, STALE or ERROR_LOADING, goes in the status extra.
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.sampledev.iualbumoffline.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        localIntent.putExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.STATUS", this.status.name());
                        localIntent.putExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(localIntent);
                        return;
                    }
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            } else {
                if ("com.sampledev.iualbumoffline.Audio472459.PlaylistManager.action.EXPAND".equals(action)) {
                    Playlist localPlaylist;
                    String id;
                    this.setStatus(PlaylistStatus.EXPANDING);
                    localPlaylist = lastPlaylist;
                    if (localPlaylist == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                        return;
                    }
                    id = localPlaylist.id;
                    // All four ids must name string arrays; the default 0 names none, so
                    // getStringArray would throw Resources.NotFoundException.
                    int res_files = intent.getIntExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int res_titles = intent.getIntExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int res_descrs = intent.getIntExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int res_types =  intent.getIntExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.FILENAME");
                    // A missing file name counts as non-empty here, so with SAVE_AFTER_EXPANDING
                    // set it reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean write_file = !"".equals(fileName) && intent.getBooleanExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded_playlist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, localPlaylist.id);
                        return;
                    } else if (localPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the source playlist's id and title, and its
                            // creator, info, annotation and image are copied in before expanding.
                            this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(res_files);
                                String[] titles = resources.getStringArray(res_titles);
                                String[] descrs = resources.getStringArray(res_descrs);
                                String[] types = resources.getStringArray(res_types);
                                this.expander.creator = localPlaylist.creator;
                                this.expander.info = localPlaylist.info;
                                this.expander.annotation = localPlaylist.annotation;
                                this.expander.image = localPlaylist.image;
                                expanded_playlist = this.expander.expand(files, titles, descrs, types).build();
                            }
                        }
                    }
                    // Checked before the result because CANCEL may mark the expander while expand
                    // runs; a cancelled expansion is reported even if it produced a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                        return;
                    } else if (expanded_playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded_playlist);
                        // The expanded playlist replaces lastPlaylist, so a following SAVE or
                        // EXPAND works on it.
                        lastPlaylist = expanded_playlist;
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.sampledev.iualbumoffline.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        localIntent.putExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
                        this.broadcastManager.sendBroadcast(localIntent);
                        // Saving runs after the EXPANDED broadcast, so receivers see that first
                        // and then a separate PLAYLIST_SAVED or error broadcast.
                        if (write_file) {
                            this.savePlaylist(expanded_playlist, fileName);
                        }
                        return;
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                        return;
                    }
                }
                if ("com.sampledev.iualbumoffline.Audio472459.PlaylistManager.action.SAVE".equals(action)) {
                    // Writes whatever lastPlaylist holds from the latest LOAD, EXPAND or
                    // setLastPlaylist; with none set, savePlaylist reports ERROR_SAVING.
                    this.setStatus(PlaylistStatus.SAVING);
                    this.savePlaylist(lastPlaylist, intent.getStringExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.FILENAME"));
                } else if ("com.sampledev.iualbumoffline.Audio472459.PlaylistManager.action.CANCEL".equals(action)) {
                    // Cancelling is handled in onStartCommand.
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.sampledev.iualbumoffline.Audio472459.PlaylistManager.action.CANCEL".equals(
                    intent.getAction())) {
                // onStartCommand runs on the main thread as soon as the intent arrives, so this
                // reaches the work now running in onHandleIntent; the queued CANCEL intent itself
                // does nothing when its turn comes.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // IntentService queues every intent passed on here, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist or a null or empty file name skips straight to the ERROR_SAVING report
        // below.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which is why onDestroy checks for SAVING before
            // cancelling it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try
            {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction("com.sampledev.iualbumoffline.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.sampledev.iualbumoffline.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(localIntent);
                return;
            }
            catch (IOException e)
            {
                // An I/O failure falls through to the ERROR_SAVING report below.
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field feeds this instance's broadcasts; the preference copy feeds the static status
        // checks.
        this.status = status;
        SharedPreferences localSharedPreferences = this.getSharedPreferences("com.sampledev.iualbumoffline.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is current before the next
                // broadcast is sent.
                localEditor.commit();
            }
        }
    }
}
