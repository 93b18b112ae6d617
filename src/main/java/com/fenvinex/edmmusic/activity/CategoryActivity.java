/*
 * Shows the track list of one category or of a search, and drives playback through a bound
 * PlaySongService that owns the MediaPlayer. The drawer, the search box and the list items start
 * LoadSongList or SearchTask. A tap copies the adapter's tracks and an index into the service and
 * calls playMusic. Broadcasts from the service and the 300 ms polling threads keep the mini player
 * bar in step. The static volatile myPermission flag and the myFirstThread field decide which
 * polling thread may keep running. Taps that come more than one minute after the last interstitial
 * are held back in currentAction and currentSong, and they run when that ad closes or fails to
 * show.
 */
package com.fenvinex.edmmusic.activity;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.fenvinex.edmmusic.AdsUtil;
import com.fenvinex.edmmusic.R;
import com.fenvinex.edmmusic.RatingDialog;
import com.fenvinex.edmmusic.adapter.SongListAdapter;
import com.fenvinex.edmmusic.service.PlaySongService;
import com.fenvinex.edmmusic.soundcloud.Track;
import com.fenvinex.edmmusic.task.LoadSongList;
import com.fenvinex.edmmusic.task.SearchTask;

import java.util.ArrayList;

/**
 * Also the navigation drawer's item listener, so onNavigationItemSelected turns each drawer entry
 * into a list load.
 */
public class CategoryActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    public ProgressBar prgLoadingSong;
    public RelativeLayout relativePlayLyout;
    public RelativeLayout relativeSongListLayout;
    public ProgressBar prgPlayingSong;
    /**
     * 60 * 100 * 10 = 60,000. It is compared with differences of System.currentTimeMillis values,
     * so at least one minute must pass between interstitials.
     */
    public static long timeAdsThreshole = 60 * 100 * 10L;
    public TextView textPlayAuthor, textSongPlayName;
    public CategoryActivity categoryActivity;
    public RatingDialog ratingDialog;
    public MediaPlayer mediaPlayer;
    public ImageView imgNext, imgPlay, imgPrev;
    /**
     * Each polling loop runs only while it is the thread stored in myFirstThread. Storing a new
     * thread here retires the old one at its next check, with no interrupt.
     */
    public volatile Thread mySecondThread, myFirstThread;
    /**
     * currentSong and currentAction hold a tap that was deferred while an interstitial shows;
     * onAdDismissedFullScreenContent reads them back.
     */
    private int currentSong = 0;
    private String currentAction = "";
    public Handler handler;
    public SearchView search;
    public int position;
    public ListView songList;    public SearchTask searchTask;
    /**
     * Written on the main thread and read by the polling threads. It is volatile so that clearing
     * it reaches a running loop. Clearing it stops every loop, and updateUI or playMusic sets it
     * true again.
     */
    public static volatile boolean myPermission;
    public SongListAdapter songListAdapter;
    /**
     * The two action tags are compared case-insensitively in onAdDismissedFullScreenContent.
     */
    private static String ACTION_OPEN_MEDIA = "action_open_media";
    private static String ACTION_OPEN_SONG = "action_open_song";
    /**
     * Name of the private preferences file that holds the ok_click and time_ads keys.
     */
    public static final String MY_PREF_NAME = "com.exampledev.shrefs";
    private InterstitialAd mInterstitialAd;
    public PlaySongService songService;
    public RelativeLayout relativeAdsLayout;
    public BroadcastReceiver receiver;
    public boolean isServiceBounded;
    public ServiceConnection serviceConnection;
    public DrawerLayout.LayoutParams layoutParams ;
    public AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        Window window = this.getWindow();
        // Drawing system bar backgrounds and clearing translucent status are both needed for
        // setStatusBarColor below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        relativeAdsLayout = findViewById(R.id.category_relative_ads);
        // The banner is full width and its own height, inside the ads container.
        layoutParams = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT,
                DrawerLayout.LayoutParams.WRAP_CONTENT);
        adView = new AdView(CategoryActivity.this);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdUnitId(AdsUtil.bannerAdsID);
        adView.setAdSize(AdSize.SMART_BANNER);
        relativeAdsLayout.addView(adView, layoutParams);
        adView.loadAd(adRequest);

        // setStatusBarColor exists only from API 21 (Lollipop).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(CategoryActivity.this, R.color.category_toolbar));
        }
        // Starts loading the first interstitial. mInterstitialAd stays null until it arrives, and
        // until then every tap skips the ad path.
        loadAds();

        ratingDialog = new RatingDialog(this, this);
        searchTask = new SearchTask(this);
        handler = new Handler();
        position = 0;
        myPermission = true;
        isServiceBounded = false;
        // This callback is delivered on the main thread after onCreate returns, so the view fields
        // assigned further down are set by the time it touches them.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                isServiceBounded = true;
                PlaySongService.LocalBinder binder = (PlaySongService.LocalBinder) iBinder;
                songService = binder.getPlaySongService();
                mediaPlayer = songService.getMediaPlayer();
                // Restores the mini player only when the service already has a track, for example
                // when the activity is created again during playback. Otherwise the bar stays
                // hidden.
                if (songService.getTrack() != null) {
                    if (mediaPlayer.isPlaying()) {
                        imgPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white_24dp));
                        myFirstThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Polls every 300 ms until the flag is cleared, a newer thread
                                // replaces it or the position reaches the duration. View updates
                                // go through runOnUiThread because this runs off the main thread.
                                while (myPermission && myFirstThread == Thread.currentThread() && mediaPlayer.getCurrentPosition() < mediaPlayer.getDuration()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            prgPlayingSong.setProgress(mediaPlayer.getCurrentPosition());
                                            Log.e("lay","AAAAA");
                                        }
                                    });
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        myFirstThread.start();
                    } else {
                        imgPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                    }
                    // Title and author come from the service's track, not from the list, so they
                    // match what is really loaded.
                    textPlayAuthor.setText(songService.getTrack().getAuthor().getUserName());
                    textSongPlayName.setText(songService.getTrack().getmTitle());
                    prgPlayingSong.setIndeterminate(false);
                    // Max is the duration and progress is the current position, both in
                    // milliseconds, so the bar's fill is the fraction played.
                    prgPlayingSong.setMax(mediaPlayer.getDuration());
                    prgPlayingSong.setProgress(mediaPlayer.getCurrentPosition());
                    relativePlayLyout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // mediaPlayer keeps its last reference; only the service field is cleared.
                isServiceBounded = false;
                songService = null;
            }
        };

        prgLoadingSong = findViewById(R.id.loading_song_progress);

        prgPlayingSong = findViewById(R.id.progress);
        imgNext = findViewById(R.id.image_next);
        imgPlay = findViewById(R.id.image_play);
        imgPrev = findViewById(R.id.image_prev);
        textSongPlayName = findViewById(R.id.text_play_songname);
        textPlayAuthor = findViewById(R.id.text_play_author);
        relativePlayLyout = findViewById(R.id.layout_relative_play);

        relativePlayLyout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Elapsed time since the last interstitial. When no ad has ever shown, time_ads
                // reads 0, so the gap is huge and the ad shows if one is loaded. Example: last ad
                // at T and tap at T+45,000 gives 45,000, which is not over 60,000, so the player
                // opens at once.
                long currentTime = System.currentTimeMillis();
                long date = currentTime - getTimeAds();
                if(mInterstitialAd != null && date > timeAdsThreshole) {
                    // The time is stored before show, so a second tap right after this one skips
                    // the ad.
                    setTimeAds(System.currentTimeMillis());
                    // Defers the tap. MyMediaPlayer opens when the ad is dismissed or fails to
                    // show.
                    currentAction = ACTION_OPEN_MEDIA;
                    mInterstitialAd.show(CategoryActivity.this);
                } else {
                    Intent intent = new Intent(CategoryActivity.this, MyMediaPlayer.class);
                    startActivity(intent);

                }
            }

        });

        relativeSongListLayout = findViewById(R.id.relative_songlist);
        // Both panels start hidden. The play bar appears through playMusic or through the service
        // connection above.
        relativeSongListLayout.setVisibility(View.GONE);
        relativePlayLyout.setVisibility(View.GONE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        categoryActivity = this;

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle links the toolbar's drawer button to the drawer. syncState after attaching
        // sets the icon to match the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        songList = findViewById(R.id.list_song);
        // A list tap is either deferred behind an ad, with its index saved in currentSong, or
        // played at once. The adapter's current list is handed to the service each time, so next
        // and previous step through whichever category or search result is on screen.
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                long currentTime = System.currentTimeMillis();
                long date = currentTime - getTimeAds();
                if(mInterstitialAd != null && date > timeAdsThreshole) {
                    setTimeAds(System.currentTimeMillis());
                    currentSong = i;
                    currentAction = ACTION_OPEN_SONG;
                    mInterstitialAd.show(CategoryActivity.this);
                } else {
                    songService.setTracks(songListAdapter.getTracks());
                    // position click - update UI
                    position = i;
                    // send current position
                    songService.currentTrack = i;
                    songService.isUserClick = true;
                    playMusic(i);
                }
            }
        });

        // The adapter starts with an empty list. Clicks read its tracks back through getTracks.
        songListAdapter = new SongListAdapter(getApplicationContext(),
                categoryActivity, new ArrayList<Track>());
        songList.setAdapter(songListAdapter);

        getSupportActionBar().setTitle(R.string.ncs_hot);

        // Index 0 is the same index the drawer's hot entry loads, matching the ncs_hot title set
        // above.
        new LoadSongList(CategoryActivity.this).execute(0);

        // isUserClick is set before moving, as on a list tap.
        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                songService.isUserClick = true;
                playNext();
            }
        });

        imgPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                songService.isUserClick = true;
                playPrev();
            }
        });

        boolean serviceRunning = false;

        // bind to the player service if it is already running, otherwise start it
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // On newer Android versions getRunningServices returns only this app's own services, which
        // is all this check compares against.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PlaySongService.class.getName().equals(info.service.getClassName())) {
                bindService(new Intent(this, PlaySongService.class), serviceConnection, this.BIND_AUTO_CREATE);
                serviceRunning = true;
            }
        }

        if (!serviceRunning) {
            Intent intent = new Intent(CategoryActivity.this, PlaySongService.class);
            // From Android 8 (API 26) a service started from the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(new Intent(CategoryActivity.this, PlaySongService.class));
            } else {
                startService(new Intent(CategoryActivity.this, PlaySongService.class));
            }
        }

        // BIND_AUTO_CREATE creates the service if it is not already present. serviceConnection
        // then fills songService and mediaPlayer.
        bindService(new Intent(this, PlaySongService.class), serviceConnection, this.BIND_AUTO_CREATE);

        imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mediaPlayer stays null until the service connects or playMusic runs, so earlier
                // taps do nothing.
                if (mediaPlayer != null) {

                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        imgPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                    } else {
                        mediaPlayer.start();
                        imgPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white_24dp));

                    }
                    // This activity's receiver also gets UPDATE_UI. It calls updateUI, which sets
                    // the icon again and, when playing, starts a fresh polling thread.
                    Intent notifyIntent = new Intent(PlaySongService.UPDATE_UI);
                    PendingIntent.getBroadcast(CategoryActivity.this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    sendBroadcast(notifyIntent);
                }
            }
        });

        // Returns early until the service, its player and the views all exist, so broadcasts that
        // arrive before binding finishes are dropped.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (songService == null || songService.mediaPlayer == null || relativePlayLyout == null || receiver == null
                        || imgPlay == null || textPlayAuthor == null || textSongPlayName == null) {
                    return;
                }
                if (intent.getAction().equals(PlaySongService.UPDATE_UI)) {
                    updateUI();
                } else if (intent.getAction().equals(PlaySongService.CLOSE_SERVICE)) {
                    // Close stops polling, hides the bar, resets the service's player and stops
                    // the service.
                    myPermission = false;
                    relativePlayLyout.setVisibility(View.GONE);
                    songService.mediaPlayer.reset();
                    songService.stopSelf();
                } else if (intent.getAction().equals(PlaySongService.NOTIFICATION_NEXT) || intent.getAction().equals(PlaySongService.NOTIFICATION_PREV)) {
                    // nothing to do for next/prev here
                }
                else if (intent.getAction().equals(PlaySongService.UPDATE_TITTLE)) {
                    // The service's current track is shown with the play icon, and polling stops
                    // until a later UPDATE_UI restarts it through updateUI.
                    imgPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                    textPlayAuthor.setText(songService.getTrack().getAuthor().getUserName());
                    textSongPlayName.setText(songService.getTrack().getmTitle());
                    myPermission = false;
                } else if (intent.getAction().equals(PlaySongService.UPDATE_PLAY_BUTTON)) {
                    imgPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                } else if (intent.getAction().equals(PlaySongService.CLOSE_THREAD)) {
                    myPermission = false;
                }
            }
        };
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PlaySongService.UPDATE_UI);
        intentFilter.addAction(PlaySongService.CLOSE_SERVICE);
        intentFilter.addAction(PlaySongService.NOTIFICATION_NEXT);
        intentFilter.addAction(PlaySongService.NOTIFICATION_PREV);
        intentFilter.addAction(PlaySongService.UPDATE_TITTLE);
        intentFilter.addAction(PlaySongService.UPDATE_PLAY_BUTTON);
        intentFilter.addAction(PlaySongService.CLOSE_THREAD);
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.category, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The SearchView is the search item's action view. A submit clears focus and runs
        // doSearch; returning false leaves SearchView's default submit handling in place.
        search =
                (SearchView) MenuItemCompat.getActionView(searchItem);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                search.clearFocus();
                Log.d("User", "Querry text submit");
                doSearch(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                Log.d("User", "Querry text change");
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The market URI opens the store app on this package's page. If no app handles it, the
            // exception is caught and a toast is shown.
            Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The action bar title follows the chosen drawer entry, except share, which is not a
        // category.
        if (id != R.id.nav_share) {
            getSupportActionBar().setTitle(item.getTitle());
        }

        // Category indexes passed to LoadSongList: hot 0, house 1, dubstep 2, drumbass 3, drumstep
        // 4, melodic 5. Each selection starts a new task.
        if (id == R.id.house) {

            new LoadSongList(CategoryActivity.this).execute(1);

        } else if (id == R.id.dubstep) {

            new LoadSongList(CategoryActivity.this).execute(2);

        } else if (id == R.id.drumbass) {

            new LoadSongList(CategoryActivity.this).execute(3);

        } else if (id == R.id.drumstep) {

            new LoadSongList(CategoryActivity.this).execute(4);

        } else if (id == R.id.melodic) {

            new LoadSongList(CategoryActivity.this).execute(5);

        } else if (id == R.id.hot) {

            new LoadSongList(CategoryActivity.this).execute(0);

        } else if (id == R.id.nav_share) {
            // Share sends plain text through a chooser. Any exception is swallowed, so the drawer
            // still closes below.
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "My application name");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "\nLet me recommend you this application\n\n" + "https://play.google.com/store/apps/details?id=" + this.getPackageName());
                this.startActivity(Intent.createChooser(sendIntent, "choose one"));
            } catch (Exception e) {
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }


    /**
     * Requires a bound service and an index inside the service's list. The bar stays indeterminate
     * until updateUI sees the player playing and sets a real max. mediaPlayer is fetched again
     * after songService.playMusic, since the service owns it.
     */
    public void playMusic(int i) {
        myPermission = true;
        textSongPlayName.setText(songService.getTracks().get(i).getmTitle());
        textPlayAuthor.setText(songService.getTracks().get(i).getAuthor().getUserName());
        relativePlayLyout.setVisibility(View.VISIBLE);
        imgPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
        // The service's track is set before service.playMusic, so later reads of getTrack, as in
        // UPDATE_TITTLE, show this index's track.
        songService.setTrack(songService.getTracks().get(i));
        songService.currentTrack = i;
        songService.playMusic(i);
        prgPlayingSong.setIndeterminate(true);
        mediaPlayer = songService.getMediaPlayer();
    }

    @Override
    protected void onDestroy() {
        // Stops the polling threads before teardown, so no loop keeps posting updates to this
        // activity's views.
        myPermission = false;
        unregisterReceiver(receiver);
        super.onDestroy();
        // Unbinding does not stop a service that was started with start(Foreground)Service; only
        // CLOSE_SERVICE stops it here.
        unbindService(serviceConnection);
    }

    /**
     * Clearing the flag stops the current polling loop. Moves only when a next index exists: with
     * 10 tracks and currentTrack 9, 10 < 10 fails, nothing plays and the flag stays cleared.
     */
    public void playNext() {
        myPermission = false;

        if (songService.currentTrack + 1 < songService.tracks.size()) {
            songService.currentTrack++;
            playMusic(songService.currentTrack);
        }
    }

    /**
     * At index 0 nothing happens. Otherwise playMusic runs on the previous index.
     */
    public void playPrev() {
        if (songService.currentTrack - 1 >= 0) {
            songService.currentTrack--;
            playMusic(songService.currentTrack);
        }

    }
    /**
     * Creates a new SearchTask for every query instead of reusing the field's earlier one.
     */
    public void doSearch(String query) {
        searchTask = new SearchTask(CategoryActivity.this);
        searchTask.execute(query);
    }

    public void updateUI() {
        // Both the field mediaPlayer and the service's own player must exist, since the branch
        // reads the service's one and the bar uses the field.
        if(songService == null || imgPlay == null || mediaPlayer == null || prgPlayingSong == null
                || songService.mediaPlayer == null) {
            return;
        }

        // Set true so that the thread started below is allowed to run.
        myPermission = true;
        if (songService.mediaPlayer.isPlaying()) {
            imgPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white_24dp));
            prgPlayingSong.setIndeterminate(false);
            prgPlayingSong.setMax(mediaPlayer.getDuration());
            prgPlayingSong.setProgress(mediaPlayer.getCurrentPosition());
            Log.d("max position", "" + mediaPlayer.getDuration());

            // Stored in myFirstThread before start. Any earlier loop then sees it is no longer the
            // current thread and exits within about 300 ms.
            myFirstThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the loop in onServiceConnected, isReplay keeps polling after the
                    // position reaches the duration, so progress continues across a replay. An
                    // earlier thread stops here once this one has replaced it.
                    while (myPermission && myFirstThread == Thread.currentThread() && (mediaPlayer.getCurrentPosition() < mediaPlayer.getDuration() || songService.isReplay)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                prgPlayingSong.setProgress(mediaPlayer.getCurrentPosition());
                                Log.e("lay","AAAAA");
                            }
                        });
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            myFirstThread.start();
        } else if (!songService.mediaPlayer.isPlaying()) {
            imgPlay.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the rating dialog until ok_click has been saved by okClickSave, unless the
        // drawer is open: then onBackPressed closes it first. The key is still passed on, so the
        // default back handling runs as well. The dialog is full width and 800 px high.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // The preferences and the drawer state together decide whether the rating dialog
            // shows.
            SharedPreferences preferences = getSharedPreferences(MY_PREF_NAME, CategoryActivity.MODE_PRIVATE);
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (!preferences.getBoolean("ok_click", false) && !drawer.isDrawerOpen(GravityCompat.START)) {
                ratingDialog.setTitle("Thank You!");
                ratingDialog.show();
                Window window = ratingDialog.getWindow();
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, 800);
                window.setWindowAnimations(android.R.style.Animation);
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * commit writes synchronously, so ok_click is stored as soon as this returns and later back
     * presses skip the dialog.
     */
    public void okClickSave() {
        SharedPreferences preferences = getSharedPreferences(MY_PREF_NAME, CategoryActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ok_click", true);
        editor.commit();
    }

    /**
     * Stores the time an interstitial was last shown, in milliseconds, for the one-minute gate.
     */
    public void setTimeAds(long time) {
        SharedPreferences preferences = getSharedPreferences(MY_PREF_NAME, CategoryActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("time_ads", time);
        editor.commit();
    }
    /**
     * Defaults to 0, so the first eligible tap after install always tries to show an ad.
     */
    public long getTimeAds() {
        SharedPreferences preferences = getSharedPreferences(MY_PREF_NAME, CategoryActivity.MODE_PRIVATE);
        return preferences.getLong("time_ads", 0);
    }

    /**
     * Loads one interstitial into mInterstitialAd. Each ad is used once: it is cleared when shown
     * and a new load starts when it closes.
     */
    public void loadAds() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,AdsUtil.interstialAdsID, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        Log.d("TAG", "The ad was dismissed.");
                                        // The next ad starts loading first, then the deferred tap
                                        // runs. ACTION_OPEN_SONG repeats the list click path with
                                        // the saved index.
                                        loadAds();
                                        if(currentAction.equalsIgnoreCase(ACTION_OPEN_SONG)) {
                                            songService.setTracks(songListAdapter.getTracks());
                                            // position click - update UI
                                            position = currentSong;
                                            // send current position
                                            songService.currentTrack = currentSong;
                                            songService.isUserClick = true;
                                            playMusic(currentSong);
                                        } else if(currentAction.equalsIgnoreCase(ACTION_OPEN_MEDIA)) {
                                            Intent intent = new Intent(CategoryActivity.this, MyMediaPlayer.class);
                                            startActivity(intent);

                                        }

                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show. The
                                        // held-back action runs as on a dismissal.
                                        Log.d("TAG", "The ad failed to show.");
                                        onAdDismissedFullScreenContent();
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        mInterstitialAd = null;
                                        Log.d("TAG", "The ad was shown.");
                                    }
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Stays null, so taps skip the ad until a later loadAds call succeeds.
                        mInterstitialAd = null;
                    }
                });
    }
}
