/*
 * Tests MyMediaPlayer against a real PlaySongService. setUp loads the three-track list and taps
 * row 0, so the service is already playing. open builds the player from the intent the app started
 * and waits for it to bind to the service. The tests follow the shared service state through the
 * player's controls, the notification and broadcasts. waitsForArtwork checks whether a step stalls
 * while artwork loads from a server that holds back its answer.
 */
package com.fenvinex.edmmusic.activity;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvinex.edmmusic.AppTestSupport;
import com.fenvinex.edmmusic.R;
import com.fenvinex.edmmusic.service.PlaySongService;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.fenvinex.edmmusic.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full player, jobs 10 and 11, opened from the player bar or the notification. */
@RunWith(RobolectricTestRunner.class)
public class MyMediaPlayerTest {
    private CategoryActivity main;
    private MyMediaPlayer player;
    /**
     * Captured after the first play; the tests read and change its state directly.
     */
    private PlaySongService service;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        main = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // Both the rows and the bound service are needed before a row can start playback.
        waitUntil(() -> main.songListAdapter.getCount() == 3 && main.songService != null);
        ListView list = main.findViewById(R.id.list_song);
        // Rows must be built before the click can reach one.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        service = main.songService;
        waitUntil(() -> service.mediaPlayer != null && service.mediaPlayer.isPlaying());
    }

    private void open(Intent intent) throws InterruptedException {
        // Fails early if the app started some other screen.
        assertEquals(MyMediaPlayer.class.getName(), intent.getComponent().getClassName());
        player = Robolectric.buildActivity(MyMediaPlayer.class, intent).setup().get();
        // The player's controls act only through the bound service, so the test waits for it.
        waitUntil(() -> player.playSongService != null);
    }

    private boolean red(ImageView view) {
        return new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP).equals(view.getColorFilter());
    }

    /**
     * Whether step, with the service's track's artwork on a server that answers nothing until step
     * is done, had to wait for that server (5 s at most).
     */
    private boolean waitsForArtwork(Callable<?> step) throws Exception {
        // Counted down once the step returns.
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean waited = new AtomicBoolean();
        // Port 0 picks a free port on loopback, and the server is closed when the block ends.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // The connection is held without an answer until the step returns; waited is
                    // true only when 5 s pass first, meaning the step was stuck on this server.
                    waited.set(!done.await(5, TimeUnit.SECONDS));
                    server.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            answer.start();
            // The artwork address points at this server, so any fetch of it connects here.
            service.track = AppTestSupport.track("Slow Cover", "http://localhost:" + server.getLocalPort() + "/1-large.png");
            step.call();
            done.countDown();
            // Joining makes sure waited is set before it is read.
            answer.join();
        }
        return waited.get();
    }

    private void tap(ImageView view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playerBarOpensTheTrackWithArtworkAndFollowsAndSeeksPlayback() throws Exception {
        // A minute after the ad shown before the first play, the next one holds the player back.
        main.setTimeAds(main.getTimeAds() - 61000);
        main.relativePlayLyout.performClick();
        // No activity starts at the tap itself; the player is started only once the looper runs.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(((ViewGroup) player.findViewById(R.id.relative_mediaplayer_ads)).getChildAt(0) instanceof AdView);
        assertEquals("Midnight Run", player.textMediaPlayerTrackName.getText().toString());
        assertEquals("Solar Sails", player.textMediaPlayerAuthor.getText().toString());
        // The right-hand time comes from the track's JSON duration, not from the 3 s media length
        // that the seek bar uses.
        assertEquals("4:11", player.textTimeRight.getText().toString());
        assertEquals("EDM Music", player.getSupportActionBar().getTitle());
        // Both the artwork and its blurred copy must load.
        waitUntil(() -> player.imgMediaPlayer.getDrawable() != null && player.blurredImageView.getDrawable() != null);

        assertEquals(AppTestSupport.TRACK_MS, player.seekBar.getMax());
        // After at least 1000 ms of playback the left-hand time reads "0:01".
        waitUntil(() -> player.seekBar.getProgress() >= 1000 && player.textTimeLeft.getText().toString().equals("0:01"));
        player.seekBar.setProgress(2500);
        // Calling the stop-tracking listener is what carries the seek to the service's player.
        shadowOf(player.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(player.seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        // The >= allows for playback having moved on after the seek.
        assertTrue(service.mediaPlayer.getCurrentPosition() >= 2500);
    }

    @Test
    public void notificationOpensThePlayerWhoseButtonsDriveTheService() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending notification 1's content intent opens the player, as tapping the notification
        // would.
        shadowOf(manager).getNotification(1).contentIntent.send();
        open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        MediaPlayer mediaPlayer = service.mediaPlayer;
        // The refresh thread in place before the taps, checked later to have ended.
        Thread refresh = player.myThread;

        tap(player.imgMediaplayerPlay);
        assertFalse(mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(player.imgMediaplayerPlay.getDrawable()).getCreatedFromResId());
        // The main screen's play button follows the same state.
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(main.imgPlay.getDrawable()).getCreatedFromResId());
        tap(player.imgMediaplayerPlay);
        assertTrue(mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause_white_24dp, shadowOf(player.imgMediaplayerPlay.getDrawable()).getCreatedFromResId());
        // Each tap's refresh thread replaces the one before.
        refresh.join(1000);
        assertFalse(refresh.isAlive());

        tap(player.imgMediaplayerPrev);
        assertEquals(0, service.currentTrack);
        tap(player.imgMediaplayerNext);
        assertEquals("Festival Lights", player.textMediaPlayerTrackName.getText().toString());
        assertEquals("Festival Lights", main.textSongPlayName.getText().toString());
        tap(player.imgMediaplayerNext);
        tap(player.imgMediaplayerNext);
        // From index 0, three nexts end at index 2, so the third next leaves the last track in
        // place.
        assertEquals(2, service.currentTrack);
        // Playback resumes on the last track after the changes.
        waitUntil(mediaPlayer::isPlaying);
    }

    @Test
    public void artworkIsFetchedWithoutHoldingUpThePlayer() throws Exception {
        // Opening the player must not wait for the held-back artwork.
        assertFalse(waitsForArtwork(() -> {
            main.relativePlayLyout.performClick();
            open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return null;
        }));
        // The player shows the service's new track.
        assertEquals("Slow Cover", player.textMediaPlayerTrackName.getText().toString());
        assertFalse(waitsForArtwork(() -> {
            // The title-update broadcast redraws the player and must not wait for the artwork
            // either.
            player.sendBroadcast(new Intent(PlaySongService.UPDATE_TITTLE));
            shadowOf(Looper.getMainLooper()).idle();
            return null;
        }));
    }

    @Test
    public void controlsTappedBeforeTheServiceIsBoundDoNothing() throws Exception {
        // Makes binding to PlaySongService fail, so this player gets no service.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), PlaySongService.class));
        player = Robolectric.buildActivity(MyMediaPlayer.class).setup().get();
        for (ImageView control : new ImageView[]{player.imgMediaplayerPlay, player.imgMediaplayerNext,
                player.imgMediaplayerPrev, player.imgMediaplayerReplay, player.imgMediaplayerShuffle}) {
            tap(control);
        }
        // The service from setUp is untouched: it is still playing with replay on, and still at
        // index 0.
        assertTrue(service.mediaPlayer.isPlaying() && service.isReplay);
        assertEquals(0, service.currentTrack);
    }

    @Test
    public void replayAndShuffleExcludeEachOther() throws Exception {
        main.relativePlayLyout.performClick();
        open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Replay starts on, shown by a red icon.
        assertTrue(service.isReplay && red(player.imgMediaplayerReplay));

        tap(player.imgMediaplayerShuffle);
        assertTrue(service.isShuffle && red(player.imgMediaplayerShuffle));
        // Turning shuffle on turns replay and looping off.
        assertFalse(service.isReplay || red(player.imgMediaplayerReplay) || service.mediaPlayer.isLooping());

        tap(player.imgMediaplayerReplay);
        // Replay in turn clears shuffle and sets the player looping.
        assertTrue(service.isReplay && red(player.imgMediaplayerReplay) && service.mediaPlayer.isLooping());
        assertFalse(service.isShuffle || red(player.imgMediaplayerShuffle));

        tap(player.imgMediaplayerReplay);
        // Tapping replay again leaves both modes and looping off.
        assertFalse(service.isReplay || service.isShuffle || service.mediaPlayer.isLooping());
    }

    @Test
    public void closeFromTheNotificationClosesThePlayer() throws Exception {
        main.relativePlayLyout.performClick();
        open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // CLOSE_SERVICE sent to the whole app must finish the open player.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PlaySongService.CLOSE_SERVICE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }
}
