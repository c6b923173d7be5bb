package com.draderen.iualbumoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheService class is responsible for controlling and tracking
 * all of the cached audio files.
 * <p>
 * This service works together with the AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater and FileDownloader services and listens for their
 * local broadcasts.
 * <p>
 * Other classes can send commands to the cache service by creating
 * Intents with specific Action strings and Extras.
 *
 * @see AudioCacheSaver
 * @see AudioCacheLoader
 */
public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * The name of the shared preferences file where the settings are stored.
     */
    private static final String PREFERENCES_FILE = "AudioCacheService";

    /**
     * A map of the registered cache maps, keyed by their cache filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * This service's local broadcast manager.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * A listener that is notified of every status change of the current cache map.
     */
    private AudioCacheController.StatusListener externalListener;

    /**
     * The filename of the cache currently being saved.
     */
    private String savingFilename;

    /**
     * The receiver for local broadcasts sent by the AudioCacheSaver instance.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * The filename of the cache currently being loaded.
     */
    private String loadingFilename;

    /**
     * The receiver for local broadcasts sent by the AudioCacheLoader instance.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The receiver for local broadcasts sent by the AudioCacheUpdater instance.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The receiver for local broadcasts sent by the FileDownloader instance.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The notification manager responsible for providing the status bar notifications.
     */
    private NotificationManager notificationManager;

    /**
     * The builder responsible for providing the status bar notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The number of downloads that keep this service in the foreground.
     */
    private int activeDownloads;

    /**
     * The time of the last modification to the cached items.
     */
    private long lastChangeTime;

    /**
     * The time of the last completed save.
     */
    private long lastSavedTime;

    /**
     * A set that contains pending download URIs.
     */
    private Set<String> pendingDownloads;

    /**
     * The filename for the current cache.
     */
    private String currentFilename = "";

    /**
     * The filename of a load operation that is pending after a save operation.
     */
    private String pendingFilename = "";

    /**
     * An internal listener that captures deletion-related events from
     * AudioCacheMaps.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDelete(final String uri, final String path, final boolean isSuccess) {
            // A successful delete is broadcast as DELETED. A failure becomes an ERROR carrying the
            // path in its message.
            if (isSuccess) {
                broadcastDeleted(uri, path);
                return;
            }
            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The current cache map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * The internal StatusListener that builds our broadcast events.
     */
    private AudioCacheController.StatusListener cacheItemListener = new AudioCacheController.StatusListener() {

        @Override
        public final void onStatusChange(final String fileName, final CacheItem.CacheStatus status) {
            // Every status change stamps lastChangeTime, which is what hasChangesSinceSave
            // compares against lastSavedTime.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChangeEvent(fileName, status);
            // If a listener was set, notify it as well.
            if (externalListener != null) {
                externalListener.onStatusChange(fileName, status);
            }
        }
    };

    /**
     * Registers the given cache map under the given key, or removes the
     * registration when the map is null.
     *
     * @param key the name of the cache
     * @param map the cache map, or null to unregister
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        // Null and empty keys are ignored. A null map removes the key's registration. The map is
        // static and shared with other services, hence ConcurrentHashMap, which rejects null keys
        // and values.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                    return;
                }
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Fetches the cached map registered for the given key.
     *
     * @param key the name of the cache to obtain
     * @return the requested cache map, or null if no such map exists
     */
    public static AudioCacheMap getCacheMap(String key) {
        // Returns null before the first registration, as well as for null or empty keys.
        if (key != null && key.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Saves the current cache if it was changed since the last save.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Marks the given cache file as not found in the private shared preferences,
     * so that it is not merged again.
     *
     * @param c    the calling context
     * @param file the filename to mark
     */
    private static void markFileNotFound(Context c, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs;
            prefs = c.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the AudioCacheSaver to save the given cache map to file.
     * Requests to save the file that is already being saved are ignored.
     *
     * @param filename file containing cache data
     * @param map      map containing the data to save
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename == null || filename.length() <= 0
                || map == null || filename.equals(savingFilename)) {
            return;
        }
        final Intent saver = new Intent(this, AudioCacheSaver.class);
        // The saver receives only the filename, so the map is published in the static registry
        // under that name before the saver starts. Because it reads the map by name, reassigning
        // cacheMap afterwards does not change what gets saved.
        registerCacheMap(filename, map);
        saver.putExtra("com.draderen.iualbumoffline.extra.FILENAME", filename);
        // Set before the saver starts, so a second request for the same file is dropped until
        // SAVED, CANCELLED or ERROR arrives for it.
        savingFilename = filename;
        // ContextCompat uses startForegroundService on API 26 and later, and plain startService
        // below that.
        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Switches to the provided cache file. If no cache map is registered for
     * the file, a fresh map is created and the file is loaded.
     *
     * @param file  the cache file to switch to
     * @param reuse whether to merge the previous map into the registered one
     */
    private void switchCache(final String file, final boolean reuse) {
        AudioCacheMap registered;
        registered = getCacheMap(file);
        if (registered == null) {
            // Found no match. Set up a fresh map, which takes in the current contents on reuse.
            final AudioCacheMap previous = this.cacheMap;
            this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.statusListener = cacheItemListener;
            if (reuse && previous != null) {
                this.cacheMap.mergeFrom(previous);
            }
            registerCacheMap(file, this.cacheMap);
            loadFile(file);
        } else {
            // The registered map takes this service's listeners, so its deletions and status
            // changes are broadcast and stamp lastChangeTime.
            registered.deleteListener = mapListener;
            registered.statusListener = cacheItemListener;
            if (reuse && cacheMap != null && registered != cacheMap) {
                registered.mergeFrom(cacheMap);
            }
            this.cacheMap = registered;
        }
        // Assigned last. loadFile takes the name as a parameter and does not read this field.
        this.currentFilename = file;
    }

    /**
     * Checks whether the cache has been changed since our last save operation.
     *
     * @return TRUE if the cache needs to be saved, FALSE otherwise
     */
    private boolean hasChangesSinceSave() {
        // Both values are wall-clock milliseconds. Before any change or save both are 0, so
        // nothing counts as changed.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Returns the notification builder for downloads, creating it on first use.
     *
     * @return the builder for the download notification
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate. The builder is created
            // once and reused, so each use resets its content text.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Removes the given URI from the pending downloads.
     *
     * @param fromURI the URI that is no longer downloading
     */
    private void removePendingDownload(final String fromURI) {
        // The set is dropped once empty, which is why isPendingDownload checks it for null.
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromURI);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Counts a download as finished. When no downloads remain, the cache is
     * saved and the service leaves the foreground.
     */
    private void finishDownload() {
        // The count is clamped at zero because an extra finish event would otherwise leave it at
        // -1. Two later downloads would then count as one, and the service would leave the
        // foreground while one download was still running.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // The cache is saved once per batch, when the last counted download ends, and before
            // the foreground notification is removed.
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the last part of the given path.
     *
     * @param path the path
     * @return the file name, or an empty string for null
     */
    static String getFileName(String path) {
        // Examples: "a/b/c.mp3" gives "c.mp3", and "x\\y.mp3" gives "y.mp3". A backslash is looked
        // for only when no '/' is present. A trailing slash gives "".
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }
        if (slash >= 0) {
            slash++;
            path = path.substring(slash);
        }
        return path;
    }

    /**
     * Saves the current cache map to the given file.
     *
     * @param filepath the filename of the cached data
     */
    private void saveFile(final String filepath) {
        startSaver(filepath, cacheMap);
    }

    /**
     * Adds the given URI to our internal downloads list.
     *
     * @param fromURI the URI being downloaded
     */
    private void addPendingDownload(final String fromURI) {
        // Created lazily. An ArraySet suits the small number of concurrent downloads.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromURI);
    }

    /**
     * Broadcasts an error without a file.
     */
    final void broadcastError() {
        final Intent extras;
        extras = new Intent();
        extras.setAction("com.draderen.iualbumoffline.AudioCache.broadcast.ERROR");
        extras.addCategory(Intent.CATEGORY_DEFAULT);
        extras.putExtra("com.draderen.iualbumoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(extras);
    }

    /**
     * Loads the cache file through the AudioCacheLoader.
     * Requests to load the file that is already being loaded are ignored.
     *
     * @param filepath the name of the cache file
     */
    final void loadFile(final String filepath) {
        if (filepath == null || filepath.length() <= 0 || filepath.equals(loadingFilename)) {
            return;
        }
        final Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loader.putExtra("com.draderen.iualbumoffline.extra.FILENAME", filepath);
        loadingFilename = filepath;
        startService(loader);
        // A pending load of this file is now in progress.
        if (filepath.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    public final void setFileProgress(final String uri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Sets the status of an item.
     *
     * @param nodeId the cache item's key
     * @param status the status to assign
     */
    public final void setItemStatus(final String nodeId, final CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(nodeId, status);
        }
    }

    /**
     * Broadcasts that a file was downloaded.
     *
     * @param file the downloaded URI
     * @param to   the full path to the downloaded file
     */
    final void broadcastDownloaded(final String file, final String to) {
        final Intent extras;
        extras = new Intent();
        extras.setAction("com.draderen.iualbumoffline.AudioCache.broadcast.DOWNLOADED");
        extras.addCategory(Intent.CATEGORY_DEFAULT);
        extras.putExtra("com.draderen.iualbumoffline.extra.FROM_URI", file);
        extras.putExtra("com.draderen.iualbumoffline.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(extras);
    }

    /**
     * Sets the availability state of an item.
     *
     * @param nodeId      the key of the item
     * @param isAvailable TRUE if the item is available, FALSE otherwise
     */
    public final void setItemAvailable(final String nodeId, boolean isAvailable) {
        if (cacheMap != null) {
            cacheMap.setAvailable(nodeId, isAvailable);
        }
    }

    /**
     * Downloads the file for the given URI through the FileDownloader.
     * If the file is already cached and overwrite is false, it isn't downloaded again.
     *
     * @param fromURI        the URI to download
     * @param overwrite      true if the caller wants a freshly downloaded file
     * @param autoplay       true to play the file once downloaded
     * @param autoplayIntent the intent to send once downloaded
     * @return true if the file is in the cache, already downloading or the download started
     */
    public final boolean startDownload(
            final String fromURI, final boolean overwrite,
            final boolean autoplay, final PendingIntent autoplayIntent) {
        final Notification notification;
        if (isPendingDownload(fromURI)) {
            return true;
        }
        // The content text is reset to "" so a file name left over from an earlier progress update
        // is not shown.
        notification = getNotificationBuilder().setContentText("").build();
        // Each counted download is balanced by one finishDownload call, from a receiver or, when
        // no download starts, below. The foreground state ends only when the count reaches zero.
        ++activeDownloads;
        // The same notification id is used for the progress updates in FileDownloaderReceiver, so
        // those updates replace this notification.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap == null || fromURI == null || fromURI.length() <= 0) {
            finishDownload();
            return false;
        }
        if (!overwrite && cacheMap.isCached(fromURI)) {
            final String cachedPath;
            cachedPath = cacheMap.getPath(fromURI);
            // A cache entry whose file has gone missing falls through and is downloaded again.
            if (new File(cachedPath).exists()) {
                // The file exists and we don't want to overwrite it.
                cacheMap.setStatus(fromURI, CacheItem.CacheStatus.READY);
                Intent extras;

                extras = new Intent();
                extras.setAction("com.draderen.iualbumoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                extras.addCategory(Intent.CATEGORY_DEFAULT);
                extras.putExtra("com.draderen.iualbumoffline.extra.FROM_URI", fromURI);
                extras.putExtra("com.draderen.iualbumoffline.extra.TO_PATH", cachedPath);
                localBroadcastManager.sendBroadcast(extras);
                finishDownload();
                return true;
            }
        }
        // While offline nothing is queued and false is returned.
        if (NetworkUtils.isAvailable()) {
            cacheMap.setStatus(fromURI, CacheItem.CacheStatus.QUEUED);
            // The directory must exist before the downloader writes into createPath's location.
            new File(cacheMap.getDirectory()).mkdirs();
            final String toPath;
            toPath = cacheMap.createPath(fromURI);
            // The path is recorded before the downloader starts, so TO_PATH and the map agree.
            cacheMap.setPath(fromURI, toPath);
            final Intent extras;
            final ArrayList<String> unacceptable;
            extras = new Intent(this, FileDownloader.class);
            extras.putExtra("com.draderen.iualbumoffline.extra.FROM_URI", fromURI);
            extras.putExtra("com.draderen.iualbumoffline.extra.TO_PATH", cacheMap.getPath(fromURI));
            extras.putExtra("com.draderen.iualbumoffline.extra.ACCEPT_HEADER", "audio/*");
            extras.putExtra("com.draderen.iualbumoffline.extra.AUTOPLAY", autoplay);
            extras.putExtra("com.draderen.iualbumoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
            extras.putExtra("com.draderen.iualbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                extras.putExtra("com.draderen.iualbumoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            extras.putExtra("com.draderen.iualbumoffline.extra.OVERWRITE", false);
            // HTML pages are not accepted as audio downloads.
            unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            extras.putStringArrayListExtra("com.draderen.iualbumoffline.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptable);
            startService(extras);
            // Added after the service starts. The DOWNLOADING broadcast also adds it, and a set
            // ignores the duplicate.
            addPendingDownload(fromURI);
            return true;
        }
        finishDownload();
        return false;
    }

    /**
     * Broadcasts that a cached file was deleted.
     *
     * @param file   the affected URI
     * @param path the full path to the affected file
     */
    final void broadcastDeleted(final String file, final String path) {
        final Intent extras;
        extras = new Intent();
        extras.setAction("com.draderen.iualbumoffline.AudioCache.broadcast.DELETED");
        extras.addCategory(Intent.CATEGORY_DEFAULT);
        extras.putExtra("com.draderen.iualbumoffline.extra.FROM_URI", file);
        extras.putExtra("com.draderen.iualbumoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(extras);
    }

    /**
     * Loads the given cache file and merges it into the current cache, after
     * which the file is deleted. Files marked as not found are skipped.
     *
     * @param cacheFile the cache file name
     */
    public final void merge_and_delete(final String cacheFile) {
        // cacheFile must not be null. An empty name is ignored.
        if (cacheFile.length() > 0) {
            boolean notFound = false;
            if (cacheFile.length() > 0) {
                SharedPreferences prefs;
                prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + cacheFile, false);
                }
            }
            // Files marked as not found are skipped. So is the current file, which would otherwise
            // be merged into itself.
            if (!notFound && !cacheFile.equals(currentFilename)) {
                final Intent loader;

                loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loader.putExtra("com.draderen.iualbumoffline.extra.FILENAME", cacheFile);
                // This flag sends the loader's broadcasts down the merge path in
                // AudioCacheLoaderReceiver.
                loader.putExtra("com.draderen.iualbumoffline.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    /**
     * Broadcasts an error for a file.
     *
     * @param file     the affected file
     * @param message the error message
     */
    final void broadcastErrorFor(final String file, final String message) {
        final Intent extras;
        extras = new Intent();
        extras.setAction("com.draderen.iualbumoffline.AudioCache.broadcast.ERROR");
        extras.addCategory(Intent.CATEGORY_DEFAULT);
        extras.putExtra("com.draderen.iualbumoffline.extra.ERROR_MESSAGE", message);
        extras.putExtra("com.draderen.iualbumoffline.extra.FILE", file);
        localBroadcastManager.sendBroadcast(extras);
    }

    /**
     * Sets the current cache file. The previous cache is registered and saved
     * before switching.
     *
     * @param cacheFile the cache file name
     */
    public final void setCurrentFile(final String cacheFile) {
        // cacheFile must not be null. An empty name is ignored.
        if (cacheFile.length() > 0) {
            if (cacheMap != null) {
                if (cacheFile.equals(currentFilename)) {
                    return;
                }
                // With no previous filename there is nothing to save, so the switch merges the
                // current contents into the registered map, or into the fresh one.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // No previous cache file; keep the current contents.
                    switchCache(cacheFile, true);
                    return;
                }
                // The outgoing map is registered under its own name and saved before the switch.
                // The save looks the map up by that name, so it is unaffected when switchCache
                // replaces cacheMap.
                registerCacheMap(currentFilename, cacheMap);
                saveFile(currentFilename);
            }
            switchCache(cacheFile, false);
        }
    }

    /**
     * Returns true if the given file is currently downloading.
     *
     * @param fromURI the URI of the downloading file
     * @return true if the file is downloading, false otherwise
     */
    final boolean isPendingDownload(final String fromURI) {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Downloads the requested file unless it is already cached.
     *
     * @param uri the URI to download
     * @return see {@link #startDownload(String, boolean, boolean, PendingIntent)}
     */
    public final boolean downloadFile(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Tells the FileDownloader to stop downloading the item, if it is
     * queued or downloading.
     *
     * @param fromURI the URI of the file
     */
    public final void cancelDownload(final String fromURI) {
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            final CacheItem.CacheStatus status;
            status = cacheMap.getStatus(fromURI);
            if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                final Intent extras;

                extras = new Intent("com.draderen.iualbumoffline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                extras.putExtra("com.draderen.iualbumoffline.extra.FROM_URI", fromURI);
                extras.putExtra("com.draderen.iualbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
                extras.putExtra("com.draderen.iualbumoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(extras);
            }
        }
    }

    /**
     * Deletes the cached file of the given URI.
     *
     * @param passedInURI the URI to delete
     * @return true if the item is in the cache and the delete was handled, false otherwise
     */
    public final boolean deleteCacheFile(final String passedInURI) {
        if (cacheMap == null) {
            return false;
        }
        if (passedInURI == null || passedInURI.length() <= 0) {
            return false;
        }
        // Deletion is refused while NetworkUtils reports no network.
        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        if (cacheMap.isCached(passedInURI)) {
            final String path;
            path = cacheMap.getPath(passedInURI);
            if (path != null
                    && path.length() > 0) {
                File file;
                file = new File(path);
                if (file.exists()) {
                    final AsyncFileDeleter.DeleteCallback callback;
                    callback = new AsyncFileDeleter.DeleteCallback() {

                        @Override
                        public final void onComplete(final boolean isSuccess) {
                            if (isSuccess) {
                                cacheMap.setAvailable(passedInURI, false);
                                cacheMap.setStatus(passedInURI, CacheItem.CacheStatus.READY);
                                broadcastDeleted(passedInURI, path);
                                return;
                            }
                            broadcastErrorFor(
                                    passedInURI, getString(R.string.unable_to_delete_file, path));
                        }
                    };

                    // The delete runs asynchronously and true is returned before it completes. The
                    // callback updates the item and broadcasts the result.
                    new AsyncFileDeleter(callback).execute(new String[]{path});
                    return true;
                }
                // The file is already gone; only update the item.
                cacheMap.setAvailable(passedInURI, false);
                cacheMap.setStatus(passedInURI, CacheItem.CacheStatus.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the cache item of the given URI.
     *
     * @param fromURI the URI of the file
     * @return the cache item, or an empty item when there is no cache map
     */
    public final CacheItem getCacheItem(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromURI);
        }
        return CacheItem.empty();
    }

    /**
     * Gets whether the current cache has the given item.
     *
     * @param nodeId the key to check
     * @return TRUE if the cache has this item, FALSE otherwise
     */
    public final boolean hasItem(String nodeId) {
        if (cacheMap != null) {
            return cacheMap.hasItem(nodeId);
        }
        return false;
    }

    public final boolean isInCache(final String nodeId) {
        if (cacheMap != null) {
            return cacheMap.isCached(nodeId);
        }
        return false;
    }

    /**
     * Returns the local filesystem path for the given item.
     *
     * @param nodeId the key of the item
     * @return the item's local file path
     */
    public final String getCachePath(final String nodeId) {
        if (cacheMap != null) {
            return cacheMap.getPath(nodeId);
        }
        return "";
    }

    /**
     * Broadcasts that a cache file was loaded.
     *
     * @param filename the cache file name
     */
    final void broadcastLoaded(final String filename) {
        final Intent extras;
        extras = new Intent();
        extras.setAction("com.draderen.iualbumoffline.AudioCache.broadcast.LOADED");
        extras.addCategory(Intent.CATEGORY_DEFAULT);
        extras.putExtra("com.draderen.iualbumoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(extras);
    }

    /**
     * Broadcasts that a load or save of a cache file was cancelled.
     *
     * @param filename the cache file name
     */
    final void broadcastCancelled(final String filename) {
        final Intent extras;
        extras = new Intent();
        extras.setAction("com.draderen.iualbumoffline.AudioCache.broadcast.CANCELLED");
        extras.addCategory(Intent.CATEGORY_DEFAULT);
        extras.putExtra("com.draderen.iualbumoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(extras);
    }

    /**
     * Broadcasts a status change of a cached item.
     *
     * @param fileName the key of the changed item
     * @param status   the new status
     */
    private void broadcastStatusChangeEvent(final String fileName, final CacheItem.CacheStatus status) {
        final Intent extras;
        extras = new Intent();
        extras.setAction("com.draderen.iualbumoffline.AudioCache.broadcast.STATUS_CHANGE");
        extras.addCategory(Intent.CATEGORY_DEFAULT);
        extras.putExtra("com.draderen.iualbumoffline.extra.STATUS", status.name());
        extras.putExtra("com.draderen.iualbumoffline.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(extras);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map, so the listener below is never attached
        // to the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(mapListener);
        }
        this.cacheMap.statusListener = cacheItemListener;
        IntentFilter filter;
        // Track the FileDownloader events.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.draderen.iualbumoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.draderen.iualbumoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.draderen.iualbumoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.draderen.iualbumoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.draderen.iualbumoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Track the AudioCacheSaver events.
        if (saverReceiver == null) {
            filter = new IntentFilter("com.draderen.iualbumoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.draderen.iualbumoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.draderen.iualbumoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared when the receiver is registered, so no save request starts out blocked
                // by a stale name.
                this.savingFilename = "";
            }
        }

        // Track the AudioCacheLoader events.
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.draderen.iualbumoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.draderen.iualbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.draderen.iualbumoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.draderen.iualbumoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared when the receiver is registered, so no load request starts out blocked
                // by a stale name.
                this.loadingFilename = "";
            }
        }

        // Track the AudioCacheUpdater events.
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.draderen.iualbumoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.draderen.iualbumoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.draderen.iualbumoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers, saves unsaved changes and releases the cache map.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast reaches this instance while it is torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cacheMap is cleared, because saveIfChanged reads it.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can stay in the static registry after this service ends, so its listeners
            // are detached from this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles a command Intent.
     *
     * @param intent  the requested action
     * @param flags   any specific flags
     * @param startId the start ID
     * @return always START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action;
        // With START_NOT_STICKY the system does not restart the service with a null intent.
        // Callers must always set an action.
        action = intent.getAction();
        if (action.equals("com.draderen.iualbumoffline.AudioCache.action.START")) {
            // Starting the service is all that is needed.
        } else if (action.equals("com.draderen.iualbumoffline.AudioCache.action.SAVE_CACHE")) {
            String filename;
            filename = intent.getStringExtra("com.draderen.iualbumoffline.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                // No file given; save the current one.
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save is skipped when nothing has changed since the last
            // save.
            if (!intent.getBooleanExtra("com.draderen.iualbumoffline.extra.ONLY_IF_CHANGED", false)
                    || hasChangesSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.draderen.iualbumoffline.AudioCache.action.LOAD_CACHE")) {
            final String filepath;

            filepath = intent.getStringExtra("com.draderen.iualbumoffline.extra.FILENAME");
            // No file given; load the current one.
            loadFile((filepath == null || filepath.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0
                    ? currentFilename : filepath);
        } else if (action.equals("com.draderen.iualbumoffline.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.draderen.iualbumoffline.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.draderen.iualbumoffline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.draderen.iualbumoffline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.draderen.iualbumoffline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.draderen.iualbumoffline.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.draderen.iualbumoffline.AudioCache.action.DELETE")) {
            deleteCacheFile(intent.getStringExtra("com.draderen.iualbumoffline.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * The local class for the AudioCacheUpdater's broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action;
            action = intent.getAction();
            if ("com.draderen.iualbumoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri;
                final String path;
                uri = intent.getStringExtra("com.draderen.iualbumoffline.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                path = intent.getStringExtra("com.draderen.iualbumoffline.extra.PATH");
                if (intent.getBooleanExtra("com.draderen.iualbumoffline.extra.AUTOPLAY", false)) {
                    final PendingIntent autoplayIntent;
                    autoplayIntent = intent.getParcelableExtra(
                            "com.draderen.iualbumoffline.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            // A cancelled autoplay intent only skips playback. The download is
                            // still reported.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }
                // Only downloads counted in pendingDownloads call finishDownload. Other
                // completions are only broadcast.
                if (isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    broadcastDownloaded(uri, path);
                    finishDownload();
                    return;
                }
                broadcastDownloaded(uri, path);
            } else if ("com.draderen.iualbumoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri;
                uri = intent.getStringExtra("com.draderen.iualbumoffline.extra.KEY");
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            } else if ("com.draderen.iualbumoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri;
                uri = intent.getStringExtra("com.draderen.iualbumoffline.extra.KEY");
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * The local class for a FileDownloader's broadcast.
     * <p>
     * Downloads requested for the current cache file, or for items the
     * current cache has, update the current cache map. Downloads of other
     * cache files are recorded in their file by the AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action;
            final String filename;
            final boolean isCurrentCache;
            action = intent.getAction();
            filename = intent.getStringExtra("com.draderen.iualbumoffline.extra.AUDIO_CACHE_FILENAME");
            // The cache filename comes from the AUDIO_CACHE_FILENAME extra that startDownload and
            // cancelDownload attach. A download therefore stays tied to the cache it was requested
            // for, even after setCurrentFile has switched caches. Events from other caches still
            // update the current map when it holds the same URI.
            isCurrentCache = filename != null && filename.equals(currentFilename);
            if ("com.draderen.iualbumoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from;
                from = intent.getStringExtra("com.draderen.iualbumoffline.extra.FROM_URI");
                if (from != null && from.length() > 0
                        && (isCurrentCache || cacheMap.hasItem(from))) {
                    final String to;
                    final Intent extras;
                    to = intent.getStringExtra("com.draderen.iualbumoffline.extra.TO_PATH");
                    cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(from);
                    extras = new Intent();
                    extras.setAction("com.draderen.iualbumoffline.AudioCache.broadcast.DOWNLOADING");
                    extras.addCategory(Intent.CATEGORY_DEFAULT);
                    extras.putExtra("com.draderen.iualbumoffline.extra.FROM_URI", from);
                    extras.putExtra("com.draderen.iualbumoffline.extra.TO_PATH", to);
                    localBroadcastManager.sendBroadcast(extras);
                }
            } else if ("com.draderen.iualbumoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from;
                from = intent.getStringExtra("com.draderen.iualbumoffline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(from)) {
                        final String to;
                        final boolean wasTracked;
                        to = intent.getStringExtra("com.draderen.iualbumoffline.extra.TO_PATH");
                        cacheMap.setAvailable(from, true);
                        cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.draderen.iualbumoffline.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent;
                            autoplayIntent = intent.getParcelableExtra(
                                    "com.draderen.iualbumoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Taken before removePendingDownload, because isPendingDownload is false
                        // once the URI is removed. finishDownload then runs only for downloads
                        // this service counted, so activeDownloads is not lowered for a download
                        // it never counted.
                        wasTracked = isCurrentCache || isPendingDownload(from);
                        removePendingDownload(from);
                        broadcastDownloaded(from, to);
                        if (wasTracked) {
                            finishDownload();
                        }
                    }
                    // For a download that belongs to another cache file, the AudioCacheUpdater
                    // records it in that file. This runs whether or not the current map also holds
                    // the URI.
                    if (!isCurrentCache) {
                        // The download belongs to another cache file; let the
                        // AudioCacheUpdater record it in that file.
                        final String to;
                        to = intent.getStringExtra("com.draderen.iualbumoffline.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && to != null && to.length() > 0) {
                            final Intent updater;
                            updater = new Intent("com.draderen.iualbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the FileDownloader extras are copied first, including
                                // AUTOPLAY and AUTOPLAY_INTENT, so the updater's SAVED broadcast
                                // can trigger playback. The three puts below then override the
                                // keys the updater reads.
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.draderen.iualbumoffline.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.draderen.iualbumoffline.extra.KEY", from);
                            updater.putExtra("com.draderen.iualbumoffline.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.draderen.iualbumoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from;
                from = intent.getStringExtra("com.draderen.iualbumoffline.extra.FROM_URI");
                if (from != null && from.length() > 0
                        && (isCurrentCache || cacheMap.hasItem(from))) {
                    final long current;
                    final long total;
                    final String to;
                    final String name;
                    final Notification notification;
                    current = intent.getLongExtra("com.draderen.iualbumoffline.extra.PROGRESS_BYTES", 0L);
                    total = intent.getLongExtra("com.draderen.iualbumoffline.extra.TOTAL_BYTES", 0L);
                    to = intent.getStringExtra("com.draderen.iualbumoffline.extra.TO_PATH");
                    // Example: 524288 of 1048576 bytes shows a half-full bar. When TOTAL_BYTES is
                    // missing, both values default to 0 and no bar is shown.
                    name = (to != null) ? getFileName(to) : "";
                    notification = getNotificationBuilder().setContentText(name)
                            .setProgress((int) total, (int) current, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.draderen.iualbumoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from;
                from = intent.getStringExtra("com.draderen.iualbumoffline.extra.FROM_URI");
                if (from != null && from.length() > 0
                        && (isCurrentCache || cacheMap.hasItem(from))) {
                    cacheMap.setStatus(from, CacheItem.CacheStatus.CANCELLED);
                    // Only downloads this service counted lower activeDownloads.
                    if (isCurrentCache || isPendingDownload(from)) {
                        removePendingDownload(from);
                        finishDownload();
                    }
                } else if (isPendingDownload(from)) {
                    // A counted download of the previous cache, which the current map lacks.
                    removePendingDownload(from);
                    finishDownload();
                }
            } else if ("com.draderen.iualbumoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from;
                from = intent.getStringExtra("com.draderen.iualbumoffline.extra.FROM_URI");
                if (from != null && from.length() > 0
                        && (isCurrentCache || cacheMap.hasItem(from))) {
                    final String message;
                    cacheMap.setStatus(from, CacheItem.CacheStatus.ERROR);
                    message = intent.getStringExtra("com.draderen.iualbumoffline.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        final Intent extras;
                        extras = new Intent();
                        extras.setAction("com.draderen.iualbumoffline.AudioCache.broadcast.ERROR");
                        extras.addCategory(Intent.CATEGORY_DEFAULT);
                        extras.putExtra("com.draderen.iualbumoffline.extra.ERROR_MESSAGE", message);
                        extras.putExtra("com.draderen.iualbumoffline.extra.FILE", from);
                        localBroadcastManager.sendBroadcast(extras);
                    } else {
                        broadcastError();
                    }
                    // Only downloads this service counted lower activeDownloads.
                    if (isCurrentCache || isPendingDownload(from)) {
                        removePendingDownload(from);
                        finishDownload();
                    }
                } else if (isPendingDownload(from)) {
                    // A counted download of the previous cache, which the current map lacks.
                    removePendingDownload(from);
                    finishDownload();
                }
            }
        }
    }

    /**
     * The local class for the Loader's broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action;
            action = intent.getAction();
            if ("com.draderen.iualbumoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename;
                filename = intent.getStringExtra("com.draderen.iualbumoffline.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                if (intent.getBooleanExtra("com.draderen.iualbumoffline.extra.MERGE_AND_DELETE", false)) {
                    // A merge result for the file that is already current is ignored; merging it
                    // would merge the map into itself.
                    if (filename.equals(currentFilename)) {
                        return;
                    }
                    AudioCacheMap sub;
                    sub = getCacheMap(filename);
                    if (sub != null) {
                        sub.deleteListener = mapListener;
                        sub.statusListener = cacheItemListener;
                        if (sub != cacheMap && cacheMap != null) {
                            // The direction matters: current entries are merged into sub, and sub
                            // then replaces the current map. The registry is updated under
                            // currentFilename so later saves of the current file use the merged
                            // map.
                            sub.mergeFrom(cacheMap);
                        }
                        cacheMap = sub;
                        registerCacheMap(currentFilename, cacheMap);
                        // The merged file is no longer needed; delete it.
                        File metaFile;
                        String path;
                        // Cache files live in the app's private files directory.
                        metaFile = getFileStreamPath(filename);
                        path = metaFile.getAbsolutePath();
                        if (metaFile.exists()) {
                            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                @Override
                                public final void onComplete(final boolean isSuccess) {
                                    // The result is not needed.
                                }
                            }).execute(new String[]{path});
                        }
                        // Keep the file from being merged again.
                        markFileNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0 && cacheMaps != null) {
                            // The merged map now lives only under currentFilename, so the old
                            // name's registration is dropped.
                            cacheMaps.remove(filename);
                        }
                        // Stamped so the merged entries count as unsaved and the next
                        // saveIfChanged writes them.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        return;
                    }
                } else if (filename.equals(currentFilename)) {
                    // The map the loader registered for this file becomes current. If that map is
                    // already current, no merge happens.
                    switchCache(filename, true);
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared last so a later loadFile of the same name is not dropped as a
                    // duplicate.
                    loadingFilename = "";
                }
            } else if ("com.draderen.iualbumoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename;
                filename = intent.getStringExtra("com.draderen.iualbumoffline.extra.FILENAME");
                // Only results for the file being tracked are handled. Stale results for other
                // names are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.draderen.iualbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename;
                filename = intent.getStringExtra("com.draderen.iualbumoffline.extra.FILENAME");
                // A missing merge file is only marked, so it is skipped from then on. No error is
                // broadcast for it.
                if (intent.getBooleanExtra("com.draderen.iualbumoffline.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.draderen.iualbumoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename;
                filename = intent.getStringExtra("com.draderen.iualbumoffline.extra.FILENAME");
                // Errors of merge-and-delete loads are not reported.
                if (!intent.getBooleanExtra("com.draderen.iualbumoffline.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * The local class for the Saver's broadcast.
     * After a save finishes, a pending load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action;

            action = intent.getAction();
            if ("com.draderen.iualbumoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename;
                filename = intent.getStringExtra("com.draderen.iualbumoffline.extra.FILENAME");
                // Results for files other than savingFilename are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // This makes hasChangesSinceSave false until the next status change.
                    lastSavedTime = System.currentTimeMillis();
                    final Intent extras;
                    extras = new Intent();
                    extras.setAction("com.draderen.iualbumoffline.AudioCache.broadcast.SAVED");
                    extras.addCategory(Intent.CATEGORY_DEFAULT);
                    extras.putExtra("com.draderen.iualbumoffline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(extras);
                    // Cleared before loadFile so the tracked state is reset before any pending
                    // load starts. The SAVED, CANCELLED and ERROR branches all end the same way.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.draderen.iualbumoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename;
                filename = intent.getStringExtra("com.draderen.iualbumoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.draderen.iualbumoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename;
                filename = intent.getStringExtra("com.draderen.iualbumoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
