package com.torvara.songs.zahrahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

/**
 * Playback as the app joins Audio593322 and AudioService. The playlist manager's load (issue 5)
 * is still a skeleton here, so the test answers its LOAD as the manager does: it hands the
 * playlist over and broadcasts PLAYLIST_LOADED.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    static final String REMOTE = "http://localhost:8765/hit.mp3";
    static final String LIVE = "http://localhost:8765/live";
    AppHarness h;
    Audio593322 a;
    AudioService s;
    final List<DataSource> sources = new ArrayList<>();
    String bad = "";
    String erring = "";

    static Playlist playlist(String id, String... files) {
        return new Playlist.PlaylistBuilder(id, null).setTracks(files,
                new String[] {"Morning Song", "Evening Song", "Remote Song", "Zahra Radio"}, null,
                new String[] {"song", "song", "song", "live_stream"}).build();
    }

    @Before
    public void launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10_000, 0);
            if (source.equals(DataSource.toDataSource(erring))) {
                info.scheduleErrorAtOffset(2_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return source.equals(DataSource.toDataSource(bad)) ? null : info;
        });
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        h = new AppHarness();
        h.controller = Robolectric.buildActivity(Audio593322.class).setup();
        a = h.activity = h.controller.get();
        s = h.audioService;
        idle(0);
    }

    /** AppHarness.idleFor, with pump below. */
    void idle(long millis) {
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /** AppHarness.pump; the manager's LOAD is answered here as the manager would, its SAVE dropped. */
    void pump() {
        for (Intent i; (i = next()) != null; ) {
            if (!i.getComponent().getClassName().equals(Audio593322_PlaylistManager.class.getName())) {
                h.deliver(i);
            } else if (i.getAction().equals(Audio593322_PlaylistManager.ACTION_LOAD)) {
                Playlist list = playlist("Audio593322/playlist_1033000_833090_593322",
                        "morning.mp3", "evening.mp3", REMOTE, LIVE);
                AudioService.playlistLoaded(list);
                Audio593322_PlaylistManager.setCurrentPlaylist(list);
                LocalBroadcastManager.getInstance(h.app).sendBroadcast(new Intent(
                        Audio593322_PlaylistManager.BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
            }
        }
    }

    Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(h.app).getNextStartedService();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    View row(int position) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    @Test
    public void tappingRowPlaysIt() {
        row(1).performClick();
        idle(2_100);
        assertEquals("Evening Song", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals("0:02", text(R.id.time_current));
        idle(1_000);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.item_state)).getText().toString());
    }

    @Test
    public void controlsActOnThePlayer() {
        row(0).performClick();
        idle(3_000);
        click(R.id.pause);
        idle(500);
        assertTrue(s.isPaused());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(s.isPlaying());
        assertTrue(s.getCurrentPosition() >= 3_000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Evening Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Song", text(R.id.track_title));
        assertTrue(s.isPlaying());

        ReflectionHelpers.callInstanceMethod(ProgressBar.class, a.findViewById(R.id.seekbar), "setProgressInternal",
                ClassParameter.from(int.class, 5_000), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        idle(0);
        assertEquals(5_000, s.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        idle(0);
        assertTrue(s.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

        // While the service holds another playlist, next moves the activity's own.
        s.setPlaylist(playlist("other", "evening.mp3"));
        click(R.id.next);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.item_state).getVisibility());
        assertTrue(s.isStopped());
    }

    @Test
    public void trackEndMovesOnByRepeatMode() {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        row(3).performClick();
        idle(10_500);
        assertEquals("Zahra Radio", text(R.id.track_title));
        assertTrue(s.getCurrentPosition() < 1_000);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        idle(10_000);
        assertEquals("Morning Song", text(R.id.track_title));
        assertTrue(s.isPlaying());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        row(3).performClick();
        idle(10_500);
        assertTrue(s.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void advanceRules() {
        Playlist p = playlist("p", "a.mp3", "b.mp3", "c.mp3", "d.mp3");
        p.setCurrentIndex(3);
        assertFalse(p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());
        assertFalse(p.next(Playlist.Trigger.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(3, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        p.setCurrentIndex(-1);
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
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
        row(2).performClick();
        idle(0);
        assertEquals("Unable to play Remote Song", text(R.id.track_title));
        assertTrue(s.isStopped());

        erring = LIVE;
        row(3).performClick();
        idle(1_000);
        assertTrue(s.isPlaying());
        idle(1_500);
        assertEquals("Unable to play Zahra Radio", text(R.id.track_title));
        assertTrue(s.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void remoteTrackPlaysFromItsCachedFile() throws Exception {
        final File file = new File(h.app.getFilesDir(), "hit.mp3");
        AudioCacheService.putCacheMap("audio_cache.dat", new AudioCacheMap(1, null) {
            @Override
            public boolean isCached(String uri) {
                return REMOTE.equals(uri);
            }

            @Override
            public String getPath(String uri) {
                return file.getPath();
            }
        });
        file.createNewFile();
        row(2).performClick();
        idle(1_000);
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
        assertFalse(s.isStreaming());
        file.delete();
        row(2).performClick();
        idle(1_000);
        assertEquals(DataSource.toDataSource(REMOTE), sources.get(sources.size() - 1));
        assertTrue(s.isStreaming());
    }

    @Test
    public void playWaitsForItsPlaylistFromTheManager() throws Exception {
        Intent load = Audio593322_PlaylistManager.createLoadIntent(h.app, "Audio593322_playlist.json");
        h.deliver(new Intent(s.getActionPlay(), null, h.app, AudioService.class)
                .putExtra("com.torvara.songs.zahrahits.extra.TRACK_INDEX", 1)
                .putExtra("com.torvara.songs.zahrahits.extra.PLAYLIST_ID", "saved")
                .putExtra("com.torvara.songs.zahrahits.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(h.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(Audio593322_PlaylistManager.ACTION_LOAD, shadowOf(h.app).getNextStartedService().getAction());
        onWorker(() -> AudioService.playlistLoaded(playlist("saved", "morning.mp3", "evening.mp3")));
        assertTrue(s.isStopped());
        idle(0);
        assertTrue(s.isPlaying());
        assertEquals("Evening Song", s.getNowPlayingText());

        // Expanded meanwhile: the expanded playlist keeps the track that plays.
        onWorker(() -> AudioService.playlistExpanded(playlist("saved")));
        idle(0);
        Playlist expanded = playlist("saved", "morning.mp3", REMOTE, "evening.mp3");
        s.setPlaylist(expanded);
        assertEquals(2, expanded.getCurrentIndex());
        assertEquals(AudioService.State.Playing, expanded.playerState);
    }

    static void onWorker(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
    }
}
