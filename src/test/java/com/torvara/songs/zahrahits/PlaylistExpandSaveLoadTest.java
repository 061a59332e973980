/*
 * Checks how the playlist manager builds, saves and reloads the app's playlist. A first launch
 * expands the remote playlist entry into its tracks and writes the JSON file, a launch within a
 * day loads that file instead, and refresh expands it again. Tests edit the saved JSON directly,
 * back-dating savedAt or renaming a title, so they can tell whether the list came from the file or
 * from a new expansion. Manager results are read through getStatus, and the builder and store are
 * also used directly for field round-trips and M3U parsing.
 */
package com.torvara.songs.zahrahits;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpandSaveLoadTest {
    private static final String FILE = "Audio593322_playlist.json";
    /**
     * One hour in milliseconds; the manager's age limits are compared against savedAt in
     * milliseconds.
     */
    private static final long HOUR = 3600000L;
    /**
     * The same files directory the app saves into, so the test can read and rewrite the app's own
     * file.
     */
    private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), FILE);

    private static PlaylistAdapter adapter(AppHarness h) {
        return (PlaylistAdapter) ((RecyclerView) h.activity.findViewById(R.id.recycler)).getAdapter();
    }

    private static List<String> rows(AppHarness h) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter(h).getItemCount(); i++) {
            titles.add(adapter(h).getItem(i).title);
        }
        return titles;
    }

    @After
    public void serverDown() {
        AppHarness.serverDown();
    }

    private static AppHarness restart(AppHarness h) {
        h.controller.pause().stop().destroy();
        h.pump();
        return AppHarness.launch();
    }

    /** Renames the saved hit and dates the file back. */
    private void savedAgo(long millis, String hitTitle) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        // Item 2 is the first track taken from the expanded playlist, so its title shows whether a
        // launch reused the file.
        json.getJSONArray("items").getJSONObject(2).put("title", hitTitle);
        // savedAt is rewritten to the given number of milliseconds before now, which is what the
        // manager's age check compares.
        Files.write(file.toPath(), json.put("savedAt", System.currentTimeMillis() - millis).toString().getBytes(UTF_8));
    }

    private static void manage(Intent intent) {
        // Creates, handles and destroys on the calling thread, so the status is already set when
        // this returns.
        Robolectric.buildIntentService(Audio593322_PlaylistManager.class, intent).create().handleIntent().destroy();
    }

    private static Intent intent(String action, String filename, long maxAge) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), Audio593322_PlaylistManager.class);
        return intent.putExtra(Audio593322_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audio593322_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private static PlaylistStatus status() {
        return Audio593322_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstStartListsTheFetchedTracksInPlaceOfThePlaylistAndSavesThem() throws Exception {
        AppHarness.serverUp();
        AppHarness h = AppHarness.launch();
        // The playlist entry itself is not listed; its fetched tracks take its place, between the
        // two local songs and the radio.
        assertEquals(Arrays.asList("Morning Song", "Evening Song", "Zahra - The Hit", "Zahra Radio"), rows(h));
        assertEquals("http://localhost:8765/hit.mp3", adapter(h).getItem(2).uri);
        // The first expansion also writes the file that later launches load.
        assertTrue(file.exists());
    }

    @Test
    public void aStartWithinADayLoadsTheSavedListAndALaterOneExpandsAgain() throws Exception {
        AppHarness.serverUp();
        AppHarness h = AppHarness.launch();
        // Destroying the activity and pumping lets any pending save finish before the file is
        // edited.
        h.controller.pause().stop().destroy();
        h.pump();
        // At 23 hours old the file is younger than a day, so the launch shows the edited title.
        savedAgo(23 * HOUR, "Saved Hit");
        h = AppHarness.launch();
        assertEquals("Saved Hit", adapter(h).getItem(2).title);
        h.controller.pause().stop().destroy();
        h.pump();
        // At 25 hours old the file is stale and the launch expands again, so the server's title
        // returns.
        savedAgo(25 * HOUR, "Saved Hit");
        h = AppHarness.launch();
        assertEquals("Zahra - The Hit", adapter(h).getItem(2).title);
    }

    @Test
    public void refreshShowsItsProgressInTheActionBarUntilTheExpansionEnds() throws Exception {
        AppHarness.serverUp();
        AppHarness h = AppHarness.launch();
        Toolbar bar = h.activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        AudioItem hit = adapter(h).getItem(2);
        h.activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while expansion runs and collapses once it
        // ends.
        assertTrue(refresh.isActionViewExpanded());
        h.pump();
        assertFalse(refresh.isActionViewExpanded());
        // A new item object with the same count of four shows the list was rebuilt, not kept.
        assertNotSame(hit, adapter(h).getItem(2));
        assertEquals(4, adapter(h).getItemCount());

        h.activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Clearing the manager's current playlist before the work runs makes expansion fail, and
        // the progress view must still collapse.
        Audio593322_PlaylistManager.setCurrentPlaylist(null);
        h.pump();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void withTheServerDownThePlaylistIsLeftOutAndTheRestShows() {
        AppHarness.serverDown();
        AppHarness h = AppHarness.launch();
        // With no server the playlist entry yields no tracks and is dropped, and the other three
        // entries still show.
        assertEquals(Arrays.asList("Morning Song", "Evening Song", "Zahra Radio"), rows(h));
    }

    @Test
    public void loadTellsMissingCorruptFreshAndStaleFilesApart() throws Exception {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "name");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore(b.setTracks(new String[] {"a.mp3"}, null, null, null).build());
        // Before any save the file is absent, so the status is NOT_FOUND.
        manage(intent(Audio593322_PlaylistManager.ACTION_LOAD, "p.json", 24 * HOUR));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        store.save(RuntimeEnvironment.getApplication(), "p.json");
        // Each case is a savedAt offset from now and a max age. 23 hours old within 24 is FRESH,
        // 25 hours old is STALE, a savedAt one hour in the future is STALE, and a max age of 0
        // counts even a 25-hour-old file as FRESH.
        long[][] cases = {{-23 * HOUR, 24 * HOUR}, {-25 * HOUR, 24 * HOUR}, {HOUR, 24 * HOUR}, {-25 * HOUR, 0}};
        PlaylistStatus[] expected = {PlaylistStatus.FRESH, PlaylistStatus.STALE, PlaylistStatus.STALE, PlaylistStatus.FRESH};
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.json");
        for (int i = 0; i < cases.length; i++) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), UTF_8));
            Files.write(saved.toPath(), json.put("savedAt", System.currentTimeMillis() + cases[i][0]).toString().getBytes(UTF_8));
            manage(intent(Audio593322_PlaylistManager.ACTION_LOAD, "p.json", cases[i][1]));
            assertEquals("case " + i, expected[i], status());
        }
        // A truncated JSON object gives ERROR_LOADING, not NOT_FOUND.
        Files.write(saved.toPath(), "{\"id\":".getBytes(UTF_8));
        manage(intent(Audio593322_PlaylistManager.ACTION_LOAD, "p.json", 0));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void saveAndLoadKeepEveryField() throws Exception {
        // Two tracks with titles, descriptions and types, so every per-item field is set.
        Playlist p = new Playlist.PlaylistBuilder("pid", "pname").setTracks(new String[] {"a.mp3", "http://h/l"},
                new String[] {"A", "L"}, new String[] {"d", ""}, new String[] {"song", "live_stream"}).build();
        p.items.get(0).artist = "Ar";
        p.items.get(0).album = "Al";
        p.items.get(0).year = "1999";
        p.title = "T";
        p.activityClassName = "C";
        p.folder = "f";
        p.position = 1;
        p.shuffleOrder = Arrays.asList(1, 0);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advanceMode = Playlist.AdvanceMode.MANUAL;
        // Three caches get one entry each, but descriptionCache is never set and must come back
        // null.
        p.fileCache = new String[] {"x.m3u"};
        p.titleCache = new String[] {"X"};
        p.trackTypeCache = new String[] {"playlist"};
        Playlist.PlaylistStore saved = new Playlist.PlaylistStore(p);
        saved.save(RuntimeEnvironment.getApplication(), "r.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(RuntimeEnvironment.getApplication(), "r.json");
        assertEquals(Playlist.PlaylistStore.LoadState.LOADED, store.state);
        // savedAt is written by save and read back unchanged.
        assertEquals(saved.savedAt, store.savedAt);
        Playlist q = new Playlist(store, RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList(p.id, p.name, p.title, p.folder, p.activityClassName, p.position, p.items,
                p.shuffleOrder, p.shuffleMode, p.repeatMode, p.advanceMode),
                Arrays.asList(q.id, q.name, q.title, q.folder, q.activityClassName, q.position, q.items,
                q.shuffleOrder, q.shuffleMode, q.repeatMode, q.advanceMode));
        // The second item's artist was never set and stays null after the round-trip.
        assertNull(q.items.get(1).artist);
        assertArrayEquals(p.fileCache, q.fileCache);
        assertArrayEquals(p.titleCache, q.titleCache);
        assertNull(q.descriptionCache);
        assertArrayEquals(p.trackTypeCache, q.trackTypeCache);
    }

    @Test
    public void expandReadsM3uEntriesAndStopsWhenCancelled() throws Exception {
        // Port 0 lets the system pick a free loopback port, which base then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/dir/list.m3u", x -> {
            // The body mixes an EXTINF title, a relative path, a blank line, a comment and an
            // absolute URL, with no EXTINF for the last entry.
            byte[] body = "#EXTM3U\n#EXTINF:5,One\nsongs/one.mp3\n\n# note\nhttp://other/two.mp3\n".getBytes(UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/dir/";
        String[] files = {"a.mp3", base + "list.m3u", base + "missing.m3u"};
        String[] titles = {"A", "L", "M"};
        String[] types = {"song", "playlist", "playlist"};
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "name");
        List<AudioItem> items = b.expand(files, titles, null, types).build().items;
        assertEquals(Playlist.PlaylistBuilder.BuildState.DONE, b.state);
        // The relative entry is resolved against the list's directory and titled from EXTINF, and
        // the absolute entry takes its URL as its title. missing.m3u adds nothing, yet the build
        // still ends DONE.
        assertEquals(Arrays.asList(new AudioItem("a.mp3", "A", "", AudioItem.TrackType.SONG),
                new AudioItem(base + "songs/one.mp3", "One", "", AudioItem.TrackType.SONG),
                new AudioItem("http://other/two.mp3", "http://other/two.mp3", "", AudioItem.TrackType.SONG)), items);
        // fileCache keeps the original inputs, not the expanded tracks.
        assertArrayEquals(files, b.fileCache);
        server.stop(0);
        b.cancel();
        // After cancel, expand gives an empty playlist and the builder reports it was cancelled.
        assertEquals(0, b.expand(files, titles, null, types).build().size());
        assertTrue(b.isCancelled());
    }
}
