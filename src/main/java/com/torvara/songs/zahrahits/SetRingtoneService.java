/*
 * Runs as an IntentService, so requests are handled one at a time on its worker thread, in arrival
 * order. onHandleIntent picks the public folder from the ringtone type. It fills a file there, by
 * HTTP download for remote items or by copying an asset for local ones. insertSound then registers
 * the file, and the file becomes the default sound for that type. Exactly one local broadcast
 * follows every handled request: RINGTONE_SET when the MediaStore insert returned a URI, and ERROR
 * otherwise.
 */
package com.torvara.songs.zahrahits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore as that kind of sound and makes it the default sound of its RingtoneManager type.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.torvara.songs.zahrahits.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * One shared, stateless listener for all downloads: it reads in 64 KiB chunks, ignores the
     * total size and answers false to every progress report.
     */
    private static final HttpDownloader.DownloadListener LISTENER = new HttpDownloader.DownloadListener() {
        @Override
        public int getBufferSize() {
            return 65536;
        }

        @Override
        public boolean onProgress(long bytesSoFar) {
            return false;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type falls back to TYPE_RINGTONE. Any value other than notification or alarm
        // also selects the Ringtones folder, and that same value is still passed on to
        // setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and only changes after the default has been set, so every failure path
        // reports ERROR.
        String action = BROADCAST_ERROR;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES);
            // Creates the folder if it is absent. If it cannot be made, writing the file below
            // throws an IOException, which ends in the ERROR broadcast.
            dir.mkdirs();
            // The file is named after the last path segment of the item's uri, so a uri ending in
            // /songs/hit.mp3 gives hit.mp3. The asset copy overwrites any existing file of that
            // name.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            if (item.isRemote()) {
                HttpDownloader.download(item.uri, file, "audio/*", null, LISTENER);
            } else {
                // Local items are read from the assets at <EXTRA_AUDIO_FOLDER>/<uri>. A missing
                // asset makes open throw an IOException.
                copy(getAssets().open(intent.getStringExtra(EXTRA_AUDIO_FOLDER) + "/" + item.uri), file);
            }
            // When the insert yields no URI, no default is set and ERROR is sent.
            Uri uri = insertSound(file, item.title, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            // Only I/O and permission failures are caught here. Any other exception, such as one
            // from a null item, leaves onHandleIntent without sending a broadcast.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT as well, or this broadcast will not match
        // it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Replaces the file's MediaStore entry with one that marks it as a sound of the given type. */
    private Uri insertSound(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is guessed from the file extension and is null for an extension the JDK
        // does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // Exactly one IS_* flag is true for the three known types; TYPE_ALARM, for example, sets
        // only IS_ALARM. Any other type leaves all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Deleting every row with the same DATA path first means repeated requests for one file
        // leave a single MediaStore entry.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        return getContentResolver().insert(table, values);
    }

    /**
     * Copies 8 KiB at a time until read stops returning data. Both streams are closed, and the
     * input is closed even when the output file cannot be opened.
     */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }
}
