/*
 * Plays a list of streamed tracks in one MediaPlayer and mirrors its state in an ongoing
 * notification built from RemoteViews. The notification buttons send broadcasts to a receiver
 * registered in this service, and the service in turn broadcasts UPDATE_UI, UPDATE_TITTLE,
 * UPDATE_PLAY_BUTTON and CLOSE_THREAD so other components can refresh. Clients bind through
 * LocalBinder and work on the public fields directly. tracks, and for the first call also track,
 * must be set before playMusic; a track that ends on its own leads to onReplay, which picks the
 * next one from isReplay and isShuffle.
 */
package com.fenvinex.edmmusic.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.fenvinex.edmmusic.R;
import com.fenvinex.edmmusic.activity.CategoryActivity;
import com.fenvinex.edmmusic.activity.MyMediaPlayer;
import com.fenvinex.edmmusic.soundcloud.Track;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

public class PlaySongService extends Service {
    /**
     * Action strings used both to send broadcasts and in the receiver's filter; UPDATE_PLAY_BUTTON
     * and CLOSE_THREAD are only sent from here and are not in that filter.
     */
    public static final String CLOSE_SERVICE = "com.demouser.close";
    public static final String NOTIFICATION_PLAY = "com.demouser.play";
    public static final String NOTIFICATION_NEXT = "com.demouser.next";
    public static final String NOTIFICATION_PREV = "com.demouser.prev";
    public static final String UPDATE_UI = "com.demouser.updateui";
    public static final String UPDATE_TITTLE = "com.demouser.updatetittle";
    public static final String UPDATE_PLAY_BUTTON = "com.demouser.updateplaybutton";
    public static final String CLOSE_THREAD = "com.demouser.closethread";
    /**
     * One binder for the service's lifetime; onBind hands the same object to every client.
     */
    public IBinder mIBinder = new LocalBinder(this);
    public boolean reset;
    /**
     * Set in onDestroy once the player is released; reset calls are skipped after that, since
     * calling reset on a released MediaPlayer throws IllegalStateException.
     */
    public boolean isRelease = false;
    public MediaPlayer mediaPlayer;
    public Track track;
    public ArrayList<Track> tracks;
    public RemoteViews notificationView;
    /**
     * Index into tracks of the current track; Next and Prev move it by one within bounds, while
     * onReplay wraps it or picks it at random.
     */
    public int currentTrack;
    public IntentFilter filter;
    public BroadcastReceiver receiver;
    public NotificationManager notificationManager;
    public NotificationCompat.Builder mBuilder;
    public Notification notification;
    /**
     * isReplay, true by default, makes onPrepared loop the track; isShuffle only takes effect when
     * isReplay is false.
     */
    public boolean isReplay = true, isShuffle = false;
    /**
     * Set before a Next or Prev tap plays a track and by the wrap-around in onReplay; onPrepared
     * clears it once the new track starts.
     */
    public boolean isUserClick = false;


    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    public int getCurrentTrack() {
        return currentTrack;
    }

    public void setCurrentTrack(int currentTrack) {
        this.currentTrack = currentTrack;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read here, so a null intent on restart changes nothing.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On Android 8 and above the service enters the foreground at creation with an empty
        // notification on its own silent channel; showNotification later calls startForeground
        // again with ID 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            String channelName = "Channel human readable title";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationChannel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder;
            Notification notification;
            builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            notification = builder.setContentTitle("")
                    .setContentText("").build();
            startForeground(5, notification);
        }
    }

    public Track getTrack() {
        return track;
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }


    public void initService() {
        // playMusic attaches its prepared and completion listeners only when it creates the player
        // itself, so a player made here carries neither.
        mediaPlayer = new MediaPlayer();

    }

    public void pauseMusic() {
        // Needs a non-null player; pause is only issued while the player is playing.
        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release and unregister happen together only when both exist, that is after playMusic and
        // showNotification have run; isRelease then keeps the receiver and playMusic from
        // resetting the released player.
        if (mediaPlayer != null && receiver != null) {
            mediaPlayer.release();
            isRelease = true;
            unregisterReceiver(receiver);
        }

    }


    public void showNotification() {

        //Khởi tạo Broadcast receiver để nhận tín hiệu từ Notification
        if (receiver == null) {
            // Created and registered only on the first call, so later calls do not add a second
            // receiver for the same actions.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("Intent", intent.getAction());

                    if (intent.getAction().equals(CLOSE_SERVICE)) {
                        // Drops foreground state while keeping the notification, then cancels ID 1
                        // itself; stopSelf leads to onDestroy, which releases the player and
                        // unregisters this receiver.
                        stopForeground(false);
                        notificationManager.cancel(1);
                        CategoryActivity.myPermission = false;
                        if (!isRelease)
                            mediaPlayer.reset();
                        stopSelf();

                    } else if (intent.getAction().equals(NOTIFICATION_PLAY)) {
                        // Flips playback and the button icon, then pushes the edited views under
                        // ID 1; the UPDATE_UI sent afterward also comes back to this receiver,
                        // which sets the icon again from isPlaying.
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            notificationView.setImageViewResource(R.id.image_play_notification,
                                    R.drawable.ic_play_arrow_white_24dp);
                        } else {
                            mediaPlayer.start();
                            notificationView.setImageViewResource(R.id.image_play_notification,
                                    R.drawable.ic_pause_white_24dp);
                        }
                        notification.contentView = notificationView;
                        //update notification
                        notificationManager.notify(1, notification);

                        //update Image play_m để hiển thị trong giao diện mediplayer
                        Intent updateIntent = new Intent(UPDATE_UI);
                        sendBroadcast(updateIntent);
                    } else if (intent.getAction().equals(UPDATE_UI)) {
                        // Sets the icon from the player's real state, e.g. to pause once
                        // onPrepared has started the new track.
                        if (mediaPlayer.isPlaying()) {
                            notificationView.setImageViewResource(R.id.image_play_notification,
                                    R.drawable.ic_pause_white_24dp);
                        } else {
                            notificationView.setImageViewResource(R.id.image_play_notification,
                                    R.drawable.ic_play_arrow_white_24dp);
                        }
                        notification.contentView = notificationView;
                        //update notification
                        notificationManager.notify(1, notification);

                    } else if (intent.getAction().equals(NOTIFICATION_NEXT)) {
                        // No wrap-around: with 5 tracks and currentTrack 4, the check 5 < 5 fails
                        // and the tap does nothing. Otherwise isUserClick is set before playing,
                        // and UPDATE_TITTLE then refreshes title and artwork.
                        if ((currentTrack + 1) < tracks.size()) {
                            currentTrack++;
                            isUserClick = true;
                            playMusic(currentTrack);
                            Intent updateIntent = new Intent(UPDATE_TITTLE);
                            sendBroadcast(updateIntent);
                        }
                    } else if (intent.getAction().equals(NOTIFICATION_PREV)) {
                        // Mirror of Next: at index 0 the check -1 >= 0 fails and the tap is
                        // ignored.
                        if ((currentTrack - 1) >= 0) {
                            currentTrack--;
                            isUserClick = true;
                            playMusic(currentTrack);
                            Intent updateIntent = new Intent(UPDATE_TITTLE);
                            sendBroadcast(updateIntent);
                        }
                    } else if (intent.getAction().equals(UPDATE_TITTLE)) {
                        // The icon goes back to play because the new track is still preparing; the
                        // UPDATE_UI sent from onPrepared turns it to pause when playback starts.
                        notificationView.setImageViewResource(R.id.image_play_notification,
                                R.drawable.ic_play_arrow_white_24dp);
                        notificationView.setTextViewText(R.id.text_name_notification, track.getmTitle());
                        if (track.getArtworkURL() != null) {
                            // Downloads and decodes the artwork off the main thread, straight into
                            // the shared RemoteViews. It reads the track field only when the task
                            // runs, and the bitmap shows with the next notify of those views, such
                            // as the one after the UPDATE_UI from onPrepared. A failed download
                            // only logs its IOException.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {

                                        InputStream in = new URL(PlaySongService.this.track.getArtworkURL()).openConnection().getInputStream();
                                        notificationView.setImageViewBitmap(R.id.image_noti, BitmapFactory.decodeStream(in));
                                        in.close();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    return null;
                                }

                            }.execute();
                        }
                        notification.contentView = notificationView;
                        notificationManager.notify(1, notification);
                    }
                }
            };
            // Only these six actions reach the receiver.
            filter = new IntentFilter();
            filter.addAction(NOTIFICATION_PLAY);
            filter.addAction(NOTIFICATION_NEXT);
            filter.addAction(NOTIFICATION_PREV);
            filter.addAction(UPDATE_UI);
            filter.addAction(CLOSE_SERVICE);
            filter.addAction(UPDATE_TITTLE);
            registerReceiver(receiver, filter);
        }


        // Both builders target the channel with this ID; on Android 8 and above that channel is
        // fetched, or created with high importance if absent, silenced and registered before the
        // builder is made again.
        mBuilder = new NotificationCompat.Builder(this, "default_channel_id");
        mBuilder.setSmallIcon(R.drawable.ic_music_video_white_24dp)
                .setWhen(System.currentTimeMillis());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("default_channel_id");
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
                notificationChannel = new NotificationChannel("default_channel_id", "Default Channel", importance);
            }
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(this, "default_channel_id");
            mBuilder.setSmallIcon(R.drawable.ic_music_video_white_24dp)
                    .setWhen(System.currentTimeMillis());
        }

        // Khởi tạo view cho notification
        notificationView = new RemoteViews(getPackageName(), R.layout.layout_notification);
        // Each button gets its own action and request code, so the four PendingIntents stay
        // distinct and FLAG_UPDATE_CURRENT on one leaves the others as they are.
        Intent playIntent = new Intent(NOTIFICATION_PLAY);
        Intent prevIntent = new Intent(NOTIFICATION_PREV);
        Intent nextIntent = new Intent(NOTIFICATION_NEXT);
        Intent closeIntent = new Intent(CLOSE_SERVICE);

        PendingIntent pendingPlay = PendingIntent.getBroadcast(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingPrev = PendingIntent.getBroadcast(this, 1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingNext = PendingIntent.getBroadcast(this, 2, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingClose = PendingIntent.getBroadcast(this, 3, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationView.setOnClickPendingIntent(R.id.image_play_notification, pendingPlay);
        notificationView.setOnClickPendingIntent(R.id.image_prev_notification, pendingPrev);
        notificationView.setOnClickPendingIntent(R.id.image_next_notification, pendingNext);
        notificationView.setOnClickPendingIntent(R.id.image_close_notification, pendingClose);
        // Reads the track field, which must already be set: on the first playMusic this runs
        // before playMusic assigns track.
        notificationView.setTextViewText(R.id.text_name_notification, track.getmTitle());
        notificationView.setImageViewResource(R.id.image_play_notification,
                R.drawable.ic_play_arrow_white_24dp);
        notificationView.setImageViewResource(R.id.image_close_notification, R.drawable.ic_close_white_24dp);
        if (track.getArtworkURL() != null) {
            // Same background artwork load as in the UPDATE_TITTLE branch, for the track current
            // at this call.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {

                        InputStream in = new URL(PlaySongService.this.track.getArtworkURL()).openConnection().getInputStream();
                        notificationView.setImageViewBitmap(R.id.image_noti, BitmapFactory.decodeStream(in));
                        in.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return null;
                }

            }.execute();
        }

        mBuilder.setCustomContentView(notificationView);
        Intent resultIntent = new Intent(this, MyMediaPlayer.class);
        // Tapping the notification body opens the MyMediaPlayer activity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        // Kept so the receiver and playMusic can swap in new content views and notify ID 1 again;
        // ID 1 is also the foreground notification started below.
        notification = mBuilder.build();
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        startForeground(1, mBuilder.build());

    }


    /**
     * Lets a client bound in the same process reach this service instance and its player directly,
     * by casting the IBinder it receives on connection.
     */
    public class LocalBinder extends Binder {
        public PlaySongService playSongService;

        public LocalBinder(PlaySongService playSongService) {
            this.playSongService = playSongService;
        }

        public PlaySongService getPlaySongService() {
            return playSongService;
        }

        public MediaPlayer getMediaPlayer() {
            return playSongService.mediaPlayer;
        }
    }

    /**
     * Builds the notification on first use, shows the title and artwork of tracks[index], creates
     * the player and its listeners once, then resets the player and starts an asynchronous prepare
     * of the stream URL; playback begins in onPrepared. index must lie within tracks.
     */
    public void playMusic(final int index) {
        if (notification == null) showNotification();

        // From here track follows the index, so later callers need not set it first.
        track = tracks.get(index);
        notificationView.setTextViewText(R.id.text_name_notification, track.getmTitle());
        if (track.getArtworkURL() != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {

                        InputStream in = new URL(PlaySongService.this.track.getArtworkURL()).openConnection().getInputStream();
                        notificationView.setImageViewBitmap(R.id.image_noti, BitmapFactory.decodeStream(in));
                        in.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return null;
                }

            }.execute();
        }

        notification.contentView = notificationView;
        notificationManager.notify(1, notification);
        // The player and both listeners are created once and reused for every later track.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Looping follows isReplay as it stood at this prepare; while looping, the
                    // completion listener does not fire, so onReplay is not reached.
                    mp.setLooping(isReplay);
                    mp.start();
                    isUserClick = false;
                    Intent updateIntent = new Intent(UPDATE_UI);
                    sendBroadcast(updateIntent);


                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d("OnComplete", "abc");
                    // CLOSE_THREAD goes out on every completion, before the next track is chosen.
                    Intent intent = new Intent(CLOSE_THREAD);
                    sendBroadcast(intent);
                    // Advance only when a track ended on its own, not after a Next or Prev tap.
                    // This runs on the main thread, as the receivers that read the same state do.
                    if (!isUserClick) {
                        onReplay();
                    }

                }
            });
        }

        // Brings the player back to the idle state, where setDataSource accepts the new track.
        if (!isRelease)
            mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(track.getmStreamURL());
            // Returns at once; onPrepared starts playback once the stream is ready.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Chooses what follows a track that ended on its own. With isReplay true neither branch
     * matches and nothing happens, since the player then loops the track instead.
     */
    public void onReplay() {
        if (!isReplay && !isShuffle) {
            // Sequential order advances by one, or wraps to 0 after the last track: with 3 tracks,
            // index 2 goes to 0. The wrap sets isUserClick, which onPrepared clears again.
            if ((currentTrack + 1) < tracks.size()) {
                currentTrack++;
                track = tracks.get(currentTrack);
                playMusic(currentTrack);
            } else {
                currentTrack = 0;
                track = tracks.get(currentTrack);
                isUserClick = true;
                playMusic(currentTrack);
            }

            // Sent after playMusic, so the receiver redraws the title and artwork from the newly
            // assigned track field.
            Intent updateIntent = new Intent(UPDATE_TITTLE);
            sendBroadcast(updateIntent);

            //catch broadcast update play_m
            updateIntent = new Intent(UPDATE_PLAY_BUTTON);
            sendBroadcast(updateIntent);

        } else if (!isReplay && isShuffle) {
            // pick a random track other than the current one (if there is another)
            Random rand = new Random();
            // Rerolls while the pick equals the current index, so with 4 tracks at index 1 it
            // never returns 1; with a single track the loop is skipped and index 0 plays again. An
            // empty list makes nextInt throw IllegalArgumentException.
            int randomNum = rand.nextInt(tracks.size());
            while (randomNum == currentTrack && tracks.size() > 1) {
                randomNum = rand.nextInt(tracks.size());
            }
            currentTrack = randomNum;
            track = tracks.get(currentTrack);
            // The receiver gets this broadcast later on the main thread, so it already sees the
            // track assigned just above.
            Intent updateIntent = new Intent(UPDATE_TITTLE);
            sendBroadcast(updateIntent);

            playMusic(currentTrack);
        }
    }

    /**
     * Toggles play and pause. It requires showNotification to have run already.
     */
    public void togglePlayPause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            notificationView.setImageViewResource(R.id.image_play_notification, R.drawable.ic_play_arrow_white_24dp);
        } else {
            mediaPlayer.start();
            notificationView.setImageViewResource(R.id.image_play_notification, R.drawable.ic_pause_white_24dp);
        }
        // The title is rewritten from the track field along with the icon before ID 1 is notified
        // again.
        notificationView.setTextViewText(R.id.text_name_notification, track.getmTitle());
        notification.contentView = notificationView;
        notificationManager.notify(1, notification);
    }
}
