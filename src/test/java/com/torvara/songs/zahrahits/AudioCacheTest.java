/*
 * Drives the app's cache and playback through AppHarness against the local server. The actions of
 * local broadcasts are recorded in broadcasts, and every data source MediaPlayer is asked to open
 * is recorded in sources. setUp clears the three cache-map names the tests use and gives every
 * media a 10-second length. tearDown stops the server so the next test starts it afresh. Most
 * tests select context-menu entries on the track list, then check AudioCacheService state, files
 * on disk and broadcast order. The last test exercises AudioCacheMap alone.
 */
package com.torvara.songs.zahrahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String HIT = "http://localhost:8765/hit.mp3";
    private static final String LIVE = "http://localhost:8765/live";
    /**
     * CACHE is the current cache file name. LEGACY is an older name whose contents launch merges
     * into CACHE before deleting it.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String LEGACY = "Audio593322_cache.dat";
    private static final String P = "com.torvara.songs.zahrahits.AudioCache.broadcast.";

    /**
     * Filled on the main thread by the receivers registered in listen, in delivery order.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final List<DataSource> sources = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHarness.serverUp();
        // Every source reports a 10,000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(10_000, 0);
        });
        for (String name : new String[] {CACHE, LEGACY, "other.dat"}) {
            // Resets each name to null so no cache map from an earlier test carries over.
            AudioCacheService.putCacheMap(name, null);
        }
    }

    @After
    public void tearDown() {
        AppHarness.serverDown();
    }

    @Test
    public void downloadIsCachedSavedAndLoadedBackByANewService() throws Exception {
        AppHarness h = AppHarness.launch();
        listen(P + "DOWNLOADED", P + "SAVED", P + "ALREADY_IN_CACHE");
        // The selection on position 3 must not create a cache entry for LIVE.
        h.select(Menu.FIRST + 11, 3);
        assertFalse(h.cacheService.containsItem(LIVE));

        // Position 2 holds HIT. After the pump its download has finished, is pinned and has been
        // written to the CACHE file.
        h.select(Menu.FIRST + 11, 2);
        CacheItem item = h.cacheService.getItem(HIT);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(new File(h.cacheService.getCacheDirectory()), new File(item.path).getParentFile());
        // The sizes match only if the whole body of the server's file was written.
        assertEquals(new File("stubs/www/hit.mp3").length(), new File(item.path).length());
        assertTrue(h.app.getFileStreamPath(CACHE).exists());

        // The same cached uri again yields only ALREADY_IN_CACHE.
        h.select(Menu.FIRST + 11, 2);
        // After that answer, another file of the web host is downloaded, saved, and its notification goes.
        String other = "http://localhost:8765/hits.m3u";
        // Rewriting the playlist item's uri points the next selection on position 2 at the other
        // file.
        Audio593322_PlaylistManager.getCurrentPlaylist().getItem(2).uri = other;
        h.select(Menu.FIRST + 11, 2);
        // The order is exact: each real download gives DOWNLOADED then SAVED, and the repeat gives
        // ALREADY_IN_CACHE alone.
        assertEquals(Arrays.asList(P + "DOWNLOADED", P + "SAVED", P + "ALREADY_IN_CACHE", P + "DOWNLOADED", P + "SAVED"),
                broadcasts);
        NotificationManager notifications = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once all downloads are done, no download notification remains.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // Clearing the static map makes the new service read CACHE back from disk instead of
        // reusing the in-memory map.
        AudioCacheService.putCacheMap(CACHE, null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchCacheFile(CACHE, true);
        // The pump lets the work that switchCacheFile posted finish before the checks.
        h.pump();
        assertTrue(fresh.isItemCached(HIT));
        assertEquals(item.path, fresh.getItemPath(HIT));
        assertTrue(fresh.isItemCached(other));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        AppHarness h = AppHarness.launch();
        // The only source MediaPlayer opens is the cached file's path, never the HIT URL.
        h.select(Menu.FIRST + 10, 2);
        assertTrue(h.cacheService.isItemCached(HIT));
        assertTrue(h.audioService.isPlaying());
        assertEquals(Arrays.asList(DataSource.toDataSource(h.cacheService.getItemPath(HIT))), sources);
    }

    @Test
    public void menuPlaysPausesAndStopsTheTrack() {
        AppHarness h = AppHarness.launch();
        AudioService s = h.audioService;
        // Starts HIT as a stream.
        h.select(Menu.FIRST + 14, 2);
        assertTrue(s.isPlaying() && s.isStreaming());
        // The same selection on another position leaves HIT playing.
        h.select(Menu.FIRST + 15, 0);
        assertTrue(s.isPlaying());
        // On the playing track, the same selection pauses it.
        h.select(Menu.FIRST + 15, 2);
        assertTrue(s.isPaused());
        // Playback resumes. sources still holds a single entry, so HIT is not opened a second
        // time.
        h.select(Menu.FIRST + 13, 2);
        assertTrue(s.isPlaying());
        assertEquals(Arrays.asList(DataSource.toDataSource(HIT)), sources);
        // After this selection the service reports stopped.
        h.select(Menu.FIRST + 16, 2);
        assertTrue(s.isStopped());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndRemovesItsFile() throws Exception {
        // A loopback socket on a port the system picks, with a backlog of 1; only the download
        // connects to it.
        final ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch rest = new CountDownLatch(1);
        new Thread(() -> {
            try (Socket s = slow.accept()) {
                s.getInputStream().read(new byte[4096]);
                OutputStream out = s.getOutputStream();
                // Declares 3 bytes but sends only "a", so the download blocks waiting for "bc".
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 3\r\n\r\na".getBytes());
                out.flush();
                // Signals that the download is already reading the body, so the cancel below
                // arrives mid-transfer.
                started.countDown();
                rest.await();
                out.write("bc".getBytes());
            } catch (Exception ignored) {
            }
        }).start();
        String song = "http://localhost:" + slow.getLocalPort() + "/slow.mp3";
        AppHarness h = AppHarness.launch();
        // The remote song, sent by the slow server; selected without AppHarness.pump, delivered by hand.
        Audio593322_PlaylistManager.getCurrentPlaylist().getItem(2).uri = song;
        listen(FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_DOWNLOADED);
        // Calling onContextItemSelected without pump leaves the intents queued, so they can be
        // taken and delivered by hand in a chosen order.
        h.activity.onContextItemSelected(item(Menu.FIRST + 11, 2));
        Intent download = shadowOf(h.app).getNextStartedService();
        h.activity.onContextItemSelected(item(Menu.FIRST + 12, 2));
        Intent cancel = shadowOf(h.app).getNextStartedService();

        // As the system does: the download runs on the downloader's worker thread, the cancel
        // comes on the main thread, and the service that stopped itself is destroyed.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        // Waits until the server has sent its first byte; the 10-second timeout keeps a stuck
        // download from hanging the test.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        downloader.withIntent(cancel).startCommand(0, 2);
        // The cancel makes the service stop itself, and destroy then plays the system's part.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // The remaining bytes are released only after the cancel, so the download cannot complete
        // normally first.
        rest.countDown();
        // Polls for about 10 seconds at most, idling the main looper each round so broadcasts sent
        // from the worker are delivered.
        for (int i = 0; i < 1000 && broadcasts.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        slow.close();
        // Exactly two CANCELLED broadcasts arrive and no DOWNLOADED.
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_CANCELLED), broadcasts);
        assertEquals(CacheItem.CacheStatus.CANCELLED, h.cacheService.getItem(song).status);
        // The partly written file must be gone.
        assertFalse(new File(h.cacheService.getItemPath(song)).exists());

        // A cancel that comes before its download runs is queued behind it and changes nothing.
        Audio593322_PlaylistManager.getCurrentPlaylist().getItem(2).uri = HIT;
        h.activity.onContextItemSelected(item(Menu.FIRST + 11, 2));
        h.activity.onContextItemSelected(item(Menu.FIRST + 12, 2));
        // The pump delivers the download before the cancel; by the time the cancel is handled, the
        // download has already finished.
        h.pump();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, h.cacheService.getItem(HIT).status);
    }

    @Test
    public void restartResetsTheTracksSavedProgress() {
        AppHarness h = AppHarness.launch();
        // A saved progress of 40 must go back to 0.
        h.cacheService.setItemProgress(HIT, 40);
        h.select(Menu.FIRST + 17, 2);
        assertEquals(0, h.cacheService.getItem(HIT).progress);
    }

    @Test
    public void deleteRemovesTheDownloadedFileEvenIfTheServiceGoesMeanwhile() {
        AppHarness h = AppHarness.launch();
        h.select(Menu.FIRST + 11, 2);
        String path = h.cacheService.getItemPath(HIT);
        // The map is held directly so the check after onDestroy still reads the same object.
        AudioCacheMap map = h.cacheService.cacheMap;
        listen(P + "DELETED");
        // The service goes while the file is being deleted.
        h.activity.onContextItemSelected(item(Menu.FIRST + 18, 2));
        // onDestroy runs before the looper is idled, so the deletion completes after the service
        // has gone.
        h.cacheService.onDestroy();
        // Idling lets the deletion finish. The file must still be removed, the map entry cleared
        // and DELETED sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(map.isCached(HIT));
        assertEquals(Arrays.asList(P + "DELETED"), broadcasts);
    }

    @Test
    public void htmlOrMissingPageEndsInError() {
        AppHarness h = AppHarness.launch();
        listen(P + "ERROR");
        // One uri serves an HTML page and the other does not exist on the server. Both must end in
        // ERROR with no file left behind.
        String[] uris = {"http://localhost:8765/7.html", "http://localhost:8765/gone.mp3"};
        for (String uri : uris) {
            h.cacheService.requestDownload(uri);
        }
        h.pump();
        for (String uri : uris) {
            assertEquals(CacheItem.CacheStatus.ERROR, h.cacheService.getItem(uri).status);
            assertFalse(new File(h.cacheService.getItemPath(uri)).exists());
        }
        // Exactly one ERROR broadcast per uri.
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void oldCacheFileIsMergedAndDeletedAndTheSyncPinsItsFile() throws Exception {
        // The cache directory needs external storage reported as mounted. The old map is created
        // with a capacity of 8.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap.setDirectory(RuntimeEnvironment.getApplication());
        AudioCacheMap old = new AudioCacheMap(8, null);
        File song = new File(old.getDirectory(), "hit.mp3");
        song.getParentFile().mkdirs();
        assertTrue(song.createNewFile());
        // Builds an old cache file in which HIT is downloaded, written under LEGACY before launch.
        old.setPath(HIT, song.getPath());
        old.setStatus(HIT, CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheSaver.write(RuntimeEnvironment.getApplication(), LEGACY, old);

        AppHarness h = AppHarness.launch();
        // Launch merges LEGACY into CACHE, deletes it and makes CACHE current. The merged item is
        // not pinned yet.
        assertFalse(h.app.getFileStreamPath(LEGACY).exists());
        assertEquals(CACHE, h.cacheService.currentFilename);
        assertTrue(AudioCacheService.getCacheMap(CACHE).isCached(HIT));
        assertFalse(h.cacheService.getItem(HIT).pinned);

        // Stopping and restarting the activity runs the sync that pins the file.
        h.controller.stop().start();
        h.pump();
        assertTrue(h.cacheService.getItem(HIT).pinned);
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        AppHarness h = AppHarness.launch();
        listen(P + "DOWNLOADED");
        h.cacheService.requestDownload(HIT);
        // The switch happens before the pump, so the download completes while other.dat is
        // current.
        h.cacheService.switchCacheFile("other.dat", false);
        h.pump();
        // HIT is missing from the current map but recorded in the CACHE file on disk, together
        // with its file.
        assertFalse(h.cacheService.containsItem(HIT));
        AudioCacheMap saved = AudioCacheLoader.read(h.app, CACHE);
        assertTrue(saved.isCached(HIT));
        assertTrue(new File(saved.getPath(HIT)).exists());
        assertEquals(Arrays.asList(P + "DOWNLOADED"), broadcasts);

        // One that fails after the switch back, its uri unknown there, still ends the notification.
        h.cacheService.requestDownload("http://localhost:8765/gone.mp3");
        h.cacheService.switchCacheFile(CACHE, false);
        h.pump();
        NotificationManager notifications = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Even with the failing uri unknown to the CACHE map, the download notification must be
        // gone.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void leastRecentlyUsedUnpinnedItemIsEvictedWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        final List<String> changes = new ArrayList<>();
        // Capacity 2. The listener records each evicted uri together with the flag it is passed.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        map.statusListener = (uri, status) -> changes.add(uri + " " + status);
        File[] files = new File[4];
        for (int i = 0; i < 4; i++) {
            files[i] = new File(RuntimeEnvironment.getApplication().getCacheDir(), "abcd".substring(i, i + 1));
            assertTrue(files[i].createNewFile());
        }
        map.setPath("a", files[0].getPath());
        map.setPath("b", files[1].getPath());
        map.setStatus("a", CacheItem.CacheStatus.READY);
        map.setPath("c", files[2].getPath());
        map.setPinned("a", true);
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);
        // Trace: setStatus on a makes it more recent than b, so adding c evicts b. a is then
        // pinned, so adding d evicts c. Each evicted file is deleted.
        map.setPath("d", files[3].getPath());

        assertEquals(Arrays.asList("b true", "c true"), deleted);
        // Only setStatus calls reach statusListener; setPath and setPinned report nothing to it.
        assertEquals(Arrays.asList("a READY", "c QUEUED"), changes);
        assertTrue(files[0].exists() && files[3].exists() && !files[1].exists() && !files[2].exists());
        assertTrue(map.contains("a") && map.contains("d"));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("a", CacheItem.CacheStatus.NONE);
        // Merging a NONE status from another map leaves a cached, so a merge does not downgrade a
        // cached entry.
        map.mergeFrom(other);
        assertTrue(map.isCached("a"));
    }

    private static RoboMenuItem item(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast that carries CATEGORY_DEFAULT matches only filters that list it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers on the instance that AppHarness reset, so listen must run after launch to
        // catch the app's broadcasts.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }
}
