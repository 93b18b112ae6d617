/*
 * Robolectric tests that drive CategoryActivity's song list, player bar and notification, then
 * check what PlaySongService holds afterwards. setUp runs AppTestSupport.setUp, builds the
 * activity and waits until the list shows three rows and the service is bound, so every test
 * starts from that state. Taps go through small helpers that click and then idle the main looper,
 * so work the click posted has run before the assertions. A row tap also waits until the player
 * reports playing. The notification is read by inflating the content view of notification 1 from
 * the NotificationManager shadow, so its text and buttons behave like ordinary views.
 */
package com.fenvinex.edmmusic.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.fenvinex.edmmusic.AppTestSupport;
import com.fenvinex.edmmusic.R;
import com.fenvinex.edmmusic.activity.CategoryActivity;
import com.fenvinex.edmmusic.soundcloud.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.fenvinex.edmmusic.AppTestSupport.text;
import static com.fenvinex.edmmusic.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing a tapped track from the main screen, the player bar, the notification and a track's end. */
@RunWith(RobolectricTestRunner.class)
public class PlaySongServiceTest {
    private CategoryActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        list = activity.findViewById(R.id.list_song);
        // The rows and the service binding both arrive after setup() returns, hence the wait; the
        // tests index rows 0 to 2 against these three tracks.
        waitUntil(() -> activity.songListAdapter.getCount() == 3 && activity.songService != null);
    }

    private void tapRow(int position) throws InterruptedException {
        // Lays out the row views; the shadow's performItemClick clicks the child at the given
        // position, which exists only after this.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        // A tap can return before playback starts (the interstitial test shows a play being held
        // back), so this polls until the service's player reports playing.
        waitUntil(() -> activity.songService.mediaPlayer != null && activity.songService.mediaPlayer.isPlaying());
    }

    /** The notification as the system shows it. */
    private View notificationView() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the id these tests expect the service to post under. apply inflates the
        // RemoteViews into a throwaway parent and gives a fresh view on each call, so a view read
        // here never reflects later updates.
        return shadowOf(manager).getNotification(1).contentView.apply(context, new FrameLayout(context));
    }

    private String notificationTitle() {
        return text(notificationView(), R.id.text_name_notification);
    }

    private void tapNotification(int id) {
        // The click fires whatever the button's pending intent targets; idling afterwards lets
        // that be handled before the caller asserts.
        notificationView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappedRowStreamsThatTrackAndShowsItInTheBarAndNotification() throws Exception {
        tapRow(1);
        PlaySongService service = activity.songService;
        // Row 1 of the three is Festival Lights, and currentTrack holds the row index of the
        // playing track.
        assertEquals("Festival Lights", service.getTrack().getmTitle());
        assertEquals(1, service.currentTrack);
        assertEquals(View.VISIBLE, activity.relativePlayLyout.getVisibility());
        assertEquals("Festival Lights", activity.textSongPlayName.getText().toString());
        assertEquals("Kilowatt Kids", activity.textPlayAuthor.getText().toString());
        // The bar's progress maximum is the track length in milliseconds.
        assertEquals(AppTestSupport.TRACK_MS, activity.prgPlayingSong.getMax());
        // Progress moves only after the player and the progress thread have run, so it is polled
        // rather than read at once.
        waitUntil(() -> activity.prgPlayingSong.getProgress() > 0);
        assertEquals("Festival Lights", notificationTitle());
    }

    @Test
    public void interstitialIsOfferedAtMostOnceAMinuteAndHoldsBackThePlay() throws Exception {
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // Right after the first tap no track is set: the interstitial comes first, and the play
        // follows its dismissal, which the ads stub posts to the main looper.
        assertNull(activity.songService.getTrack());
        waitUntil(() -> activity.songService.getTrack() != null);
        assertEquals("Midnight Run", activity.songService.getTrack().getmTitle());
        // getTimeAds is the moment the interstitial was last offered, which gates the next offer.
        long offered = activity.getTimeAds();

        // A second tap within the minute plays at once with no wait and leaves the offer time
        // unchanged.
        shadowOf(list).performItemClick(2);
        assertEquals("Neon Skyline", activity.songService.getTrack().getmTitle());
        assertEquals(offered, activity.getTimeAds());

        // A minute and a second later (the gate reads the wall clock).
        activity.setTimeAds(offered - 61000);
        // With the last offer 61 seconds back, the gate opens again. This tap is held back like
        // the first, and the old track stays until the ad is dismissed.
        shadowOf(list).performItemClick(1);
        assertEquals("Neon Skyline", activity.songService.getTrack().getmTitle());
        waitUntil(() -> activity.songService.getTrack().getmTitle().equals("Festival Lights"));
        // The offer time moves to this tap's moment, which is no earlier than the first offer.
        assertTrue(activity.getTimeAds() >= offered);
    }

    @Test
    public void playerBarPausesPlaysAndStepsWithinTheList() throws Exception {
        tapRow(1);
        MediaPlayer player = activity.songService.mediaPlayer;
        // Kept so the test can check below that resuming retires the progress thread of the first
        // play.
        Thread progress = activity.myFirstThread;
        tap(activity.imgPlay);
        assertFalse(player.isPlaying());
        // Paused shows the play arrow, playing shows the pause icon.
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(activity.imgPlay.getDrawable()).getCreatedFromResId());
        tap(activity.imgPlay);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause_white_24dp, shadowOf(activity.imgPlay.getDrawable()).getCreatedFromResId());
        // The progress thread started for the new play replaces the earlier one.
        progress.join(1000);
        assertFalse(progress.isAlive());

        // Trace from row 1: next goes to 2 (Neon Skyline), and a second next stays at 2 because
        // the bar does not wrap. Two prevs then reach 0 (Midnight Run), and a third prev stays at
        // 0.
        tap(activity.imgNext);
        assertEquals("Neon Skyline", activity.textSongPlayName.getText().toString());
        tap(activity.imgNext);
        assertEquals(2, activity.songService.currentTrack);
        tap(activity.imgPrev);
        tap(activity.imgPrev);
        assertEquals("Midnight Run", activity.songService.getTrack().getmTitle());
        tap(activity.imgPrev);
        assertEquals(0, activity.songService.currentTrack);
        // The same MediaPlayer object carries the new track and is playing again after the steps.
        waitUntil(() -> player.isPlaying());
    }

    @Test
    public void nextStaysInThePlayingListWhenAShorterOneIsShown() throws Exception {
        tapRow(1);
        // The search leaves two rows on screen, while the service keeps the three-track list it
        // was given at the tap.
        activity.doSearch("seraphine");
        waitUntil(() -> activity.songListAdapter.getCount() == 2);
        // Next from index 1 reaches Neon Skyline, index 2 of the playing list, whatever the shown
        // list now holds.
        tap(activity.imgNext);
        assertEquals("Neon Skyline", activity.textSongPlayName.getText().toString());
        assertEquals("Neon Skyline", activity.songService.getTrack().getmTitle());
    }

    @Test
    public void reopenedMainScreenShowsThePlayerBarFromTheService() throws Exception {
        tapRow(0);
        // A second CategoryActivity over the still-running service must rebuild the bar from the
        // service's track and playing state, since nothing was tapped in it.
        CategoryActivity reopened = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        waitUntil(() -> reopened.songService != null);
        assertEquals(View.VISIBLE, reopened.relativePlayLyout.getVisibility());
        assertEquals("Midnight Run", reopened.textSongPlayName.getText().toString());
        assertEquals(R.drawable.ic_pause_white_24dp, shadowOf(reopened.imgPlay.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void notificationButtonsPlayPauseStepAndClose() throws Exception {
        tapRow(0);
        MediaPlayer player = activity.songService.mediaPlayer;
        // The notification's buttons act on the same player, and the activity's bar icon follows
        // them.
        tapNotification(R.id.image_play_notification);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(activity.imgPlay.getDrawable()).getCreatedFromResId());
        // Next from 0 moves both the notification and the bar to Festival Lights and resumes
        // playback on the same player.
        tapNotification(R.id.image_next_notification);
        assertEquals("Festival Lights", notificationTitle());
        assertEquals("Festival Lights", activity.textSongPlayName.getText().toString());
        waitUntil(() -> player.isPlaying());
        tapNotification(R.id.image_prev_notification);
        assertEquals("Midnight Run", notificationTitle());

        // Close both stops playback and hides the player bar.
        tapNotification(R.id.image_close_notification);
        assertFalse(player.isPlaying());
        assertEquals(View.GONE, activity.relativePlayLyout.getVisibility());
    }

    @Test
    public void trackEndLoopsUnderReplayElsePlaysTheNextAndWraps() throws Exception {
        tapRow(1);
        PlaySongService service = activity.songService;
        // Replay is on at this point, so idling past the whole track (TRACK_MS plus 500 ms) leaves
        // index 1 playing: the track loops rather than advancing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppTestSupport.TRACK_MS + 500));
        assertEquals(1, service.currentTrack);
        assertTrue(service.mediaPlayer.isPlaying());

        // The next track is picked on the main thread, where the receivers read the same state.
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        // Wraps the track list so that each thread reading from it while the next track is chosen
        // gets recorded.
        service.tracks = new ArrayList<Track>(service.tracks) {
            @Override
            public Track get(int index) {
                readers.add(Thread.currentThread());
                return super.get(index);
            }
        };
        // With replay and looping both off, the end of track 1 runs the completion path.
        service.isReplay = false;
        service.mediaPlayer.setLooping(false);
        // Trace: index 1 ends and 2 plays; when 2, the last, ends, playback wraps to 0.
        waitUntil(() -> service.currentTrack == 2 && service.mediaPlayer.isPlaying());
        // Only the main looper's thread read the list during the change.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), readers);
        assertEquals("Neon Skyline", activity.textSongPlayName.getText().toString());
        waitUntil(() -> service.currentTrack == 0 && service.mediaPlayer.isPlaying());
        assertEquals("Midnight Run", notificationTitle());
    }

    @Test
    public void trackEndUnderShufflePlaysAnotherTrack() throws Exception {
        tapRow(1);
        PlaySongService service = activity.songService;
        service.isReplay = false;
        service.isShuffle = true;
        service.mediaPlayer.setLooping(false);
        // Only index 1 is ruled out, so with three tracks either 0 or 2 passes.
        waitUntil(() -> service.currentTrack != 1 && service.mediaPlayer.isPlaying());
    }
}
