/*
 * Supplies one row per track to an adapter view, filling title, author name, heard-rate and like
 * texts, duration, and artwork loaded through Picasso. The adapter keeps the list object it is
 * given and reverses it in place, both in the constructor and in setTracks, so position 0 shows
 * the old last element and the caller's own list is reordered too. Rows are recycled, with their
 * child views cached in a ViewHolder stored in each row's tag.
 */
package com.fenvinex.edmmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.fenvinex.edmmusic.R;
import com.fenvinex.edmmusic.activity.CategoryActivity;
import com.fenvinex.edmmusic.soundcloud.Track;

import java.util.ArrayList;
import java.util.Collections;

public class SongListAdapter extends BaseAdapter{
    ArrayList<Track> tracks;
    CategoryActivity categoryActivity;
    LayoutInflater inflater;
    Context context;

    public SongListAdapter(Context context, CategoryActivity categoryActivity, ArrayList<Track> tracks) {
        this.tracks = tracks;
        // Reverses the shared list object, not a copy: a list [A, B, C] becomes [C, B, A] for the
        // caller as well, and position 0 then shows C.
        Collections.reverse(this.tracks);
        this.context = context;
        this.categoryActivity = categoryActivity;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot, not a track, and changes meaning
        // after setTracks.
        return position;
    }

    static class ViewHolder {
        public TextView songName, author, heard, like, duration;
        public ImageView imageView;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent){
        ViewHolder viewHolder;
        View view;
        // A null convertView means there is no row to recycle, so one is inflated and its children
        // looked up once; the holder rides in the view's tag so later reuse skips findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.layout_item_song, null);
            viewHolder.songName = view.findViewById(R.id.song_name);
            viewHolder.author = view.findViewById(R.id.text_author);
            viewHolder.heard = view.findViewById(R.id.text_heard_rate);
            viewHolder.like = view.findViewById(R.id.text_like_rate);
            viewHolder.imageView = view.findViewById(R.id.track_image);
            viewHolder.duration = view.findViewById(R.id.durection);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        Track track = tracks.get(position);
        viewHolder.songName.setText(track.getmTitle());
        viewHolder.author.setText(track.getAuthor().getUserName());
        viewHolder.heard.setText(track.getHeardRate());
        viewHolder.like.setText(track.getLikeCount());
        viewHolder.duration.setText(track.getDuration());
        if (track.getArtworkURL() != null) {
            // Picasso ties the request to the ImageView, so a newer load on a recycled row takes
            // the place of the older one.
            Picasso.with(context).load(track.getArtworkURL()).into(viewHolder.imageView);
        } else {
            // A recycled row still shows, or is still loading, the artwork of its last track.
            Picasso.with(context).cancelRequest(viewHolder.imageView);
            viewHolder.imageView.setImageDrawable(null);
        }

        return view;
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<Track> tracks) {
        // Same in-place reversal as the constructor, so a list passed in twice ends up back in its
        // first order.
        this.tracks = tracks;
        Collections.reverse(this.tracks);
    }
}
