/*
 * Robolectric tests of the track info dialog that menu item Menu.FIRST + 5 opens for a list
 * position: 0 is the bundled song, 1 the untagged Evening Song, 2 the remote hit.mp3 and 3 the
 * live stream. launch registers the bundled song's tags in ShadowMediaMetadataRetriever, and tests
 * add tags or failures for the remote URL the same way. What the dialog shows therefore follows
 * only from those entries and the status page at localhost:8765. Tests read the latest dialog
 * through text, where null means the view is hidden. They cancel one dialog before opening the
 * next, which checks that no value carries over.
 */
package com.torvara.songs.zahrahits;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The data source key the app must pass for position 2. Metadata and failures registered under
     * it reach the app only if the strings match exactly.
     */
    private static final String HIT = "http://localhost:8765/hit.mp3";
    /**
     * Expected multi-line texts use the platform separator, which the dialog's text must match.
     */
    private static final String NL = System.getProperty("line.separator");
    private AppHarness h;
    private Audio593322 a;

    @After
    public void serverDown() {
        AppHarness.serverDown();
    }

    @Before
    public void launch() throws Exception {
        AppHarness.serverUp();
        h = AppHarness.launch();
        a = h.activity;
        // The bundled song's tags, known by where its bytes start in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        // Because of the transform, Robolectric keys this descriptor by its start offset, so the
        // app reaches these tags when it opens the same asset again. The descriptor is closed once
        // the key exists.
        AssetFileDescriptor fd = a.getAssets().openFd("audio/morning.mp3");
        DataSource song = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ARTIST, "Zahra");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_YEAR, "2024");
    }

    @Test
    public void bundledSongShowsItsTags() {
        select(0);
        assertEquals("Morning", text(R.id.title_text));
        assertEquals("Zahra", text(R.id.artist_text));
        assertEquals("Mornings", text(R.id.album_text));
        assertEquals("2024", text(R.id.year_text));
        assertEquals("A short bundled song.", text(R.id.description_text));
        assertNull(text(R.id.shoutcast_text));
    }

    @Test
    public void remoteSongAfterABundledOneShowsItsTagsAndItsOwnTitleWhenUntitled() {
        // Only artist and year are registered, so the title must come from the track itself and
        // the album must be hidden. Opening the bundled song first checks that its album and
        // description do not stay.
        ShadowMediaMetadataRetriever.addMetadata(HIT, METADATA_KEY_ARTIST, "Zahra");
        ShadowMediaMetadataRetriever.addMetadata(HIT, METADATA_KEY_YEAR, "2023");
        select(0);
        cancel();
        select(2);
        assertEquals("Zahra - The Hit", text(R.id.title_text));
        assertEquals("Zahra", text(R.id.artist_text));
        assertEquals("2023", text(R.id.year_text));
        assertNull(text(R.id.album_text));
        assertNull(text(R.id.description_text));
    }

    @Test
    public void songWithoutTagsShowsItsOwnTitleAndAnUnreadableOneCouldNotGet() {
        select(1); // its file carries no tags
        assertEquals("Evening Song", text(R.id.title_text));
        assertNull(text(R.id.artist_text));
        assertNull(text(R.id.description_text));
        cancel();
        // A failure for the remote URL must give a single toast (the untagged song gave none) and
        // leave showingTrackInfo false.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(HIT), new IllegalArgumentException());
        select(2);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog drops the dialog without dismissing it.
        assertNull(shadowOf(a).getDialogById(3));
        assertFalse(a.showingTrackInfo);
    }

    @Test
    public void liveStreamShowsTheServersStatusAndTheNextTrackItsOwnValues() throws Exception {
        select(3);
        String[] f;
        // The test reads the same status page the app read. Listener counts depend on the server's
        // state, so they are taken from the page rather than written in, which holds as long as
        // nothing connects between the two reads.
        try (Scanner page = new Scanner(new URL("http://localhost:8765/7.html").openStream(), "UTF-8")) {
            // The \A delimiter reads the whole page as one token, and the regex keeps only the
            // text between the body tags. After the split, f[0] is current, f[2] peak and f[4]
            // unique listeners.
            f = page.useDelimiter("\\A").next().replaceAll(".*<body>|</body>.*", "").split(",");
        }
        // Station name, an empty line and the song title form one text; max listeners and bitrate
        // are expected at a fixed 32.
        assertEquals("Zahra Radio" + NL + NL + "Zahra - The Hit", text(R.id.title_text));
        assertEquals(a.getString(R.string.metadata_status_online) + NL
                + a.getString(R.string.metadata_current_listeners, Integer.parseInt(f[0]), Integer.parseInt(f[4])) + NL
                + a.getString(R.string.metadata_peak_listeners, Integer.parseInt(f[2])) + NL
                + a.getString(R.string.metadata_max_listeners, 32) + NL
                + a.getString(R.string.metadata_bitrate, 32), text(R.id.shoutcast_text));
        assertEquals("The station, live.", text(R.id.description_text));
        cancel();
        // After the stream, the bundled song must hide the status again and show its own
        // description.
        select(0);
        assertEquals("Morning", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals("A short bundled song.", text(R.id.description_text));
    }

    @Test
    public void liveStreamWithTheServerDownShowsTheStationAloneAndIsNotFetchedAgain() throws Exception {
        AppHarness.serverDown();
        // The server comes back in finally, so the later steps and the @After serverDown find it
        // up even when select throws.
        try {
            select(3);
        } finally {
            AppHarness.serverUp();
        }
        assertEquals("Zahra Radio", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        cancel();
        select(3); // with the server up again, a new fetch would bring the status
        // The dialog opens again with the station alone: the failed fetch stands as the stream's
        // result and is not repeated.
        assertTrue(a.showingTrackInfo);
        assertEquals("Zahra Radio", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals("The station, live.", text(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressCancelsTheLoader() {
        // The background work of each AsyncTask is collected instead of run, so the loader is
        // still pending when the progress dialog is cancelled.
        List<Runnable> worker = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(worker::add);
        select(0);
        // Kept before the cancel, because the cancel must clear the activity's field.
        TrackInfoLoader loader = a.trackInfoLoader;
        ShadowDialog.getLatestDialog().cancel();
        h.pump();
        // The held work runs only after the cancel, and must then leave no dialog with id 3 or 2.
        worker.forEach(Runnable::run);
        h.pump();
        assertTrue(loader.isCancelled());
        assertNull(a.trackInfoLoader);
        assertNull(shadowOf(a).getDialogById(3));
        assertNull(shadowOf(a).getDialogById(2));
    }

    @Test
    public void rotationKeepsTheTrackInfo() {
        select(0);
        // Recreating builds a new activity. The pump lets it restore before the test checks that
        // the shown dialog keeps the loaded values.
        h.controller.recreate();
        assertNotSame(a, h.controller.get());
        h.pump();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Morning", text(R.id.title_text));
        assertEquals("Zahra", text(R.id.artist_text));
        assertEquals("A short bundled song.", text(R.id.description_text));
    }

    @Test
    public void badStatusPagesGiveNoStatus() {
        // parse gives null for a page without the comma list, a page with only six fields, a field
        // that is not a number, or a page without body tags.
        assertNull(ShoutcastFetcher.parse("<html><body>Not found</body></html>"));
        assertNull(ShoutcastFetcher.parse("<html><body>1,1,2,32,1,128</body></html>"));
        assertNull(ShoutcastFetcher.parse("<html><body>1,1,2,32,one,128,Song</body></html>"));
        assertNull(ShoutcastFetcher.parse("1,1,2,32,1,128,Song"));
        // Commas after the sixth field belong to the title, so Zahra, Live stays whole. The fifth
        // field is unique listeners and the sixth is the bitrate.
        StreamInfo info = ShoutcastFetcher.parse("<html><body>3,1,5,32,2,128,Zahra, Live</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Zahra, Live", info.getSongTitle());
    }

    private void select(int position) {
        // Every track info test opens the dialog through this one menu item.
        h.select(Menu.FIRST + 5, position);
    }

    private void cancel() {
        // Cancelling the latest dialog and pumping closes it before the next select.
        ShadowDialog.getLatestDialog().cancel();
        h.pump();
    }

    /** The text of a view of the latest dialog, or null when it is hidden. */
    private static String text(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Any visibility but VISIBLE counts as hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }
}
