/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by uri, each map tied to a named cache
 * file, and runs downloads, loads and saves by starting FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater with intents. Results come back as local broadcasts to
 * four inner receivers, which update the current map, adjust the pending-download set and counter,
 * and rebroadcast AudioCache events for the rest of the app. The map in use, currentFilename, the
 * pending set and the saving, loading and queued filenames are shared by all receivers and API
 * methods. lastChangeTime and lastSavedTime decide whether a save is needed. onCreate must run
 * before any result arrives, because it creates the broadcast manager and registers the receivers.
 */
package com.torvara.songs.zahrahits;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheApi calls are handed to cacheMap; when the map is null, as it is after onDestroy, they
 * return defaults ("", false, CacheItem.empty()) or do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Attached to every map this service creates or adopts: the constructor default,
     * switchCacheFile and the merge-and-delete load. Deletions the map reports through
     * DeleteCallback become DELETED broadcasts, or an ERROR broadcast whose message includes the
     * path.
     */
    private AudioCacheMap.DeleteCallback evictionCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Set in onCreate; every receiver registration and every send goes through it, so these
     * broadcasts stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    /**
     * Created on first use by getNotificationBuilder and then reused, so the start of a download
     * and its progress updates edit the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional second listener. When non-null it gets each status change after the STATUS_CHANGE
     * broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Uris whose download is in flight, added when a download is started here and again on the
     * DOWNLOADING event. It is set back to null whenever it becomes empty, so every reader must
     * allow for null, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file being saved, "" when no save runs. startSaver refuses a second save
     * of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the cache file being loaded, "" when idle. loadCache refuses a name equal to it, and
     * the loader receiver uses it to match CANCELLED, FILE_NOT_FOUND and ERROR results.
     */
    private String loadingFilename;
    /**
     * A load waiting for the running save to end. The saver receiver starts it on SAVED, CANCELLED
     * or ERROR and then clears it.
     */
    private String queuedLoadFilename = "";

    /**
     * Counts downloads started through showForegroundNotification. When a terminal event takes it
     * to 0 or below, it is clamped to 0, a dirty map is saved and the foreground notification is
     * removed.
     */
    private int activeDownloads;

    /**
     * Map for currentFilename. switchCacheFile and the merge-and-delete load replace it, and
     * onDestroy sets it to null, which is why the API methods check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), evictionCallback);
    /**
     * Cache file the current map belongs to, "" until switchCacheFile runs. Each download intent
     * carries this value, so its later events can be matched against it.
     */
    String currentFilename = "";

    /**
     * Process-wide registry of maps by cache file name, created on the first put. startSaver
     * registers the map here before starting the saver, and the loader paths look maps up here by
     * filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Wall-clock milliseconds of the last status change, merge or load. isDirty compares it with
     * lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;

    /**
     * Installed as the map's status listener. Each change first moves lastChangeTime, which makes
     * the cache dirty, then is broadcast as STATUS_CHANGE and passed on to statusListener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(uri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Size argument given to each AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Android creates services through a public no-argument constructor; all setup is done in
     * onCreate.
     */
    public AudioCacheService() {
    }

    /**
     * Handles FileDownloader events. An event is handled when it is tagged with the current cache
     * filename or its uri is already in the current map; anything else is ignored, apart from the
     * DOWNLOADED forwarding below and the count of pending downloads that end otherwise.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            final String filename = intent.getStringExtra("com.torvara.songs.zahrahits.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra gives false. Such events, and events from downloads tagged
            // with an earlier cache file, are then matched only by whether the uri is in the
            // current map.
            boolean filenameMatchesCurrent = (filename != null && filename.equals(currentFilename));
            // Marks the uri DOWNLOADING and records it as pending, so its terminal event later
            // lowers activeDownloads. The pending set keeps one entry per uri, however many
            // DOWNLOADING events arrive.
            if ("com.torvara.songs.zahrahits.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String uri = intent.getStringExtra("com.torvara.songs.zahrahits.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (filenameMatchesCurrent || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.torvara.songs.zahrahits.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            // For a matched uri, the item is pinned and set DOWNLOADED. If AUTOPLAY is set, the
            // AUTOPLAY_INTENT is sent, and a cancelled PendingIntent is ignored.
            if ("com.torvara.songs.zahrahits.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.torvara.songs.zahrahits.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (filenameMatchesCurrent || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.torvara.songs.zahrahits.extra.TO_PATH");
                        cacheMap.setPinned(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.torvara.songs.zahrahits.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.torvara.songs.zahrahits.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Read before the uri leaves pendingDownloads, because isPending would be
                        // false afterwards. A matching filename counts as pending even if the uri
                        // was never added.
                        boolean wasPending = filenameMatchesCurrent || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // Only downloads counted as pending lower activeDownloads. The last one to
                        // end saves a dirty map and takes the service out of the foreground.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with a different cache file is handed to AudioCacheUpdater
                    // so that file records it. This needs a non-empty filename, uri and path; an
                    // event missing any of them is dropped here.
                    if (!filenameMatchesCurrent) {
                        String path = intent.getStringExtra("com.torvara.songs.zahrahits.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                            uri != null && !uri.isEmpty() &&
                            path != null && !path.isEmpty()) {

                            final Intent notifyIntent = new Intent(
                                "com.torvara.songs.zahrahits.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // put in the extras
                            if (intent != null) {
                                // Copies every extra of the downloader's intent, AUTOPLAY and
                                // AUTOPLAY_INTENT included, before the fields below are set or
                                // overwritten.
                                notifyIntent.putExtras(intent.getExtras());
                            }
                            // A uri in the current map has autoplayed above: the updater only records it.
                            if (cacheMap.contains(uri)) {
                                notifyIntent.removeExtra("com.torvara.songs.zahrahits.extra.AUTOPLAY");
                            }
                            // send target file name
                            notifyIntent.putExtra("com.torvara.songs.zahrahits.extra.AUDIO_CACHE_FILENAME", filename);
                            // send file to update
                            notifyIntent.putExtra("com.torvara.songs.zahrahits.extra.KEY", uri);
                            notifyIntent.putExtra("com.torvara.songs.zahrahits.extra.PATH", path);

                            // From Android O a service started this way must call startForeground
                            // soon after it starts; ContextCompat falls back to startService on
                            // older versions.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, notifyIntent);
                        }
                    }
                }
            }
            // Shows the file name part of TO_PATH and the byte progress in the shared download
            // notification.
            if ("com.torvara.songs.zahrahits.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String uri = intent.getStringExtra("com.torvara.songs.zahrahits.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (filenameMatchesCurrent || cacheMap.contains(uri)) {
                        long progressBytes = intent.getLongExtra("com.torvara.songs.zahrahits.extra.PROGRESS_BYTES", 0);
                        long maxBytes = intent.getLongExtra("com.torvara.songs.zahrahits.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.torvara.songs.zahrahits.extra.TO_PATH");
                        String filenameText = "";
                        if (filePath != null) {
                            // Looks for '/' first and then '\\'. For example "/sdcard/cache/a.mp3"
                            // gives "a.mp3", and a path with neither separator is shown whole.
                            int filenameStart = filePath.lastIndexOf('/');
                            if (filenameStart < 0) {
                                filenameStart = filePath.lastIndexOf('\\');
                            }
                            if (filenameStart >= 0) {
                                filenameText = filePath.substring(filenameStart + 1);
                            } else {
                                filenameText = filePath;
                            }
                        }
                        // setProgress takes int values, so the long byte counts are cast. A
                        // missing TOTAL_BYTES gives 0 for max, and indeterminate is false.
                        Notification notification = getNotificationBuilder().setContentText(filenameText)
                            .setProgress((int)maxBytes, (int)progressBytes, false).build();
                        // Uses the same id as the foreground notification, so the update replaces
                        // that notification's content.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Only a matched uri is set CANCELLED, but the pending count below is updated whether
            // or not the uri matched.
            if ("com.torvara.songs.zahrahits.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.torvara.songs.zahrahits.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (filenameMatchesCurrent || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    }
                    // Unlike DOWNLOADED, the pending entry is removed only when wasPending is
                    // true. A download that a cache-file switch left out of the map counts too.
                    boolean wasPending = filenameMatchesCurrent || isPending(uri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // For a matched uri, sets ERROR and rebroadcasts the downloader's message if there is
            // one, otherwise sends broadcastError. The pending bookkeeping after that is the same
            // as for CANCELLED.
            if ("com.torvara.songs.zahrahits.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.torvara.songs.zahrahits.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (filenameMatchesCurrent || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.torvara.songs.zahrahits.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // the message is sent in the file extra
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.torvara.songs.zahrahits.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.torvara.songs.zahrahits.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    boolean wasPending = filenameMatchesCurrent || isPending(uri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the name in savingFilename only. Every matching result
     * frees savingFilename and then starts any queued load, so a queued load waits until the save
     * ends. Only SAVED moves lastSavedTime, so after a cancelled or failed save the cache stays
     * dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.torvara.songs.zahrahits.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.torvara.songs.zahrahits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Taken when SAVED is received; isDirty stays false until the next status
                    // change, merge or load moves lastChangeTime past it.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        // loadCache clears queuedLoadFilename itself when it starts that name. The
                        // assignment after it also clears the name when loadCache refuses it
                        // because the same name is already loading.
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.torvara.songs.zahrahits.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.torvara.songs.zahrahits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.torvara.songs.zahrahits.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.torvara.songs.zahrahits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. A plain LOADED counts only when its filename
     * is currentFilename. A MERGE_AND_DELETE result for a different file combines the current map
     * with the loaded one, deletes that file and marks it not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.torvara.songs.zahrahits.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.torvara.songs.zahrahits.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.torvara.songs.zahrahits.extra.MERGE_AND_DELETE", false)) {
                        boolean shouldProcess = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the cacheMaps registry. If nothing is
                            // registered under filename, nothing changes and no LOADED is
                            // broadcast.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteCallback = evictionCallback;
                                    map.statusListener = statusCallback;
                                    // mergeFrom is skipped when the two are the same object.
                                    // Otherwise the map in use is merged into the loaded map
                                    // before that map takes its place.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    // The adopted map is registered under currentFilename, the
                                    // file this service works with, not under the loaded filename.
                                    putCacheMap(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The file is deleted by a FileDeleteTask and the
                                // outcome is not used.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // result is ignored
                                        }
                                    }).execute(path);
                                }
                                // Written to SharedPreferences so isMarkedNotFound reports true
                                // for this name from now on. The registry entry for the name is
                                // dropped too.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                shouldProcess = true;
                            }
                        }
                        if (shouldProcess) {
                            // The merge changed the current map, so moving lastChangeTime makes
                            // the next saveIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // LOADED for a file that is no longer current is dropped, and
                        // loadingFilename stays set for it.
                        if (filename.equals(currentFilename)) {
                            // With seed true, switchCacheFile merges the map in use into the map
                            // registered under filename and makes it current. If no map is
                            // registered, it creates an empty one and calls loadCache, which is
                            // refused while loadingFilename still holds this name. That field is
                            // cleared only after this step.
                            switchCacheFile(filename, true);

                            if (filename != null && filename.equals(queuedLoadFilename)) {
                                queuedLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.torvara.songs.zahrahits.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.torvara.songs.zahrahits.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.torvara.songs.zahrahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String filename = intent.getStringExtra("com.torvara.songs.zahrahits.extra.FILENAME");
                if (intent.getBooleanExtra("com.torvara.songs.zahrahits.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.torvara.songs.zahrahits.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.torvara.songs.zahrahits.extra.FILENAME");
                if (!intent.getBooleanExtra("com.torvara.songs.zahrahits.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads tagged with another cache file. If the uri
     * is also in the current map, the DOWNLOADED handler has already removed it from the pending
     * set and lowered the count, so isPending is false here and nothing is counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.torvara.songs.zahrahits.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.torvara.songs.zahrahits.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.torvara.songs.zahrahits.extra.PATH");

                    // SAVED sends the autoplay PendingIntent when asked. For a uri in the current
                    // map, AUTOPLAY was removed before the updater started, because that uri has
                    // already autoplayed.
                    if (intent.getBooleanExtra("com.torvara.songs.zahrahits.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.torvara.songs.zahrahits.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // SAVED always broadcasts DOWNLOADED; only a uri still pending here also
                    // updates the pending set and counter.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // not an active download, so just broadcast the download event
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.torvara.songs.zahrahits.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.torvara.songs.zahrahits.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.torvara.songs.zahrahits.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.torvara.songs.zahrahits.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder that holds this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up, in order, the map directory, the broadcast manager, the notification channel and
     * the current map, then registers the four receivers. Each receiver is registered only while
     * its field is null, so running this again does not register it twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.setDirectory(this);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O. The id "audio_cache" must match the one
        // getNotificationBuilder uses. Low importance, secret lockscreen visibility and no badge,
        // lights or vibration keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or AudioCacheMap.emptyMap is replaced with a new map before the status
        // listener is attached, so the shared empty map never gets this service's listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), evictionCallback);
        }
        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.torvara.songs.zahrahits.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.torvara.songs.zahrahits.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.torvara.songs.zahrahits.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.torvara.songs.zahrahits.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.torvara.songs.zahrahits.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.torvara.songs.zahrahits.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torvara.songs.zahrahits.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torvara.songs.zahrahits.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clears the saving name when the saver receiver is first registered.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.torvara.songs.zahrahits.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torvara.songs.zahrahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.torvara.songs.zahrahits.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torvara.songs.zahrahits.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.torvara.songs.zahrahits.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.torvara.songs.zahrahits.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.torvara.songs.zahrahits.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result touches the map while it is taken down. Next
     * a dirty map is saved, then its callbacks are detached and the field is cleared; from then on
     * the API methods return their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged, so startSaver does not refuse the final save because a
            // save of the same file was still marked as running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap and currentFilename are still set; after the next lines there would
        // be no map to save.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Works on the intent's action. SAVE_CACHE and LOAD_CACHE use currentFilename when FILENAME is
     * missing or empty, and DOWNLOAD and DELETE go to the API methods. START_NOT_STICKY means the
     * system does not restart the service after killing it unless start intents are still waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String intentAction = intent.getAction();
        if (intentAction.equals("com.torvara.songs.zahrahits.AudioCache.action.START")) {
            // just starting the service
        } else if (intentAction.equals("com.torvara.songs.zahrahits.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torvara.songs.zahrahits.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save starts only when isDirty. Without it the save always
            // starts, still subject to startSaver's checks.
            boolean onlyIfChanged = intent.getBooleanExtra("com.torvara.songs.zahrahits.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        } else if (intentAction.equals("com.torvara.songs.zahrahits.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torvara.songs.zahrahits.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (intentAction.equals("com.torvara.songs.zahrahits.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (intentAction.equals("com.torvara.songs.zahrahits.AudioCache.action.DOWNLOAD")) {
            String downloadUri = intent.getStringExtra("com.torvara.songs.zahrahits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torvara.songs.zahrahits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torvara.songs.zahrahits.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.torvara.songs.zahrahits.extra.AUTOPLAY_INTENT");
            download(downloadUri, overwrite, autoplay, pendingIntent);
        } else if (intentAction.equals("com.torvara.songs.zahrahits.AudioCache.action.DELETE")) {
            deleteCachedItem(intent.getStringExtra("com.torvara.songs.zahrahits.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves under currentFilename only when dirty. With currentFilename "" or a null map,
     * startSaver does nothing.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sends the status by its enum name and the uri in the FILE extra.
     */
    private void broadcastStatusChanged(String uri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.torvara.songs.zahrahits.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvara.songs.zahrahits.extra.STATUS", status.name());
        intent.putExtra("com.torvara.songs.zahrahits.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the item is cached and its file still exists, so no download is
     * started.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.torvara.songs.zahrahits.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvara.songs.zahrahits.extra.FROM_URI", uri);
        intent.putExtra("com.torvara.songs.zahrahits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.torvara.songs.zahrahits.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvara.songs.zahrahits.extra.FROM_URI", uri);
        intent.putExtra("com.torvara.songs.zahrahits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.torvara.songs.zahrahits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvara.songs.zahrahits.extra.FROM_URI", uri);
        intent.putExtra("com.torvara.songs.zahrahits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.torvara.songs.zahrahits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvara.songs.zahrahits.extra.FROM_URI", uri);
        intent.putExtra("com.torvara.songs.zahrahits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvara.songs.zahrahits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvara.songs.zahrahits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvara.songs.zahrahits.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvara.songs.zahrahits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvara.songs.zahrahits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvara.songs.zahrahits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends FILE as an empty string and no ERROR_MESSAGE. broadcastErrorMessage uses the same
     * action with FILE set to the uri, and the downloader ERROR path puts its message in FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torvara.songs.zahrahits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvara.songs.zahrahits.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.torvara.songs.zahrahits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvara.songs.zahrahits.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.torvara.songs.zahrahits.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, a change at 1000 ms and a save at 1500 ms gives false, and a further change at
     * 1600 ms gives true. A change in the same millisecond as the save is not seen as dirty.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Ignores empty names and a name that is already loading. loadingFilename is set before
     * startService, so repeat requests are refused until a loader result clears it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.torvara.songs.zahrahits.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * The map is registered under filename before AudioCacheSaver starts, because the saver's
     * intent carries only the name. A save of a name that is already saving is refused.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.torvara.songs.zahrahits.extra.FILENAME", filename);
            savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Built once as an ongoing, alert-once notification with the system download icon and no
     * timestamp. Callers set the content text for each download start and progress update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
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
     * Called for each download started, which increments activeDownloads. The count returns to 0
     * through the terminal download events for pending uris.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null-safe for both the set and the uri, so it can be called at any time.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * The set is created on demand, because it is set back to null whenever it empties.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns true when the uri is already pending, when it is cached and its file exists (status
     * READY, ALREADY_IN_CACHE sent), or when a new download was started. Returns false for a null
     * map, an empty uri or caching disabled. A cached item whose file is missing is downloaded
     * again, even without overwrite.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite && cacheMap.isCached(uri)) {
                String existingPath = cacheMap.getPath(uri);
                if (new File(existingPath).exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, existingPath);
                    return true;
                }
            }
            if (CacheSettings.isEnabled()) {
                // if not cached or overwrite is set
                // download the item to a file
                cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                // Creates the cache directory if it is missing, so the downloader can write the
                // file.
                new File(cacheMap.getDirectory()).mkdirs();
                // The new path is stored in the map first, and TO_PATH reads it back from the map.
                String path = cacheMap.generatePath(uri);
                cacheMap.setPath(uri, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.torvara.songs.zahrahits.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.torvara.songs.zahrahits.extra.TO_PATH", cacheMap.getPath(uri));
                downloadIntent.putExtra("com.torvara.songs.zahrahits.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.torvara.songs.zahrahits.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file in use; the receiver compares this tag
                // with currentFilename to route the results.
                downloadIntent.putExtra("com.torvara.songs.zahrahits.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.torvara.songs.zahrahits.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.torvara.songs.zahrahits.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.torvara.songs.zahrahits.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypeList = new ArrayList<>();
                // Responses of type text/html are listed as unacceptable for the downloader.
                unacceptableMimeTypeList.add("text/html");
                downloadIntent.putStringArrayListExtra("com.torvara.songs.zahrahits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypeList);
                // The foreground notification and the counter are for a download really started.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // Added after the downloader is started; the DOWNLOADING event adds the same uri
                // again, and the set keeps a single entry.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * A null map removes the key, and a null or empty key is ignored. The registry is a
     * ConcurrentHashMap, so it can be shared across threads.
     */
    public static void putCacheMap(String key, AudioCacheMap audioCacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(key, audioCacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key and before the registry exists.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() == 0) {
            return null;
        } else if (cacheMaps != null) {
            return cacheMaps.get(key);
        } else {
            return null;
        }
    }

    /**
     * Reads the flag that markNotFound writes, in preferences named after this class under
     * "notfound_" plus the name; for example "songs" gives "notfound_songs". Here filename must be
     * non-null.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * apply stores the change in memory at once and writes it to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A plain download request: no overwrite, no autoplay.
     */
    @Override
    public final boolean requestDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true for any cached uri and false otherwise, including when caching is disabled. An
     * existing file is deleted in the background, and the result later arrives as DELETED or as an
     * error message. A file that is already gone is unpinned and set READY at once, without a
     * DELETED broadcast.
     */
    @Override
    public final boolean deleteCachedItem(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isEnabled()) {
            if (cacheMap.isCached(uri)) {
                // delete file from disk
                // With an empty path nothing is changed, but true is still returned.
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The map is held here, as onDestroy may clear the field before the result.
                        final AudioCacheMap map = cacheMap;
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    map.setPinned(uri, false);
                                    map.setStatus(uri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setPinned(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" once the map is gone.
     */
    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * seed decides whether the map in use is merged into a map already registered under filename.
     * A new map starts empty, is registered and is filled by a load of the file. currentFilename
     * is set last, after cacheMap is in place.
     */
    final void switchCacheFile(String filename, boolean seed) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), evictionCallback);
            cacheMap.statusListener = statusCallback;

            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteCallback = evictionCallback;
            map.statusListener = statusCallback;
            if (seed && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Returns CacheItem.empty() once the map is gone.
     */
    @Override
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * The setters below do nothing once the map is gone; status changes made through the map reach
     * statusCallback and make the cache dirty.
     */
    @Override
    public final void setItemProgress(String uri, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, percent);
        }
    }

    @Override
    public final void setItemProgressWithStatus(String uri, int percent, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, percent, status);
        }
    }

    @Override
    public final void setItemPinned(String uri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(uri, pinned);
        }
    }

    /**
     * Both checks return false once the map is gone.
     */
    @Override
    public final boolean containsItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    @Override
    public final boolean isItemCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Both string getters return "" once the map is gone.
     */
    @Override
    public final String getItemPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    @Override
    public final String getItemFilename(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilename(uri);
        }
        return "";
    }
}
