/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, handling
 * one queued intent at a time. Each step records a status in a private SharedPreferences file, so
 * the static is* checks can read progress from other components. Each outcome goes out as a local
 * broadcast. The last loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * work from. CANCEL arrives through onStartCommand on the main thread and flags the loader, the
 * expander and a volatile cancelled field, which the worker checks after each step.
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

public class Audio471013_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and caller in the process. It is replaced on a successful load or
     * expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent is handled. Every broadcast in this class goes
     * through it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio471013_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio471013_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.draderen.iualbumoffline.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
        intent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns the age check off, so this intent loads the file whatever its
        // timestamp.
        intent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read completes without being cancelled or failing, and the
     * data is fresh enough. A failed read sets ERROR_LOADING; a cancelled one returns null and
     * leaves the status to the caller.
     * Age runs from the file's timestamp to just before the read. A future timestamp counts as
     * stale whenever maxAgeMillis > 0. Example: max age 86400000 with age 90000000 gives STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        PlaylistStatus playlistStatus;
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        Playlist loaded = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                        playlist = loaded;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Returning here means the setStatus call below runs only on the two exception
                // paths.
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other read errors.
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.draderen.iualbumoffline.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        // An absent key gives UNKNOWN. Stored values come from setStatus, which writes enum names,
        // so valueOf can map them back.
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Every action and broadcast action in this class starts with this prefix. The extra keys use
     * a shorter prefix without Audio471013.
     */
    public static String getActionPrefix() {
        return "com.draderen.iualbumoffline.Audio471013.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty name is rejected before any loader is made. If the name was null, the
        // error broadcast carries no file name.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Set here as well because the expand path reaches this method without going through SAVE.
        // While this status holds, onDestroy leaves the loader running.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            // The saved broadcast goes out only after SAVED is stored.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.draderen.iualbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // commit writes synchronously, so a getStatus call made right afterwards sees the new
        // value.
        SharedPreferences sharedPreferences = getSharedPreferences("com.draderen.iualbumoffline.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.iualbumoffline.Audio471013.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status comes from the field, so callers must call setStatus before this method.
        intent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A save in progress is left running. A load or expansion that is running or pending is
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // IntentService can pass a null intent when the service is restarted.
            return;
        }
        String action = intent.getAction();
        if ("com.draderen.iualbumoffline.Audio471013.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.draderen.iualbumoffline.PlaylistManager.extra.FILENAME");
            // Without this extra the max age is 86400000 ms. createLoadIntent always sends 0.
            long maxAgeMillis = intent.getLongExtra("com.draderen.iualbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Any cancel wins over the result. That covers the CANCEL flag, a loader cancelled
                // by onStartCommand or onDestroy, and an expander cancelled while this instance
                // ran an earlier EXPAND.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (loadedPlaylist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.draderen.iualbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status tells receivers why nothing loaded: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.draderen.iualbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The static playlist is replaced before the broadcast, so a receiver that calls
                // getCurrentPlaylist gets the new one.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.broadcaster.sendBroadcast(loadedIntent);
                return;
            }
            // Reached only for a null or empty file name, with ERROR_LOADING already stored.
            broadcastError(fileName, null);
            return;
        }
        // Stays null on every failure path, which leads to ERROR_EXPANDING below.
        Playlist expandedPlaylist = null;
        if ("com.draderen.iualbumoffline.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once so the whole expansion works on one playlist, even if the static field
            // changes meanwhile.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // Each id is passed to getStringArray, so all four extras must name string arrays.
                // The expander receives them as parallel inputs.
                int filesResId = intent.getIntExtra("com.draderen.iualbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.draderen.iualbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.draderen.iualbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.draderen.iualbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.draderen.iualbumoffline.PlaylistManager.extra.FILENAME");
                // A null file name passes this test. With the flag set, savePlaylist then rejects
                // it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.draderen.iualbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Checked before the resource arrays are read, so a cancel that arrived earlier
                // skips the expansion work.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The playlist-level fields are handed to the expander from the source
                            // playlist.
                            this.expander.creator = playlist.creator;
                            this.expander.info = playlist.info;
                            this.expander.annotation = playlist.annotation;
                            this.expander.image = playlist.image;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion wins over any result it produced.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the result before the static playlist is replaced and
                    // the broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.draderen.iualbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.draderen.iualbumoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                    }
                    // The save follows the expanded broadcast, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            // Reached when there was no current playlist, so the error broadcast carries neither a
            // file name nor an id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if ("com.draderen.iualbumoffline.Audio471013.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current. With none, savePlaylist stores ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.draderen.iualbumoffline.PlaylistManager.extra.FILENAME"));
            return;
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be in the middle of a job. The cancelled
        // flag is never cleared in this class. Later LOAD intents, and EXPAND intents that have a
        // current playlist, handled by this instance also end as cancelled.
        if (intent != null && "com.draderen.iualbumoffline.Audio471013.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to super, which queues it. onHandleIntent has no
        // branch for that action, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
