/*
 * Robolectric tests of copying a song into a public media folder and making it the notification,
 * alarm or ringtone through the activity's menu, and of the cases where the app must set nothing.
 * The nested Media provider is registered under MediaStore.AUTHORITY and keeps every inserted row
 * in memory. A test reads the id at the end of RingtoneManager's default URI and checks the row
 * the app inserted under it. setUp leaves storage mounted, the storage permission granted and the
 * write-settings app-op allowed, and records every local broadcast of SetRingtoneService. Each
 * refusal test takes away one of these and checks the outcome with assertNothingSet.
 */
package com.torvara.songs.zahrahits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private AppHarness h;
    private Media media;
    /**
     * Actions of the received SetRingtoneService broadcasts, in the order they came; tests take
     * them from the front so each case checks only its own.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** The device's media store, as far as the app and RingtoneManager use it. */
    public static class Media extends ContentProvider {
        /**
         * Inserted rows, keyed by the id insert gave them; only delete removes them.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();
        /**
         * Last id handed out. It starts at 0 and only grows, so the first insert of a test gets id
         * 1 and an id freed by delete is never reused.
         */
        long lastId;
        /**
         * When true, insert stores nothing and returns null, which is how a test makes the media
         * store fail an insert.
         */
        boolean refuse;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            if (refuse) return null;
            rows.put(++lastId, values);
            return ContentUris.withAppendedId(uri, lastId);
        }
        @Override public String getType(Uri uri) {
            // The MIME type is whatever the app put in the row whose id ends the URI.
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public int delete(Uri uri, String where, String[] args) {
            int n = rows.size();
            // The URI and the where clause are ignored: every row whose DATA equals the first
            // argument goes, so deleting by a file's path removes all rows for that file. With
            // three rows of which one matches, 3 minus 2 returns 1.
            rows.values().removeIf(v -> v.getAsString(MediaStore.MediaColumns.DATA).equals(args[0]));
            return n - rows.size();
        }
        /**
         * Queries and updates are not served: query gives no cursor and update changes no row.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void serverDown() {
        // Pairs with AppHarness.serverUp in setUp and runs after every test, whether it passed or
        // not.
        AppHarness.serverDown();
    }

    @Before
    public void setUp() throws Exception {
        // Storage state and the provider are set before launch, so the activity starts with them
        // in place. Each test gets a fresh Media instance, so ids restart at 1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        AppHarness.serverUp();
        h = AppHarness.launch();
        // Granted and allowed by default, so a test that checks a refusal takes away only that one
        // thing.
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the action is kept; the intents themselves are dropped.
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void setsSongAsNotificationAlarmAndRingtone() throws Exception {
        // Each case holds the menu item id, the RingtoneManager type, the public directory the
        // file must land in, and the MediaStore flag column the row must carry. Menu.FIRST is the
        // ringtone item, Menu.FIRST + 1 the notification item and Menu.FIRST + 2 the alarm item.
        Object[][] cases = {
            {Menu.FIRST + 1, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
            {Menu.FIRST + 2, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                    MediaStore.Audio.AudioColumns.IS_ALARM},
            {Menu.FIRST, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                    MediaStore.Audio.AudioColumns.IS_RINGTONE}};
        byte[] song;
        // The bundled asset's bytes, used to check that each copied file is identical.
        try (InputStream in = h.app.getAssets().open("audio/morning.mp3")) {
            song = in.readAllBytes();
        }
        for (Object[] c : cases) {
            // Position 0 is the song titled Morning Song. Each case must copy it as morning.mp3
            // into its own directory and make its row the default for that type.
            h.select((Integer) c[0], 0);
            File file = new File(Environment.getExternalStoragePublicDirectory((String) c[2]), "morning.mp3");
            assertArrayEquals(song, Files.readAllBytes(file.toPath()));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(h.app, (Integer) c[1]);
            ContentValues row = media.rows.get(ContentUris.parseId(uri));
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Morning Song", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsBoolean((String) c[3]));
            // Each case gives exactly one success broadcast; removing it leaves the list empty for
            // the next case.
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.remove(0));
        }
        // Setting the same song as notification again must not add a row. Ids 1 to 3 are taken, so
        // the new row gets id 4 and an older row must have gone to keep the size at 3.
        h.select(Menu.FIRST + 1, 0);
        assertEquals(3, media.rows.size());
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(4, ContentUris.parseId(notification));

        // With inserts refused, the app must broadcast an error and leave the notification default
        // at the row with id 4.
        media.refuse = true;
        h.select(Menu.FIRST + 1, 1);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(broadcasts.size() - 1));
        assertEquals(notification, RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_NOTIFICATION));

        media.refuse = false;
        // Position 2 is the remote song. Its copy must match stubs/www/hit.mp3, read from the
        // working directory, and its row must be titled Zahra - The Hit.
        h.select(Menu.FIRST + 2, 2);
        File hit = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "hit.mp3");
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/hit.mp3").toPath()), Files.readAllBytes(hit.toPath()));
        ContentValues row = media.rows.get(ContentUris.parseId(
                RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_ALARM)));
        assertEquals(hit.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Zahra - The Hit", row.getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void asksForWriteSettingsFirst() {
        // With the app-op errored, the menu item must first ask in a dialog, and the negative
        // button starts nothing.
        allowWriteSettings(false);
        h.select(Menu.FIRST + 1, 0);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(h.activity).getNextStartedActivity());

        h.select(Menu.FIRST + 1, 0);
        // The positive button opens the system write-settings screen for a result with request
        // code 50, and still sets nothing.
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult opened = shadowOf(h.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.intent.getAction());
        assertEquals(50, opened.requestCode);
        assertNothingSet();

        // Once the app-op is allowed, delivering that result carries on with the pending
        // notification, even though result code 0 is RESULT_CANCELED. The fresh provider gives the
        // row id 1.
        allowWriteSettings(true);
        h.activity.onActivityResult(50, 0, null);
        h.pump();
        assertEquals(1, media.rows.size());
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(
                h.app, RingtoneManager.TYPE_NOTIFICATION)));
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        // With the permission denied the app must ask for it. Request code 2 is the one the result
        // has to carry back.
        shadowOf(h.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        h.select(Menu.FIRST + 1, 0);
        assertEquals(2, shadowOf(h.activity).getLastRequestedPermission().requestCode);
        // A denial must end the request without copying, inserting or broadcasting.
        h.activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        h.pump();
        assertNothingSet();
    }

    @Test
    public void refusesLiveStreamNoStorageAndRingtoneWithoutPhone() {
        // Position 3 is the live stream, which is refused with a toast.
        h.select(Menu.FIRST + 1, 3);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // Unmounted storage refuses the alarm. Storage is mounted again before the ringtone check,
        // so only the missing phone can cause the third toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        h.select(Menu.FIRST + 2, 0);
        assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        h.select(Menu.FIRST, 0);
        assertEquals("A ringtone can only be set on a device with a phone", ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    /**
     * Clicks a button of the latest dialog, then pumps so that whatever the click posts has run
     * before the next assertion.
     */
    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        h.pump();
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app-op for this process's uid and package; MODE_ERRORED is used
        // for refused.
        shadowOf((AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void assertNothingSet() {
        assertTrue(media.rows.isEmpty());
        // 1, 2 and 4 are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        for (int type : new int[] {1, 2, 4}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, type));
        }
        // No broadcast at all, success or error, may have been received since setUp.
        assertTrue(broadcasts.isEmpty());
    }
}
