/*
 * Searches tracks by free text in the same flow as LoadSongList. It sends the query as "q="
 * through that class's fetchTracks and shows hits with its showTracks. It keeps the query so that
 * the empty-result message can quote it.
 */
package com.fenvinex.edmmusic.task;

import android.os.AsyncTask;
import android.view.View;

import com.fenvinex.edmmusic.activity.CategoryActivity;
import com.fenvinex.edmmusic.soundcloud.Track;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Runs the API's track search for a query and shows the matches in the main screen's song list.
 */
public class SearchTask extends AsyncTask<String, Void, ArrayList<Track>> {
    public CategoryActivity categoryActivity;
    private String query;

    public SearchTask(CategoryActivity categoryActivity) {
        this.categoryActivity = categoryActivity;
    }

    @Override
    protected void onPreExecute() {
        categoryActivity.prgLoadingSong.setVisibility(View.VISIBLE);
    }

    @Override
    protected ArrayList<Track> doInBackground(String... params) {
        query = params[0];
        // Encoding keeps spaces and symbols in the user's text from breaking the request address.
        return LoadSongList.fetchTracks("q=" + URLEncoder.encode(query));
    }

    @Override
    protected void onPostExecute(ArrayList<Track> tracks) {
        // A failure and an empty result get different messages, and in both cases the list already
        // shown stays as it was.
        if (tracks == null || tracks.isEmpty()) {
            categoryActivity.prgLoadingSong.setVisibility(View.GONE);
            categoryActivity.showMessage(tracks == null ? "Unable to search" : "No tracks found for \"" + query + "\"");
        } else {
            LoadSongList.showTracks(categoryActivity, tracks);
        }
    }
}
