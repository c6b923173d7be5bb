/*
 * Handles each request on an IntentService worker thread, one at a time. Every non-null request
 * gets exactly one broadcast, and the map is registered only when it loads fully.
 */
package com.draderen.iualbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into a new map, registers it under
 * that name (see {@link AudioCacheService#registerCacheMap}) and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster needs the service's context, which is first available here.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is skipped and nothing is broadcast.
        if (intent == null) {
            return;
        }
        final String filename;
        final Intent extras;
        String action;
        filename = intent.getStringExtra("com.draderen.iualbumoffline.extra.FILENAME");
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            action = "com.draderen.iualbumoffline.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.draderen.iualbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            // This also covers a bad line, which AudioCacheMap.load reports as an IOException.
            e.printStackTrace();
            action = "com.draderen.iualbumoffline.AudioCacheLoader.broadcast.ERROR";
        }
        extras = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
        extras.addCategory(Intent.CATEGORY_DEFAULT);
        extras.putExtra("com.draderen.iualbumoffline.extra.FILENAME", filename);
        // The request's flag is passed through unchanged, or false when it is absent.
        extras.putExtra("com.draderen.iualbumoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.draderen.iualbumoffline.extra.MERGE_AND_DELETE", false));
        broadcaster.sendBroadcast(extras);
    }
}
