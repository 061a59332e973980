/*
 * Saves a registered cache map on the IntentService worker thread. onHandleIntent looks the map up
 * by filename in AudioCacheService, writes its JSON through an AtomicFile and broadcasts the
 * outcome locally with the filename. Every start promotes the service to the foreground.
 * AudioCacheUpdater reuses write and showNotification.
 */
package com.torvara.songs.zahrahits;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder and answers
 * SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.torvara.songs.zahrahits.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so each start brings the service to the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before super queues the intent, so the
        // notification is up before the worker starts.
        showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                // A missing map is reported as ERROR through the same path as a failed write.
                throw new IOException("no map for " + filename);
            }
            write(this, filename, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.torvara.songs.zahrahits.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        // startWrite keeps the previous contents as a backup and finishWrite commits, so a reader
        // gets either the old file or the complete new one.
        FileOutputStream out = file.startWrite();
        out.write(map.toJson().getBytes("UTF-8"));
        file.finishWrite(out);
    }

    /**
     * The foreground notification of the cache's saver and updater, in AudioCacheService's channel.
     */
    static void showNotification(Service service) {
        // The same notification id on every call updates one notification rather than adding new
        // ones.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }
}
