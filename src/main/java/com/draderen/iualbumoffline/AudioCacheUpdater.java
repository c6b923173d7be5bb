package com.draderen.iualbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records downloads in a cache file other than the current one.
 * <p>
 * SET_DOWNLOADED records KEY as downloaded and available at PATH in the cache file
 * AUDIO_CACHE_FILENAME, and saves that file. It broadcasts SAVED or ERROR carrying the request's
 * extras. It is started with startForegroundService, so it enters the foreground on the
 * audio_cache channel while it works.
 */
public class AudioCacheUpdater extends IntentService
{
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null
                || !"com.draderen.iualbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename;
        final String key;
        final Intent extras;
        String action = "com.draderen.iualbumoffline.AudioCacheUpdater.broadcast.ERROR";
        filename = intent.getStringExtra("com.draderen.iualbumoffline.extra.AUDIO_CACHE_FILENAME");
        key = intent.getStringExtra("com.draderen.iualbumoffline.extra.KEY");
        try {
            // A map registered under the name is the file's newest content; otherwise the file is
            // read, and a missing file starts a new map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.draderen.iualbumoffline.extra.PATH"));
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, filename);
            action = "com.draderen.iualbumoffline.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        extras = new Intent(action);
        extras.addCategory(Intent.CATEGORY_DEFAULT);
        extras.putExtras(intent);
        broadcaster.sendBroadcast(extras);
    }
}
