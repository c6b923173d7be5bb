package com.draderen.iualbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME (see {@link AudioCacheService#getCacheMap}) to
 * that file in the app's private files, and broadcasts SAVED or ERROR with FILENAME.
 * <p>
 * It is started with startForegroundService, so it enters the foreground on the audio_cache
 * channel while it works.
 */
public class AudioCacheSaver extends IntentService
{
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Called for each start, as startForegroundService requires; the foreground ends when the
        // service stops after its last save.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename;
        final AudioCacheMap map;
        final Intent extras;
        String action = "com.draderen.iualbumoffline.AudioCacheSaver.broadcast.ERROR";
        filename = intent.getStringExtra("com.draderen.iualbumoffline.extra.FILENAME");
        map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.save(this, filename);
                action = "com.draderen.iualbumoffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        extras = new Intent(action);
        extras.addCategory(Intent.CATEGORY_DEFAULT);
        extras.putExtra("com.draderen.iualbumoffline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(extras);
    }
}
