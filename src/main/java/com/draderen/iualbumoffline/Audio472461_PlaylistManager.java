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

/*
PlaylistManager is an {@link IntentService} that loads, expands and saves playlists.
A playlist is loaded from an external file by {@link Playlist.PlaylistLoader}.
It is expanded by {@link Playlist.PlaylistExpander}.
A playlist is saved to an external file by {@link Playlist.PlaylistLoader}.
PlaylistManager broadcasts the id of the current playlist when either loading or expansion is complete.
Also broadcasts errors encountered during loading, expanding and saving.
PlaylistManager hosts the current playlist, which is shared through static accessors.
*/

@SuppressWarnings({"unused", "WeakerAccess"})
public class Audio472461_PlaylistManager extends IntentService
{
    // status of current playlist.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Shared across all instances and callers while the process lives. It is handed out directly,
    // so changes made by one holder are seen by all.
    private static Playlist currentPlaylist;

    public static String getActionPrefix()
    {
        return "com.example.iualbumoffline.Audio472461.PlaylistManager.";
    }

    // Broadcast actions, i.e., information sent to other activities.
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() +
            "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    // Intent extras
    public static final String EXTRA_FILENAME = "com.example.iualbumoffline.PlaylistManager.extra.FILENAME";
    // The value of playlist.id is sent with LOADED, EXPANDED and some ERROR broadcasts.
    public static final String EXTRA_PLAYLIST_ID = "com.example.iualbumoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.example.iualbumoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.iualbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.example.iualbumoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.example.iualbumoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.iualbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.iualbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.iualbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Actions
    static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = "com.example.iualbumoffline."
		+ "Audio472461.PlaylistManager.action.CANCEL";

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // reference to broadcast manager.
    private LocalBroadcastManager broadcastManager;

    // Set by onStartCommand() on a CANCEL request; read on the worker thread.
    private volatile boolean cancelled;

    // Create Intent to load playlist from file.
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio472461_PlaylistManager.ACTION_LOAD, null,
            context, Audio472461_PlaylistManager.class);
        // data source. Typically a file, specified by a filename string.
        intent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist(). Only positive values
        // limit the age.
        intent.putExtra(Audio472461_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Load playlist from external file.
    private Playlist loadPlaylist(String filename, long maxAgeMS)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (null == loader)
            return result;
        // loader does all the work of loading playlist.
        try
        {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A failed load sets ERROR_LOADING. A cancelled one returns null without changing
            // status, and the caller reports CANCELLED_LOADING.
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return result;
            else
            {
                // The time is read before open(), so the age check does not count the time spent
                // opening. A negative age (timestamp in the future) or one beyond maxAgeMS gives
                // STALE and a null result. For example, with maxAgeMS 86400000 and a timestamp
                // 90000000 ms old, the playlist is stale.
                long age = now - loader.timestamp;
                if (maxAgeMS > 0)
                {
                    if (age < 0 || age > maxAgeMS)
                    {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }
                result = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
        }
        catch (FileNotFoundException e)
            { setStatus(PlaylistStatus.NOT_FOUND); }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    } // loadPlaylist().

    // Status is read from shared preferences rather than the field, so static callers without the
    // service instance see the last value written by setStatus(). valueOf() throws
    // IllegalArgumentException for a stored string that is not a PlaylistStatus name.
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
            "com.example.iualbumoffline.Audio472461.PlaylistManager", MODE_PRIVATE);
        if (null != sharedPrefs && sharedPrefs.contains("STATUS"))
            result =
                PlaylistStatus.valueOf(
                    sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        return result;
    } // getStatus().

    // This method can be used to set the current playlist directly to a playlist object,
    // thus bypassing save and load from persistent storeage.
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist; // store value in static field of PlaylistManager.
    }

    // Save playlist to external file, broadcasting the result.
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (null != playlist && null != filename && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // create a loader for the playlist to be saved.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                // The filename is sent so receivers can match the broadcast to their save request.
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
                { e.printStackTrace(); }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // savePlaylist().


    // constructor.
    public Audio472461_PlaylistManager()
    {
        // The name labels the single worker thread on which all requests are handled in order.
        super("Audio472461_PlaylistManager");
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // commit() writes synchronously, so the status is visible to getStatus() once this
        // returns.
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(
            "com.example.iualbumoffline.Audio472461.PlaylistManager", MODE_PRIVATE
        );
        if (null != sharedPrefs)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (null != editor)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries whatever status is current, so callers must call setStatus() before
        // broadcastError().
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /*
        Get current playlist. Returns playlist. NOT a copy.
    */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // An EXPAND request can end in a save, and EXPANDING is reported as saving here too.
        return (status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // when service no longer needed - when all work done or to free up memory.
    @Override
    public void onDestroy()
    {
        // if a loader or expander is running, then cancel.
        // A loader that is saving is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending()))
        {
            // If the loader is "running" then cancel it.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only a running or pending expander is cancelled; a finished one is left alone.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel(); // stop expander.
        super.onDestroy();
    } // onDestroy().

    // handle intent.
    // Works in conjunction with onStartCommand().
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;
        if (null == intent)
            return;
        // Get the action to perform
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // Status values here are tentative because the user may cancel the command.
            setStatus(PlaylistStatus.LOADING);

            // source for data. Typically, a file specified by a filename string.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, playlists older than 86400000 ms (24 hours) count as stale.
            // createLoadIntent() always sets 0, which skips the age check.
            long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (null == filename || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                playlist = loadPlaylist(filename, maxAgeMS);
                // Cancellation is checked before success, so a cancelled load reports
                // CANCELLED_LOADING even when a playlist came back.
                if (cancelled || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (null != playlist) // broadcast playlist id on success.
                {
                    if (playlist != null)
                    {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load; a failed load leaves
                        // the previous playlist in place.
                        Audio472461_PlaylistManager.currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
                else
                {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status names the reason: NOT_FOUND, STALE or ERROR_LOADING.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            }
        }

        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // we assume currentPlaylist has already been loaded.
            playlist = Audio472461_PlaylistManager.currentPlaylist;
            String playlistId = null;
            if (null != playlist)
                playlistId = playlist.id;
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // expand with the following details, loaded from resource array:
            // 1) LIST of media files.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // 2) LIST of media titles.
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            // 3) LIST of media descriptions.
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            // 4) LIST of media types.
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // When playlist expanded, save as this.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename still passes this test. savePlaylist() then rejects it with
            // ERROR_SAVING and an error broadcast.
            boolean shouldSave = (!"".equals(filename)) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // playlistId is sent so receivers can tell which playlist's expansion was
                // cancelled.
                broadcastError(null, playlist.id);
                return;
            }
            else if (null != playlist)
            {
                Resources resources = getResources();
                Playlist expanded = null;
                if (null != resources)
                {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (null != expander)
                    {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // create source expansion data.
                        expander.creator = playlist.creator;
                        expander.info = playlist.info;
                        expander.annotation = playlist.annotation;
                        expander.image = playlist.image;
                        expanded = expander.expand(
                            filenames, titles, descriptions, trackTypes
                        ).build();
                    }
                }
                playlist = expanded;
            }
            // The expander's own cancel flag is checked after expand() returns. A cancel that
            // arrives during expansion therefore wins over the result.
            if ((expander != null) && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (null != playlist)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null)
                {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces currentPlaylist only on success; on error or
                    // cancel the loaded one stays current.
                    Audio472461_PlaylistManager.currentPlaylist = playlist;
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
                // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED before SAVED
                // or ERROR.
                if (shouldSave)
                    savePlaylist(playlist, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } // end of process EXPAND action.

        else if (ACTION_SAVE.equals(action))
        {
            // savePlaylist() sets SAVING again only when its inputs are valid; otherwise it moves
            // straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Audio472461_PlaylistManager.currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled by onStartCommand().
            return;
        }

    } // onHandleIntent().

    // Handle a CANCEL request as soon as it arrives, before queued work reaches onHandleIntent().
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as each request arrives, while onHandleIntent() runs queued
        // work one at a time on the worker thread. CANCEL can therefore stop work already in
        // progress.
        if (null != intent)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // The flag is never reset, so every request this service instance handles after a
                // cancel is reported as cancelled.
                cancelled = true;
                if (null != loader)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (null != expander)
                    expander.cancel();
                // stopSelf() without a start id stops the service even with requests still queued.
                // Queued requests are then dropped rather than run.
                stopSelf();
            }
        }
        // CANCEL is queued like any other request; onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand().

} // class Audio472461_PlaylistManager.
