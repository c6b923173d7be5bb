/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static query methods can read it from
 * any component that has a context. The loaded or expanded playlist is kept in a static field that
 * outlives the service instance. An expand request builds on whatever that field holds, so a load
 * or setCurrentPlaylist must come first. A cancel intent is acted on in onStartCommand, before it
 * reaches the worker queue.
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

public class Audio472455_PlaylistManager extends IntentService {

    /**
     * Serves both as the shared-preferences file name and as the root of every action string built
     * below, so changing it changes the broadcast actions that receivers must match.
     */
    private static String PLAYLIST_MANAGER_PREFS_NAME = "com.sampledev.iualbumoffline.Audio472455.PlaylistManager";
    private static String ACTION_PREFIX = PLAYLIST_MANAGER_PREFS_NAME + ".";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String EXTRA_FILENAME = "com.sampledev.iualbumoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.iualbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * Mirrors the last status written by setStatus; broadcastError reads it, so the status extra
     * matches the failure just recorded.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader ran last, for a load or for a save. onStartCommand and onDestroy
     * reach it from the main thread to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader pendingLoader;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so it survives the service being destroyed between requests; set on a successful load
     * or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;    
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand, and checked by the worker after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    
    /**
     * A zero max age turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; without this extra the handler would default to 24 hours.
     */
    static Intent createLoadIntent(final Context context,
            final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio472455_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null on every failure path, and status then tells which one: ERROR_LOADING, STALE,
     * NOT_FOUND, or unchanged (still LOADING) on cancellation. Only a successful read sets FRESH
     * and notifies AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        
        pendingLoader = new Playlist.PlaylistLoader();
        if (pendingLoader == null) { return playlist; }
        
        try {
            // The clock is read before load, so the file age is measured against the moment
            // loading started.
            long currTimeMillisecs = System.currentTimeMillis();
            pendingLoader.load(this, filename);

            // A failed open sets ERROR_LOADING. A cancelled one returns null without touching
            // status, and the caller reports CANCELLED_LOADING.
            if (pendingLoader.isCancelled() || pendingLoader.hasFailed()) {
                if (pendingLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            long fileAgeMillisecs = currTimeMillisecs - pendingLoader.timestamp;
            // A negative age means the timestamp lies in the future, which also counts as too old.
            // Example: a max age of 86,400,000 ms and a file written 90,000,000 ms ago give STALE,
            // while a max age of 0 skips the test.
            boolean tooOld = (maxAgeMillisecs > 0) && ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs));
            if (tooOld) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = pendingLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
            
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }

        return playlist;
    }    
    
    /**
     * Reads the persisted value, not the instance field, so it works without a running service and
     * gives UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() { return ACTION_PREFIX; } 

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }    
    
    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast below depends on it, and onHandleIntent runs only
        // after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }   
    
    @Override
    public void onDestroy() {
        // While saving, pendingLoader is the save loader, so marking it cancelled is skipped here
        // to let the write finish.
        if (status != PlaylistStatus.SAVING) {
            if (this.pendingLoader != null && (this.pendingLoader.isPending() || this.pendingLoader.isRunning())) {
                this.pendingLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 hours applies only when the extra is absent; createLoadIntent always sets 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }            

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            
            // Cancellation takes priority over any result. It checks the flag, the loader, and any
            // expander left on this instance by an earlier expand, and it replaces whatever status
            // loadPlaylist set with CANCELLED_LOADING.
            if (this.cancelled || (this.pendingLoader != null && this.pendingLoader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart and
            // decide whether to retry.
            if (playlist == null) {
                Intent retryIntent = new Intent();
                retryIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                retryIntent.addCategory(Intent.CATEGORY_DEFAULT);
                retryIntent.putExtra(EXTRA_STATUS, status.name());
                retryIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(retryIntent);
                return;
            }
            
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced only after a successful load, so a failed load
                // keeps the previous one available for expand and save.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so that a concurrent setCurrentPlaylist cannot change the base
            // while the expand is running.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String basePlaylistId = basePlaylist.id;

            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypesStr = null;
            boolean saveAfterExpanding = false;
            String saveAfterExpandingFilename = null;

            Playlist expandedPlaylist = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            // Get details of playlist to use as [intermediate] basis for expansion
            } else if (basePlaylist != null) {
                // Each id defaults to 0 when its extra is missing, so callers must send all four.
                int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; if saving is requested, savePlaylist then
                // reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // get filenames / titles / descriptions / track types of remaining files
                final Resources res = getResources();
                if (res != null) {
                    this.expander = new Playlist.PlaylistExpander(
                            basePlaylist.id, basePlaylist.title);
                    if (this.expander != null) {
                        files = res.getStringArray(fileResId);
                        titles = res.getStringArray(titleResId);
                        descriptions = res.getStringArray(descriptionResId);
                        trackTypesStr = res.getStringArray(trackTypesResId);
                        // Carries over the base playlist's metadata, since the expander is built
                        // only from its id and title.
                        this.expander.creator = basePlaylist.creator;
                        this.expander.info = basePlaylist.info;
                        this.expander.annotation = basePlaylist.annotation;
                        this.expander.image = basePlaylist.image;
                        expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypesStr).build();
                    }
                }
            }

            // A cancel that arrives during the expand is caught here, after build, and the built
            // playlist is discarded.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Status becomes EXPANDED and AudioService is told before the static playlist
                // changes and before the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // Saving runs on the same worker thread after the broadcast, so receivers see
            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
            }
            
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static playlist holds at that moment; a null playlist or filename
            // ends in ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(Audio472455_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else {
            // Unknown actions end here and are ignored, including a queued cancel intent that
            // onStartCommand has already handled.
            return;
        }
    }    
    
    /**
     * Stores the save loader in pendingLoader so a cancel from onStartCommand can reach it;
     * onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || ((filename == null) || ("".equals(filename)))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        pendingLoader = new Playlist.PlaylistLoader(playlist);
        if (pendingLoader == null) { return; }
        try {
            pendingLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }  
    
    /**
     * Callers must set status first, because the status extra is read from the field when the
     * intent is built. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }    
    
    /**
     * The field is set first so broadcastError sees it. commit writes synchronously, so a
     * getStatus call made right afterwards reads the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }    
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (pendingLoader != null) {
                    pendingLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }   

    /**
     * Declared private, so no other class can refer to these keys and actions by name.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.iualbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.sampledev.iualbumoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sampledev.iualbumoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.iualbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.iualbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";    
    private static final String EXTRA_STATUS = "com.sampledev.iualbumoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sampledev.iualbumoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";    
}
