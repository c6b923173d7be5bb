package com.draderen.iualbumoffline;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, keyed by URI.
 * <p>
 * The map is read by the saver's worker thread while the service changes it, hence the
 * ConcurrentHashMap. It is saved as plain text in the app's private files, one item a line:
 * status, availability, progress, URI and path, separated by tabs.
 */
public class AudioCacheMap
{
    /**
     * Told of each file that the map deleted, or failed to delete.
     */
    public interface DeleteListener
    {
        void onDelete(String uri, String path, boolean isSuccess);
    }

    /**
     * A shared map without listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of each status change.
     */
    public AudioCacheController.StatusListener statusListener;

    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the item of the given URI, adding a new one when the map lacks it.
     */
    private CacheItem add(final String uri) {
        CacheItem item;
        item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Sets the status of an item, adding the item when new, and tells the status listener when
     * the status changed.
     */
    public void setStatus(final String uri, final CacheItem.CacheStatus status) {
        if (uri == null) {
            return;
        }
        final boolean isNew = !items.containsKey(uri);
        final CacheItem item = add(uri);
        if (isNew || item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChange(uri, status);
            }
        }
    }

    public CacheItem.CacheStatus getStatus(final String uri) {
        return getItem(uri).status;
    }

    public void setAvailable(final String uri, final boolean isAvailable) {
        if (uri != null) {
            add(uri).available = isAvailable;
        }
    }

    public void setProgress(final String uri, final int progress) {
        if (uri != null) {
            add(uri).progress = progress;
        }
    }

    public void setPath(final String uri, final String path) {
        if (uri != null) {
            add(uri).path = (path != null) ? path : "";
        }
    }

    /**
     * @return the item's file path, or "" when there is none
     */
    public String getPath(final String uri) {
        return getItem(uri).path;
    }

    /**
     * Returns the path where the file of the given URI is downloaded to.
     */
    public String createPath(final String uri) {
        return new File(getDirectory(), AudioCacheService.getFileName(uri)).getAbsolutePath();
    }

    /**
     * Returns the directory where downloads go: audio_cache in the temporary directory, which
     * Android points at the app's cache directory when it starts the app.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * Returns whether the item has a downloaded file.
     */
    public boolean isCached(final String uri) {
        final CacheItem item = getItem(uri);
        return item.available && item.path.length() > 0;
    }

    public boolean hasItem(final String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * @return the item of the URI, or an empty item when the map lacks it
     */
    public CacheItem getItem(final String uri) {
        final CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Takes in the other map's items. An item of this map that has a file is kept against one of
     * the other map without a file. Where both hold a different file for one URI, the other's
     * wins, and this map's file is deleted and reported to the delete listener.
     */
    public void mergeFrom(final AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            final String uri = e.getKey();
            final CacheItem theirs = e.getValue();
            final boolean ours = isCached(uri);
            if (ours && !other.isCached(uri)) {
                continue;
            }
            final String dropped = getPath(uri);
            items.put(uri, theirs);
            if (ours && !dropped.equals(theirs.path)) {
                new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public void onComplete(final boolean isSuccess) {
                        if (deleteListener != null) {
                            deleteListener.onDelete(uri, dropped, isSuccess);
                        }
                    }
                }).execute(dropped);
            }
        }
    }

    /**
     * Writes the map to the given file in the app's private files.
     */
    synchronized void save(final Context context, final String filename) throws IOException {
        final StringBuilder text = new StringBuilder();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            text.append(item.status.name()).append('\t').append(item.available).append('\t')
                    .append(item.progress).append('\t').append(e.getKey()).append('\t')
                    .append(item.path).append('\n');
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map from the given file in the app's private files.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(final Context context, final String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.length() == 0) {
                    continue;
                }
                final String[] f = line.split("\t", 5);
                final CacheItem item = CacheItem.empty();
                try {
                    item.status = CacheItem.CacheStatus.valueOf(f[0]);
                    item.available = Boolean.parseBoolean(f[1]);
                    item.progress = Integer.parseInt(f[2]);
                    item.path = f[4];
                } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ex) {
                    throw new IOException("Bad line in " + filename + ": " + line);
                }
                map.items.put(f[3], item);
            }
        }
        return map;
    }
}
