/*
 * Drives the now-playing screen for PlaySongService: it binds to the service, then its click
 * handlers read and write the service's player, track list, current index and replay/shuffle flags
 * directly. Once the binding connects, the title, author and artwork are filled in and updateUI
 * starts a background thread that moves the seek bar and elapsed-time label every 300 ms.
 * Broadcasts keyed by PlaySongService action strings tie the two sides together: play sends
 * UPDATE_UI, next and previous send UPDATE_TITTLE, and the receiver here answers by redrawing,
 * swapping title and artwork, stopping the refresh loop or finishing. The volatile myPermission
 * flag and the myThread reference are shared between the UI thread and the refresh threads.
 * onDestroy clears the flag, then unbinds and unregisters.
 */
package com.fenvinex.edmmusic.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.fenvinex.edmmusic.AdsUtil;
import com.fenvinex.edmmusic.R;
import com.fenvinex.edmmusic.service.PlaySongService;
import com.fenvinex.edmmusic.soundcloud.Track;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import ru.egslava.blurredview.BlurredImageView;

public class MyMediaPlayer extends AppCompatActivity {
    public ImageView imgMediaPlayer;
    public TextView textMediaPlayerTrackName;
    public TextView textMediaPlayerAuthor;
    public TextView textTimeLeft;
    public TextView textTimeRight;
    public ImageView imgMediaplayerPrev;
    public ImageView imgMediaplayerPlay;
    public ImageView imgMediaplayerNext;
    public ImageView imgMediaplayerReplay;
    public ImageView imgMediaplayerShuffle;
    public BroadcastReceiver receiver;
    public SeekBar seekBar;
    public PlaySongService playSongService;
    public ServiceConnection serviceConnection;
    public int positon;
    /**
     * Read on each pass of the refresh loop in updateUI. Setting it to false stops whichever
     * refresh thread is running, and updateUI sets it back to true before it starts a new one.
     */
    public volatile boolean myPermission =true;
    /**
     * Holds the newest refresh thread. A thread left over from an earlier updateUI call sees it is
     * no longer this value and leaves its loop, so at most one loop keeps running.
     */
    public volatile Thread myThread;
    public ArrayList<Track> trackArrayList;
    public BlurredImageView blurredImageView;
    public RelativeLayout relativeLayout;
    public RelativeLayout relativeAdsLayout;
    public AdView adView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_media_player);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#37474F")));
        getSupportActionBar().setTitle("EDM Music");
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.parseColor("#37474F"));
        }
        relativeAdsLayout=findViewById(R.id.relative_mediaplayer_ads);

        // These params make the banner span the full width of relativeAdsLayout at its own height.
        DrawerLayout.LayoutParams adsLayoutParams = new DrawerLayout.LayoutParams(
                DrawerLayout.LayoutParams.MATCH_PARENT,
                DrawerLayout.LayoutParams.WRAP_CONTENT
        );
        AdRequest adRequest = new AdRequest.Builder().build();
        adView = new AdView(this);
        adView.setAdUnitId(AdsUtil.bannerAdsID);
        // SMART_BANNER lets the ad library pick the banner height and use the screen width.
        adView.setAdSize(AdSize.SMART_BANNER);
        relativeAdsLayout.addView(adView, adsLayoutParams);
        adView.loadAd(adRequest);
        myPermission=true;
        textMediaPlayerTrackName=findViewById(R.id.text_name_track_mediaplayer);
        textMediaPlayerAuthor=findViewById(R.id.text_author_mediaplayer);
        textTimeLeft=findViewById(R.id.text_timer_mediaplayer_left);
        textTimeRight=findViewById(R.id.text_timer_mediaplayer_right);
        imgMediaPlayer=findViewById(R.id.img_play_activity);
        imgMediaplayerPrev=findViewById(R.id.img_prev_mediaplayer) ;
        imgMediaplayerPlay=findViewById(R.id.img_play_mediaplayer) ;
        imgMediaplayerNext=findViewById(R.id.img_next_mediaplayer);
        imgMediaplayerReplay=findViewById(R.id.img_replay_mediaplayer);
        imgMediaplayerShuffle=findViewById(R.id.img_shuffle_mediaplayer);
        imgMediaplayerPrev.setColorFilter(Color.WHITE);
        imgMediaplayerNext.setColorFilter(Color.WHITE);
        // Prev and next stay white and play starts red. The replay and shuffle tints are set later
        // by updateUI from the service flags.
        imgMediaplayerPlay.setColorFilter(Color.RED);

        seekBar=findViewById(R.id.seek_bar);
        blurredImageView = findViewById(R.id.blur_background_image);
        // Binding is asynchronous, so playSongService stays null until this runs. The click
        // handlers do nothing until then; the receiver dereferences it without a check.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                // The cast only works when the service runs in this process and returns its
                // LocalBinder from onBind.
                PlaySongService.LocalBinder localBinder=(PlaySongService.LocalBinder)iBinder;
                playSongService = localBinder.getPlaySongService();
                // If the service has no player or track yet, nothing is shown and the seek bar
                // listener is never attached. The screen then waits for an UPDATE_UI or
                // UPDATE_TITTLE broadcast.
                if(playSongService!=null&&playSongService.mediaPlayer!=null&&playSongService.track!=null){

                    textMediaPlayerTrackName.setText(playSongService.getTrack().getmTitle());
                    textMediaPlayerAuthor.setText(playSongService.getTrack().getAuthor().getUserName());
                    updateUI();

                    if(playSongService.track.getArtworkURL()!=null){
                        // The artwork is fetched and decoded on the new thread; only showing it
                        // is posted to the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Network reading and decoding happen on this worker thread
                                    // because the main thread must not block on I/O.
                                    InputStream in = new URL(playSongService.track.getArtworkURL()).openConnection().getInputStream();
                                    final Bitmap artwork = BitmapFactory.decodeStream(in);
                                    in.close();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            blurredImageView.setImageBitmap(artwork);
                                            blurredImageView.setRadius(1.0f);
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }

                    // Restores looping on the player when replay was already on before this screen
                    // connected.
                    if(playSongService.isReplay) playSongService.mediaPlayer.setLooping(true);
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // The seek bar's max is the player's duration in milliseconds (set in
                            // updateUI), so progress maps straight to a seekTo position. For
                            // example, dragging to 90000 jumps to 1:30.
                            playSongService.mediaPlayer.seekTo(seekBar.getProgress());
                            seekBar.setProgress(seekBar.getProgress());
                        }
                    });
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };
        Intent intent=new Intent(MyMediaPlayer.this, PlaySongService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, so the connection callback
        // can fire even when no track is loaded.
        bindService(intent,serviceConnection,BIND_AUTO_CREATE);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the actions added to the filter below reach here, so getAction is non-null.
                if(intent.getAction().equals(PlaySongService.UPDATE_UI)){
                    updateUI();
                }else if(intent.getAction().equals(PlaySongService.CLOSE_SERVICE)){
                    finish();
                }else if(intent.getAction().equals(PlaySongService.UPDATE_TITTLE)){
                    // UPDATE_TITTLE means another track was selected. The shuffle tint is
                    // refreshed, the running refresh loop is stopped and the title, author and
                    // artwork are reloaded. This branch assumes the service is already bound.
                    if(playSongService.isShuffle) {
                        imgMediaplayerShuffle.setColorFilter(Color.RED);
                    }else {
                        imgMediaplayerShuffle.setColorFilter(Color.WHITE);
                    }
                    // Stops the old refresh loop so it no longer drives the seek bar for the
                    // previous track. The next updateUI call sets the flag to true again and
                    // starts a fresh loop.
                    myPermission=false;
                    imgMediaplayerPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                    textMediaPlayerTrackName.setText(playSongService.getTrack().getmTitle());
                    textMediaPlayerAuthor.setText(playSongService.getTrack().getAuthor().getUserName());
                    // Fetches and shows the new artwork in the same way as the fetch made on first
                    // connection.
                    if(playSongService.track.getArtworkURL()!=null){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputStream in = new URL(playSongService.track.getArtworkURL()).openConnection().getInputStream();
                                    final Bitmap artwork = BitmapFactory.decodeStream(in);
                                    in.close();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            blurredImageView.setImageBitmap(artwork);
                                            blurredImageView.setRadius(1.0f);
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }else if(intent.getAction().equals(PlaySongService.UPDATE_PLAY_BUTTON)){
                    // Only the play icon changes here. The refresh loop keeps running.
                    imgMediaplayerPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                }else if(intent.getAction().equals(PlaySongService.CLOSE_THREAD)){
                    // Stops the refresh loop without touching any view.
                    myPermission=false;
                }
            }
        };
        //add filter
        IntentFilter filter=new IntentFilter();
        filter.addAction(PlaySongService.UPDATE_UI);
        filter.addAction(PlaySongService.CLOSE_SERVICE);
        // NOTIFICATION_NEXT and NOTIFICATION_PREV are accepted by this filter, but onReceive has
        // no branch for them, so they fall through with no effect.
        filter.addAction(PlaySongService.NOTIFICATION_NEXT);
        filter.addAction(PlaySongService.NOTIFICATION_PREV);
        filter.addAction(PlaySongService.UPDATE_PLAY_BUTTON);
        filter.addAction(PlaySongService.UPDATE_TITTLE);
        filter.addAction(PlaySongService.CLOSE_THREAD);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
        // long as this activity.
        registerReceiver(receiver,filter);

        //play
        imgMediaplayerPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playSongService==null) return;
                if(playSongService.mediaPlayer.isPlaying()){
                    playSongService.mediaPlayer.pause();
                }else {
                    playSongService.mediaPlayer.start();
                }
                // The activity's own receiver picks this up and calls updateUI. That call switches
                // the play/pause icon to the new state and starts a new refresh loop.
                Intent intent=new Intent(PlaySongService.UPDATE_UI);
                sendBroadcast(intent);
            }
        });
        //next
        imgMediaplayerNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playSongService==null) return;
                // Advances only when a later track exists. With 5 tracks and currentTrack 4, 4 + 1
                // >= 5, so nothing happens.
                if (!(playSongService.currentTrack + 1 >= playSongService.tracks.size())) {
                    // Sets the service's isUserClick flag before playMusic is called.
                    playSongService.isUserClick=true;
                    imgMediaplayerPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                    playSongService.currentTrack = playSongService.currentTrack + 1;
                    playSongService.track = playSongService.tracks.get(playSongService.currentTrack);
                    playSongService.playMusic(playSongService.currentTrack);
                    textMediaPlayerTrackName.setText(playSongService.getTrack().getmTitle());
                    textMediaPlayerAuthor.setText(playSongService.getTrack().getAuthor().getUserName());
                    textTimeRight.setText(playSongService.getTrack().getDuration());
                    // The broadcast returns to this activity's receiver. The receiver clears
                    // myPermission, which stops the refresh loop; this handler does not clear it
                    // directly, unlike the previous-track handler.
                    Intent intent = new Intent(PlaySongService.UPDATE_TITTLE);
                    sendBroadcast(intent);
                }
            }
        });
        imgMediaplayerPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playSongService==null) return;
                // Stops at the first track. With currentTrack 0 the check 0 - 1 < 0 is true, so
                // the handler does nothing.
                if (!(playSongService.currentTrack - 1 < 0)) {
                    // Stops the refresh loop at once, before the track changes.
                    myPermission=false;
                    playSongService.isUserClick=true;
                    playSongService.currentTrack = playSongService.currentTrack - 1;
                    playSongService.track = playSongService.tracks.get(playSongService.currentTrack);
                    imgMediaplayerPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                    playSongService.playMusic(playSongService.currentTrack);
                    textMediaPlayerTrackName.setText(playSongService.getTrack().getmTitle());
                    textMediaPlayerAuthor.setText(playSongService.getTrack().getAuthor().getUserName());
                    textTimeRight.setText(playSongService.getTrack().getDuration());
                    Intent intent = new Intent(PlaySongService.UPDATE_TITTLE);
                    sendBroadcast(intent);
                }
            }
        });
        // Turning replay on also turns shuffle off, so the two modes are never on together. Replay
        // is applied by setting the player to loop.
        imgMediaplayerReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playSongService==null) return;
                if(playSongService.isShuffle){
                    playSongService.isShuffle=false;
                    imgMediaplayerShuffle.setColorFilter(Color.WHITE);
                }
                if(playSongService.isReplay){
                    playSongService.isReplay=false;
                    playSongService.mediaPlayer.setLooping(false);
                    imgMediaplayerReplay.setColorFilter(Color.WHITE);
                }else {
                    if(!playSongService.isReplay){
                        playSongService.isReplay=true;
                        imgMediaplayerReplay.setColorFilter(Color.RED);
                        playSongService.mediaPlayer.setLooping(true);
                    }
                }
            }
        });
        // This handler mirrors the replay handler: it turns replay and looping off first, then
        // toggles shuffle.
        imgMediaplayerShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(playSongService==null) return;
                if(playSongService.isReplay){
                    playSongService.isReplay=false;
                    playSongService.mediaPlayer.setLooping(false);
                    imgMediaplayerReplay.setColorFilter(Color.WHITE);
                }
                if(playSongService.isShuffle){
                    playSongService.isShuffle=false;
                    imgMediaplayerShuffle.setColorFilter(Color.WHITE);
                }else {
                    playSongService.isShuffle=true;
                    imgMediaplayerShuffle.setColorFilter(Color.RED);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown so the refresh loop exits and stops touching this activity's
        // views.
        myPermission =false;
        super.onDestroy();
        // Pairs with bindService and registerReceiver in onCreate.
        unbindService(serviceConnection);
        unregisterReceiver(receiver);
    }

    /**
     * Requires a bound service with a non-null track and player. Each call starts another refresh
     * thread; an older one stops once it sees it is no longer myThread.
     */
    public void updateUI(){
        myPermission=true;
        // The right-hand label shows the track's own duration value, and the left one is filled in
        // by the refresh loop.
        textTimeRight.setText(playSongService.getTrack().getDuration());
        if(playSongService.getTrack().getArtworkURL()!=null)
            Picasso.with(this).load(playSongService.getTrack().getArtworkURL().replace("-large","-t500x500")).into(imgMediaPlayer);
        seekBar.setIndeterminate(false);

        // The max uses the player's duration in milliseconds, the same unit as getCurrentPosition,
        // so the loop can pass positions straight to setProgress.
        seekBar.setMax(playSongService.mediaPlayer.getDuration());
        if(playSongService.isReplay){
            imgMediaplayerReplay.setColorFilter(Color.RED);
        }else {
            imgMediaplayerReplay.setColorFilter(Color.WHITE);
        }
        if(playSongService.isShuffle){
            imgMediaplayerShuffle.setColorFilter(Color.RED);
        }else {
            imgMediaplayerShuffle.setColorFilter(Color.WHITE);
        }
        // The button shows pause while audio plays and play otherwise.
        if(playSongService.mediaPlayer.isPlaying()){
            imgMediaplayerPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white_24dp));
        }else{
            imgMediaplayerPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
        }
        // Refreshes the seek bar and elapsed time until stopped or the track ends
        myThread =new Thread(new Runnable() {
            // Written only inside the posted UI-thread runnables, which run one at a time on the
            // main thread.
            private int second;
            private int min;
            @Override
            public void run() {
                // Ends when the flag clears, a newer thread replaces it or playback reaches the
                // duration. With replay on, only the first two can end it.
                while (myPermission && myThread == Thread.currentThread() &&(playSongService.mediaPlayer.getCurrentPosition()<playSongService.mediaPlayer.getDuration()||playSongService.isReplay)){

                    // Views may only be changed on the main thread, so each pass posts its update
                    // there and then sleeps on the worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seekBar.setProgress(playSongService.mediaPlayer.getCurrentPosition());
                            // Minutes and seconds come from the position in milliseconds. For
                            // example, 125500 ms gives min 2 and second (125500 / 1000) % 60 = 5.
                            min= playSongService.mediaPlayer.getCurrentPosition()/60000;
                            second= (playSongService.mediaPlayer.getCurrentPosition()/1000)%60;
                            if(second<10){
                                // A one-digit second gets a leading zero: 5 becomes "05", so the
                                // label reads "2:05".
                                textTimeLeft.setText(min+":"+("0"+Integer.toString(second)).substring(0,2));
                            }else {
                                // For 10 to 59, appending "000" and keeping two characters leaves
                                // the number as is, e.g. "42000" becomes "42".
                                textTimeLeft.setText(min+":"+(Integer.toString(second)+"000").substring(0,2));
                            }
                            Log.e("lay","AAAAA");
                        }
                    });
                    try {
                        // Each pass posts one update and then waits 300 ms, so the label and seek
                        // bar refresh about three times a second.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        myThread.start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only the default focus handling runs here.
        super.onWindowFocusChanged(hasFocus);
    }

}
