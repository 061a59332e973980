/*
 * Runs on the IntentService worker thread after each start has raised the shared foreground
 * notification. It takes the map AudioCacheService has registered for the file, else reads the
 * file with AudioCacheLoader.read, else starts an empty map. It records the download through
 * setPath, setPinned and setStatus, then writes the whole map with AudioCacheSaver.write.
 */
package com.torvara.songs.zahrahits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in the cache file it was tagged with (AUDIO_CACHE_FILENAME): marks
 * KEY downloaded at PATH in that file's map, registered or read from the file, saves the file and
 * answers SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvara.songs.zahrahits.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torvara.songs.zahrahits.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map read or created here is used for this update only and never registered, so
                // the change reaches just the file.
                map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Status goes last, so a listener on a registered map that hears DOWNLOADED already
            // finds the path and the pin set.
            map.setPath(key, intent.getStringExtra("com.torvara.songs.zahrahits.extra.PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.torvara.songs.zahrahits.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
