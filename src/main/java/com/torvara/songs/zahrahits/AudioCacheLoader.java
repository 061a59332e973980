/*
 * Runs on the IntentService worker thread. It parses the named file into a fresh AudioCacheMap and
 * registers that map with AudioCacheService. It then reports the outcome in a local broadcast that
 * carries the filename and the request's merge-and-delete flag. AudioCacheUpdater reuses read for
 * files whose map is not registered.
 */
package com.torvara.songs.zahrahits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and answers LOADED;
 * FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.torvara.songs.zahrahits.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.torvara.songs.zahrahits.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // There is no delete callback: if the file holds more items than defaultCacheSize, older
        // unpinned items are evicted while reading and their files are deleted without notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // Reads through AtomicFile, the same wrapper AudioCacheSaver.write commits with, so only
        // completed writes are read.
        map.readJson(new String(new AtomicFile(context.getFileStreamPath(filename)).readFully(), "UTF-8"));
        return map;
    }
}
