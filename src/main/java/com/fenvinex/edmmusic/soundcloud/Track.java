/*
 * Turns the API's track JSON into display-ready values. The constructor reads one track object,
 * adds the client id to the stream address, formats the duration as minutes:seconds and turns the
 * play and like counts into text. fromJSON builds the list for a whole response array.
 */
package com.fenvinex.edmmusic.soundcloud;

import com.fenvinex.edmmusic.SoundCloudUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A track read from the API's track JSON. Duration, plays and likes are kept as the texts the
 * screens show.
 */
public class Track {
    private String mTitle;
    private String mStreamURL;
    private String mArtworkURL;
    private String duration;
    private String heardRate;
    private String likeCount;
    private User author;

    public Track(JSONObject json) throws JSONException {
        mTitle = json.getString("title");
        mStreamURL = json.getString("stream_url") + "?client_id=" + SoundCloudUtil.clientID;
        mArtworkURL = json.isNull("artwork_url") ? null : json.getString("artwork_url");
        long seconds = json.getLong("duration") / 1000;
        // Milliseconds become m:ss with the seconds padded to two digits: 251000 gives 251 s and
        // "4:11", and 65000 gives "1:05".
        duration = seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
        // optLong gives 0 for a missing or non-numeric count, so these read "0" instead of
        // throwing.
        heardRate = String.valueOf(json.optLong("playback_count"));
        likeCount = String.valueOf(json.optLong("likes_count"));
        author = new User(json.getJSONObject("user"));
    }

    public static ArrayList<Track> fromJSON(String body) throws JSONException {
        JSONArray array = new JSONArray(body);
        ArrayList<Track> tracks = new ArrayList<>();
        // One bad element throws out of the loop, so the whole response fails, not just that
        // track.
        for (int i = 0; i < array.length(); i++) {
            tracks.add(new Track(array.getJSONObject(i)));
        }
        return tracks;
    }

    public String getmTitle() {
        return mTitle;
    }

    public String getmStreamURL() {
        return mStreamURL;
    }

    public String getArtworkURL() {
        return mArtworkURL;
    }

    public String getDuration() {
        return duration;
    }

    public String getHeardRate() {
        return heardRate;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public User getAuthor() {
        return author;
    }
}
