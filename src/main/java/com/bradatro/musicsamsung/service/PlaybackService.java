/*
 * Runs the player. onStartCommand picks a step by action string, and each step works on the shared
 * PlayerState list and index and on a single MediaPlayer. Song changes made through moveTo, and
 * every start and pause, are posted to the lock screen's handler when one is set. Songs are
 * prepared synchronously from media store ids before they start. A sleep countdown posts a pause
 * on a Handler, and the screen-off receiver opens the lock screen while songs are loaded;
 * onDestroy clears both.
 */
package com.bradatro.musicsamsung.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import com.bradatro.musicsamsung.activity.MusicLockActivity;
import com.bradatro.musicsamsung.model.Song;
import com.bradatro.musicsamsung.util.MediaUtils;
import com.bradatro.musicsamsung.util.PlayerState;
import com.bradatro.musicsamsung.util.PreferenceUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Plays PlayerState.songList with a MediaPlayer on the action strings that PlaybackActions and
 * SplashActivity send, and tells the lock screen through MusicLockActivity.handler:
 * 11 song changed, 12 playing, 13 paused.
 */
public class PlaybackService extends Service {

    /**
     * Created in onCreate and released in onDestroy. It is reset before each new data source is
     * set.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True only after the current song's prepare() has succeeded. start() does nothing while it is
     * false, so action_play prepares again first.
     */
    private boolean prepared = false;
    /**
     * Bound to the looper of the thread that runs onCreate. It holds at most one pending
     * countdownRunnable, because each new countdown removes the old one first.
     */
    private Handler countdownHandler;
    private BroadcastReceiver screenOffReceiver;

    /**
     * Fires the sleep timer. It pauses and reports 13 like an ordinary pause, even when nothing is
     * playing.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            pause();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        countdownHandler = new Handler();
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        // ACTION_SCREEN_OFF only reaches receivers registered at run time. The lock screen needs
        // a current song, so it opens only when songs are loaded.
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!PlayerState.songList.isEmpty()) {
                    Intent lockIntent = new Intent(context, MusicLockActivity.class);
                    // A service has no task of its own, so starting an activity from it needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(lockIntent);
                }
            }
        };
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch below, so the service does
        // nothing.
        String action = intent == null ? null : intent.getAction();
        if ("action_play_shuffle".equals(action)) {
            // An intent without the extra asks for playlist -1. playShuffle then changes nothing
            // if that query finds no songs.
            playShuffle(intent.getLongExtra("song_list_id", -1));
        } else if ("action_time_countdown".equals(action)) {
            // The minutes are read from preferences on each request and default to 0, which pauses
            // on the next looper turn. The long literal keeps the product from overflowing int;
            // for example, 1 minute gives a 60000 ms delay.
            int minutes = PreferenceUtils.getPreferences(this).getInt("pref_time_countdown", 0);
            // Removing the pending pause first restarts the timer instead of stacking a second
            // pause.
            countdownHandler.removeCallbacks(countdownRunnable);
            countdownHandler.postDelayed(countdownRunnable, minutes * 60000L);
        } else if (!PlayerState.songList.isEmpty()) {
            if ("action_init_player".equals(action)) {
                // Only prepares the song. isPaused stays as it was and no message goes to the lock
                // screen.
                prepareCurrentSong();
            } else if ("action_play".equals(action)) {
                // A failed or skipped prepare is retried here, so play can still start after a
                // failed init.
                if (!prepared) {
                    prepareCurrentSong();
                }
                start();
            } else if ("action_pause".equals(action)) {
                pause();
            } else if ("action_next".equals(action)) {
                moveTo(PlayerState.currentIndex + 1);
            } else if ("action_previous".equals(action)) {
                moveTo(PlayerState.currentIndex - 1);
            }
        }
        // Android does not restart the service on its own after killing it, unless start requests
        // are still pending.
        return START_NOT_STICKY;
    }

    private void playShuffle(long playlistId) {
        // The playlist replaces the current list only when it has songs. An empty or missing
        // playlist leaves the list, the index and playback as they were.
        List<Song> songs = MediaUtils.loadPlaylist(this, playlistId);
        if (!songs.isEmpty()) {
            // Shuffles the freshly queried list in place, so index 0 of the new order is a random
            // song of the playlist.
            Collections.shuffle(songs);
            PlayerState.songList = songs;
            moveTo(0);
        }
    }

    /**
     * Wraps at both ends of the song list, then plays that song.
     */
    private void moveTo(int index) {
        int size = PlayerState.songList.size();
        // Adding size before the modulo keeps -1 in range. With 3 songs, 3 gives (3+3)%3 = 0 and
        // -1 gives (-1+3)%3 = 2. This needs size above 0 and index at least -size, which the
        // emptiness checks in onStartCommand and playShuffle provide.
        PlayerState.currentIndex = (index + size) % size;
        // The new song is prepared before 11 is sent, and start() sends 12 only if prepare
        // succeeded. A song that fails to prepare therefore reports a change but no start.
        prepareCurrentSong();
        notifyLockScreen(11);
        start();
    }

    private void prepareCurrentSong() {
        Song song = PlayerState.songList.get(PlayerState.currentIndex);
        // reset returns the player to idle, so a new data source can be set whatever state the
        // player was in.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(this, ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getSongId()));
            // prepare blocks until the song is ready, on the thread that called onStartCommand.
            mediaPlayer.prepare();
            prepared = true;
        } catch (IOException e) {
            prepared = false;
        }
    }

    private void start() {
        if (prepared) {
            mediaPlayer.start();
            PlayerState.isPaused = false;
            notifyLockScreen(12);
        }
    }

    private void pause() {
        // pause() is skipped when the player is not playing. isPaused and message 13 are set
        // either way, so the countdown and repeated pauses still report paused.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        PlayerState.isPaused = true;
        notifyLockScreen(13);
    }

    private void notifyLockScreen(int what) {
        // The handler is a static field that MusicLockActivity sets and that is null after
        // dismissal. It is read once into a local, so the null check and the send use the same
        // value.
        Handler lockHandler = MusicLockActivity.handler;
        if (lockHandler != null) {
            lockHandler.sendEmptyMessage(what);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes each registration from onCreate: the receiver, any pending countdown and the
        // player's resources.
        unregisterReceiver(screenOffReceiver);
        countdownHandler.removeCallbacks(countdownRunnable);
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is driven only by start intents, so binding gives no interface.
        return null;
    }
}
