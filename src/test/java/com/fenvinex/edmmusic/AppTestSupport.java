package com.fenvinex.edmmusic;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvinex.edmmusic.soundcloud.Track;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import soundcloud.SoundCloudStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the SoundCloud stand-in on loopback, the media player's info for streams
 * (3 s tracks, prepared after 100 ms) and running the main looper while background work finishes.
 */
public class AppTestSupport {
    public static final int TRACK_MS = 3000;
    private static HttpServer server;

    public static void setUp() throws IOException {
        if (server == null) {
            server = SoundCloudStub.start(0);
        }
        SoundCloudUtil.apiURL = "http://localhost:" + server.getAddress().getPort();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 100));
    }

    /** Runs the main looper, 10 ms of its time a step, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A track as the API gives it, with that artwork address (null for none). */
    public static Track track(String title, String artworkURL) throws JSONException {
        return new Track(new JSONObject().put("title", title).put("stream_url", SoundCloudUtil.apiURL + "/tracks/101/stream")
                .put("duration", TRACK_MS).put("artwork_url", artworkURL == null ? JSONObject.NULL : artworkURL)
                .put("user", new JSONObject().put("username", "Somebody")));
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts of list row position: its title and author. */
    public static String row(ListView list, int position) {
        shadowOf(list).populateItems();
        View row = list.getChildAt(position);
        return text(row, R.id.song_name) + " / " + text(row, R.id.text_author);
    }
}
