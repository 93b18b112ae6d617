/*
 * Drives CategoryActivity through Robolectric against the local API server that AppTestSupport
 * sets up before each test. start builds the screen and waits until the first list has rows and
 * the search view exists. back sends a back press to whichever window is on top, then runs posted
 * work. The tests check row contents, genre switching, search, a failing API, the back and rating
 * flow, the store links and sharing, mostly by running the main looper until the screen changes.
 */
package com.fenvinex.edmmusic.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fenvinex.edmmusic.AppTestSupport;
import com.fenvinex.edmmusic.R;
import com.fenvinex.edmmusic.SoundCloudUtil;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.fenvinex.edmmusic.AppTestSupport.row;
import static com.fenvinex.edmmusic.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs 1-3 and 6-8. */
@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {
    private CategoryActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    private void start() throws InterruptedException {
        activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        list = activity.findViewById(R.id.list_song);
        // Waits on both, since the list load and the search view arrive separately.
        waitUntil(() -> activity.songListAdapter.getCount() > 0 && activity.search != null);
    }

    private void back() throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The up goes to the window on top: the rating dialog once it shows.
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        if (activity.ratingDialog.isShowing()) activity.ratingDialog.dispatchKeyEvent(up);
        else activity.dispatchKeyEvent(up);
        // Runs whatever the key handling posted, such as showing the dialog or finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsHotListWithEveryDetailOfARow() throws Exception {
        start();
        assertEquals("Hot", activity.getSupportActionBar().getTitle());
        assertTrue(((ViewGroup) activity.findViewById(R.id.category_relative_ads)).getChildAt(0) instanceof AdView);
        // The server returns three tracks for the hot list.
        assertEquals(3, list.getCount());
        // The adapter shows the list in reverse order.
        assertEquals("Midnight Run / Solar Sails", row(list, 0));
        ViewGroup first = (ViewGroup) list.getChildAt(0);
        assertEquals("61987", AppTestSupport.text(first, R.id.text_heard_rate));
        assertEquals("2876", AppTestSupport.text(first, R.id.text_like_rate));
        assertEquals("4:11", AppTestSupport.text(first, R.id.durection));
        ImageView artwork = first.findViewById(R.id.track_image);
        // Artwork arrives asynchronously, so the test waits for it.
        waitUntil(() -> artwork.getDrawable() != null);

        // Row 0's view, recycled for a track that has no artwork, shows none.
        activity.songListAdapter.getTracks().set(1, AppTestSupport.track("No Cover", null));
        // Passing first as the convertView makes the adapter reuse the view that already holds row
        // 0's artwork.
        activity.songListAdapter.getView(1, first, list);
        // No drawable shows that the old image is cleared and not left on the reused view.
        assertNull(artwork.getDrawable());
    }

    @Test
    public void eachDrawerItemTitlesTheScreenAndLoadsItsList() throws Exception {
        start();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // The three arrays run in parallel: item i should give title i and a last row starting
        // with lastRows[i].
        int[] items = {R.id.house, R.id.dubstep, R.id.drumbass, R.id.drumstep, R.id.melodic, R.id.hot};
        String[] titles = {"House", "Dubstep", "Drum & Bass", "Drumstep", "Melodic", "Hot"};
        String[] lastRows = {"Deep Water", "Tectonic", "Liquid Motion", "Fracture Point", "Glass Horizon", "Neon Skyline"};
        for (int i = 0; i < items.length; i++) {
            navigation.getMenu().performIdentifierAction(items[i], 0);
            // Copied because the lambda can only capture an effectively final variable.
            String lastRow = lastRows[i];
            // Waits on the last row, so that each switch is checked only after its own list has
            // arrived.
            waitUntil(() -> row(list, 2).startsWith(lastRow));
            assertEquals(titles[i], activity.getSupportActionBar().getTitle().toString());
        }
    }

    @Test
    public void searchListsTheMatchesAndTellsWhenNothingMatches() throws Exception {
        start();
        activity.search.setQuery("seraphine", true);
        // Two tracks on the server match this query.
        waitUntil(() -> list.getCount() == 2);
        assertEquals("Where We Landed / Seraphine", row(list, 0));
        assertEquals("Falling Embers / Seraphine", row(list, 1));

        activity.search.setQuery("no such track", true);
        waitUntil(() -> "No tracks found for \"no such track\"".equals(ShadowToast.getTextOfLatestToast()));
        // An empty search leaves the previous two results in place.
        assertEquals(2, list.getCount());
    }

    @Test
    public void unreachableApiIsToldAndLeavesTheListEmpty() throws Exception {
        SoundCloudUtil.apiURL = "http://localhost:1";
        // Built without start(), which would wait for rows that never come.
        activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // fetchTracks returns null here, and onPostExecute turns that into this message.
        waitUntil(() -> "Unable to load the song list".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, activity.songListAdapter.getCount());
    }

    @Test
    public void backClosesTheDrawerFirstThenAsksForARating() throws Exception {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is fully open before the first back.
        drawer.openDrawer(GravityCompat.START, false);
        back();
        // The drawer slides shut as frames are drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        waitUntil(() -> {
            activity.getWindow().getDecorView().draw(canvas);
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        // The first back only closes the drawer; no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        back();
        assertTrue(activity.ratingDialog.isShowing());
        // The rating dialog keeps the activity open until a choice is made.
        assertFalse(activity.isFinishing());
        activity.ratingDialog.btnCancel.performClick();
        assertTrue(activity.isFinishing());
        // Cancel finishes the activity without starting any other one.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void ratingOkOpensTheStoreAndIsNotAskedAgain() throws Exception {
        start();
        back();
        activity.ratingDialog.btnOk.performClick();
        assertTrue(activity.isFinishing());
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // OK starts a view of the store page for this package.
        assertEquals("market://details?id=com.fenvinex.edmmusic", store.getDataString());

        // A second start within the same test checks that the rating question is not asked again.
        start();
        back();
        // After one OK, back finishes the screen at once without the dialog.
        assertFalse(activity.ratingDialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingOkWithoutAStoreToastsAndStillCloses() throws Exception {
        start();
        // With activity checks on, starting an activity that nothing resolves throws, as on a
        // device without a store.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        back();
        activity.ratingDialog.btnOk.performClick();
        assertTrue(activity.isFinishing());
        // The toast text starts with a space, exactly as the app writes it.
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateItemOpensTheStoreOrToastsWithoutOne() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.fenvinex.edmmusic", store.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensAChooserWithTheStoreLinkAndKeepsTheTitle() throws Exception {
        start();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must carry the store link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.fenvinex.edmmusic"));
        assertEquals("Hot", activity.getSupportActionBar().getTitle().toString());
    }
}
