/*
 * Drives the running app under Robolectric: each test launches it through the harness, taps rows
 * and controls, advances the emulated clock and then checks both the screen text and the service's
 * player state. Setup installs a media info provider before launch, so the player the app creates
 * already uses it. The provider records every data source it is given, reports ten seconds of
 * media for each one, and lets a test mark one source through bad or erring. It also puts a null
 * cache map under the cache file name and starts the harness server before launching, and teardown
 * stops that server.
 */
package com.torvara.songs.zahrahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Playback as the app joins Audio593322, AudioService and the playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    /**
     * REMOTE is the URI row 2 plays and LIVE the one row 3 plays; the failure and cache tests
     * depend on these rows.
     */
    static final String REMOTE = "http://localhost:8765/hit.mp3";
    static final String LIVE = "http://localhost:8765/live";
    /**
     * These are set again in launch for every test, so no test sees another test's activity or
     * service.
     */
    AppHarness h;
    Audio593322 a;
    AudioService s;
    /**
     * Every source passed to a shadow player, in order, so the last entry is the one the latest
     * track was prepared from.
     */
    final List<DataSource> sources = new ArrayList<>();
    /**
     * A one-track playlist that is not the activity's own, used to make the service hold a
     * playlist the screen is not showing.
     */
    final Playlist other = new Playlist.PlaylistBuilder("other", null)
            .setTracks(new String[] {"evening.mp3"}, null, null, null).build();
    /**
     * A test assigns a URI here before tapping. A source equal to bad gets no media info and
     * cannot be prepared, and one equal to erring fails partway in.
     */
    String bad = "";
    String erring = "";

    @Before
    public void launch() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // Ten seconds of media with zero preparation delay, which is why the total reads 0:10
            // and why idling about 10,500 ms runs a track past its end.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10_000, 0);
            if (source.equals(DataSource.toDataSource(erring))) {
                // The error fires 2,000 ms into playback, so the error test still sees the track
                // playing at 1,000 ms and stopped at 2,500 ms.
                info.scheduleErrorAtOffset(2_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            // Returning null instead of info makes the shadow player reject the source, which the
            // app has to report as a track it cannot play.
            return source.equals(DataSource.toDataSource(bad)) ? null : info;
        });
        // Putting a null map before launch keeps cached entries from an earlier test out of this
        // run; the cached-file test later replaces it with its own map.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // The server has to be up before launch because the app fetches its playlist while
        // starting.
        AppHarness.serverUp();
        h = AppHarness.launch();
        a = h.activity;
        s = h.audioService;
    }

    @After
    public void serverDown() {
        AppHarness.serverDown();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // must ask only for rows on screen.
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a view and lets the app settle. */
    void tap(View view) {
        view.performClick();
        h.pump();
    }

    void click(int id) {
        tap(a.findViewById(id));
    }

    @Test
    public void tappingRowPlaysIt() {
        tap(row(1));
        // 2,100 ms lands just past the two-second mark, so the clock shows 0:02, and one more
        // second moves it to 0:03.
        h.idleFor(2_100);
        assertEquals("Evening Song", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals("0:02", text(R.id.time_current));
        h.idleFor(1_000);
        assertEquals("0:03", text(R.id.time_current));
        // While a track plays, pause is shown and play is hidden; the stop checks later expect the
        // reverse.
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.item_state)).getText().toString());
    }

    @Test
    public void controlsActOnThePlayer() {
        tap(row(0));
        // Three seconds of play give the later resume check a position to keep.
        h.idleFor(3_000);
        click(R.id.pause);
        h.idleFor(500);
        assertTrue(s.isPaused());
        // The current time is hidden while paused and is shown again on resume.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(s.isPlaying());
        // Resuming continues from the paused position instead of restarting the track.
        assertTrue(s.getCurrentPosition() >= 3_000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

        // From row 0, next moves to row 1 and prev comes back to row 0, and playback carries on
        // through both moves.
        click(R.id.next);
        assertEquals("Evening Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Song", text(R.id.track_title));
        assertTrue(s.isPlaying());

        // Calls ProgressBar's private setProgressInternal with fromUser true and animate false, as
        // a drag would. The seek bar's listener then treats it as a user seek and moves the player
        // to 5,000 ms, which setProgress alone would not do.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, a.findViewById(R.id.seekbar), "setProgressInternal",
                ClassParameter.from(int.class, 5_000), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        h.pump();
        assertEquals(5_000, s.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));

        // Stop clears the title and resets the clock, and the play button comes back.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        h.pump();
        assertTrue(s.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

        // While the service holds another playlist, next moves the activity's own.
        s.setPlaylist(other);
        click(R.id.next);
        // Row 1's state label becomes visible while the service stays stopped: the activity moved
        // its own list and did not start the service's playlist.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.item_state).getVisibility());
        assertTrue(s.isStopped());
    }

    @Test
    public void trackEndMovesOnByRepeatMode() {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        tap(row(3));
        // With repeat single, 10,500 ms runs row 3 past its ten-second end and restarts the same
        // track, so the position is back under one second.
        h.idleFor(10_500);
        assertEquals("Zahra Radio", text(R.id.track_title));
        assertTrue(s.getCurrentPosition() < 1_000);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // With repeat all, reaching the end of the last row wraps playback to row 0.
        h.idleFor(10_000);
        assertEquals("Morning Song", text(R.id.track_title));
        assertTrue(s.isPlaying());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        tap(row(3));
        // With repeat off, the last row ends and playback stops.
        h.idleFor(10_500);
        assertTrue(s.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void advanceRules() {
        Playlist p = s.getPlaylist();
        // Index 3 is the last of the four tracks.
        p.setCurrentIndex(3);
        // An automatic next at the end with repeat off fails and leaves the index where it was.
        assertFalse(p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK an automatic next succeeds but stays on index 3, while a manual next at
        // the end still fails.
        assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());
        assertFalse(p.next(Playlist.Trigger.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 3 to 0, and previous wraps back from 0 to 3.
        assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With repeat off, previous fails at 0, but from -1 (no track chosen) it moves to 0.
        assertFalse(p.previous());
        p.setCurrentIndex(-1);
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In shuffle mode the steps follow shuffleOrder and not the list order: starting at 2 the
        // order gives 0, 3, 1, then next fails at the end, and previous steps back from 1 to 3.
        p.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        p.setCurrentIndex(2);
        for (int expected : new int[] {0, 3, 1}) {
            assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
            assertEquals(expected, p.getCurrentIndex());
        }
        assertFalse(p.next(Playlist.Trigger.AUTOMATIC));
        assertTrue(p.previous());
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void trackThatCannotPlayShowsErrorAndStops() {
        bad = REMOTE;
        tap(row(2));
        // The failure is shown at once in the title slot and playback stays stopped.
        assertEquals("Unable to play Zahra - The Hit", text(R.id.track_title));
        assertTrue(s.isStopped());

        erring = LIVE;
        tap(row(3));
        h.idleFor(1_000);
        assertTrue(s.isPlaying());
        // 1,000 ms plus 1,500 ms passes the 2,000 ms error offset.
        h.idleFor(1_500);
        assertEquals("Unable to play Zahra Radio", text(R.id.track_title));
        assertTrue(s.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void remoteTrackPlaysFromItsCachedFile() throws Exception {
        File file = new File(h.app.getFilesDir(), "hit.mp3");
        // Marks REMOTE as downloaded to a file in the app's files directory.
        AudioCacheMap map = new AudioCacheMap(1, null);
        map.setStatus(REMOTE, CacheItem.CacheStatus.DOWNLOADED);
        map.setPath(REMOTE, file.getPath());
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        // The file has to exist for the cached path to be used; after it is deleted, the same row
        // streams from REMOTE again.
        file.createNewFile();
        tap(row(2));
        h.idleFor(1_000);
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
        assertFalse(s.isStreaming());
        file.delete();
        tap(row(2));
        h.idleFor(1_000);
        assertEquals(DataSource.toDataSource(REMOTE), sources.get(sources.size() - 1));
        assertTrue(s.isStreaming());
    }

    @Test
    public void playWaitsForItsPlaylistFromTheManager() throws Exception {
        s.setPlaylist(other);
        Intent load = Audio593322_PlaylistManager.createLoadIntent(h.app, "Audio593322_playlist.json");
        // The play request names the manager's current playlist and carries a pending intent that
        // loads it. Because the service holds the other playlist, it starts that load first and
        // does not play yet.
        h.deliver(new Intent(s.getActionPlay(), null, h.app, AudioService.class)
                .putExtra("com.torvara.songs.zahrahits.extra.TRACK_INDEX", 1)
                .putExtra("com.torvara.songs.zahrahits.extra.PLAYLIST_ID", Audio593322_PlaylistManager.getCurrentPlaylist().id)
                .putExtra("com.torvara.songs.zahrahits.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(h.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        Intent loading = shadowOf(h.app).getNextStartedService();
        assertEquals(Audio593322_PlaylistManager.ACTION_LOAD, loading.getAction());
        // The manager loads the saved playlist on its worker thread.
        Audio593322_PlaylistManager manager = Robolectric.buildIntentService(
                Audio593322_PlaylistManager.class, loading).create().get();
        // The load runs on a separate thread and is joined, as an IntentService worker would run
        // it, so the service stays stopped until the main looper is pumped.
        onWorker(() -> manager.onHandleIntent(loading));
        assertTrue(s.isStopped());
        h.pump();
        assertTrue(s.isPlaying());
        // Track index 1 of the loaded playlist is the one that plays.
        assertEquals("Evening Song", s.getNowPlayingText());

        // Expanded meanwhile: the expanded playlist keeps the track that plays.
        onWorker(() -> AudioService.playlistExpanded(s.getPlaylist()));
        h.pump();
        // The expanded playlist keeps the same id but holds only the playing track, now at index
        // 0.
        Playlist expanded = new Playlist.PlaylistBuilder(s.getPlaylist().id, null)
                .setTracks(new String[] {"evening.mp3"}, null, null, null).build();
        s.setPlaylist(expanded);
        assertEquals(0, expanded.getCurrentIndex());
        // setPlaylist moves the current index and the Playing state onto the new object.
        assertEquals(AudioService.State.Playing, expanded.playerState);
    }

    /**
     * Joining keeps the test waiting until the runnable finishes, while the work still runs off
     * the main looper thread.
     */
    static void onWorker(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
    }
}
