/*
 * Fetches one genre's tracks off the main thread and shows them on CategoryActivity. onPreExecute
 * shows the spinner, and doInBackground turns the list index into a genre query for fetchTracks.
 * onPostExecute then either shows a failure message or hands the tracks to showTracks. SearchTask
 * shares fetchTracks and showTracks, so both tasks fill the same song list in the same way.
 */
package com.fenvinex.edmmusic.task;

import android.os.AsyncTask;
import android.view.View;

import com.fenvinex.edmmusic.SoundCloudUtil;
import com.fenvinex.edmmusic.activity.CategoryActivity;
import com.fenvinex.edmmusic.soundcloud.Track;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Loads list index 0-5 (see SoundCloudUtil.categoryGenres) into the main screen's song list.
 */
public class LoadSongList extends AsyncTask<Integer, Void, ArrayList<Track>> {
    public CategoryActivity categoryActivity;

    public LoadSongList(CategoryActivity categoryActivity) {
        this.categoryActivity = categoryActivity;
    }

    @Override
    protected void onPreExecute() {
        categoryActivity.prgLoadingSong.setVisibility(View.VISIBLE);
    }

    @Override
    protected ArrayList<Track> doInBackground(Integer... index) {
        // The genre is URL-encoded, so "drum & bass" becomes "drum+%26+bass" and its ampersand
        // doesn't split the query into two parameters.
        return fetchTracks("genres=" + URLEncoder.encode(SoundCloudUtil.categoryGenres[index[0]]));
    }

    @Override
    protected void onPostExecute(ArrayList<Track> tracks) {
        // Only null counts as a failure; an empty list is shown as an empty song list.
        if (tracks == null) {
            categoryActivity.prgLoadingSong.setVisibility(View.GONE);
            categoryActivity.showMessage("Unable to load the song list");
        } else {
            showTracks(categoryActivity, tracks);
        }
    }

    /**
     * GETs /tracks with the given query and the client id; null when the request or its JSON fails.
     */
    static ArrayList<Track> fetchTracks(String query) {
        try {
            URL url = new URL(SoundCloudUtil.apiURL + "/tracks?" + query + "&client_id=" + SoundCloudUtil.clientID);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Any answer other than 200 gives null without the body being read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the stream in 8 KB chunks until read returns -1, so a body of any length is
            // read whole before parsing.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return Track.fromJSON(body.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Called from onPostExecute, so on the main thread: it hides the spinner, swaps the adapter's
     * tracks, refreshes the rows and then reveals the list layout.
     */
    static void showTracks(CategoryActivity categoryActivity, ArrayList<Track> tracks) {
        categoryActivity.prgLoadingSong.setVisibility(View.GONE);
        categoryActivity.songListAdapter.setTracks(tracks);
        categoryActivity.songListAdapter.notifyDataSetChanged();
        categoryActivity.relativeSongListLayout.setVisibility(View.VISIBLE);
    }
}
