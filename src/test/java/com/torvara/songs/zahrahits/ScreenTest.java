/*
 * Checks the activity's screen with the server up: the starting list and idle controls, the
 * shuffle and repeat indicators and their menu items, sharing, going to the current track, and
 * recreation. optionsMenu builds a fresh menu through onCreateOptionsMenu so its items can be
 * passed to onOptionsItemSelected and onPrepareOptionsMenu.
 */
package com.torvara.songs.zahrahits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AppHarness h;

    @Before
    public void launch() throws Exception {
        AppHarness.serverUp();
        h = AppHarness.launch();
    }

    @After
    public void serverDown() {
        AppHarness.serverDown();
    }

    private String text(int id) {
        return ((TextView) h.activity.findViewById(id)).getText().toString();
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(h.activity);
        h.activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private String sharedText() {
        // Sharing has to start a send intent, and its text extra is what gets checked.
        Intent sent = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensOnTheTrackListWithIdleControls() {
        assertEquals("Zahra Hits", h.activity.getSupportActionBar().getTitle());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) h.activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(4, adapter.getItemCount());
        assertEquals("Morning Song", adapter.getItem(0).title);
        assertEquals("Zahra Radio", adapter.getItem(3).title);
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheMenuAndAreKept() {
        ImageButton shuffle = h.activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = h.activity.findViewById(R.id.indicator_repeat);
        // A white SRC_IN filter marks an indicator as on, and its absence marks it off.
        PorterDuffColorFilter on = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        assertNotEquals(on, shuffle.getColorFilter());

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(on, shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(on, shuffle.getColorFilter());

        // Repeat cycles one track, all tracks, then off. Repeat-one shows its own icon, and
        // repeat-all uses the on filter.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(on, repeat.getColorFilter());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(on, repeat.getColorFilter());

        Menu menu = optionsMenu();
        h.activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        h.activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(on, shuffle.getColorFilter());

        // Relaunching checks that the modes chosen from the menu were kept and that
        // onPrepareOptionsMenu checks their items.
        h.controller.pause().stop().destroy();
        h = AppHarness.launch();
        menu = optionsMenu();
        h.activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareNamesTheTrackOrTheScreen() {
        h.activity.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        // With no track chosen, the text names only the screen.
        assertEquals("Listening to Zahra Hits", sharedText());

        h.select(Menu.FIRST + 3, 2);
        // Once the harness selection with these arguments is made, the text adds the track's title
        // and URI.
        assertEquals("Listening to Zahra - The Hit http://localhost:8765/hit.mp3", sharedText());
    }

    @Test
    public void gotoCurrentTrackAndRotation() {
        h.activity.onOptionsItemSelected(optionsMenu().findItem(R.id.goto_current_track));
        // With nothing playing, the action only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        h.controller.recreate();
        // recreate builds a new activity instance, so the harness field has to point at it before
        // any view lookup.
        h.activity = h.controller.get();
        h.pump();
        assertEquals("No track", text(R.id.track_title));
        assertEquals(4, ((RecyclerView) h.activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
