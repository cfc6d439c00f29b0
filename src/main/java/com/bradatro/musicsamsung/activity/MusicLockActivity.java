/*
 * Shows a music lock screen as a full-screen overlay view added through the WindowManager, not as
 * the activity's own content. onCreate builds and attaches the overlay once, binds its widgets,
 * registers a minute-tick clock receiver, and installs a public static handler that outside code
 * can message to redraw the song info or the play/pause icon from the shared PlayerState. Button
 * taps only send playback intents through PlaybackActions; what is shown changes when the handler
 * is messaged. Dragging the foreground layout right past a third of the screen width slides it
 * off, removes the overlay and finishes the activity. onDestroy removes the overlay too, but only
 * the first removal does any work.
 */
package com.bradatro.musicsamsung.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradatro.musicsamsung.R;
import com.bradatro.musicsamsung.playback.PlaybackActions;
import com.bradatro.musicsamsung.model.Song;
import com.bradatro.musicsamsung.util.DefaultArtwork;
import com.bradatro.musicsamsung.util.PlayerState;
import com.bradatro.musicsamsung.util.MediaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MusicLockActivity extends Activity {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private LayoutInflater inflater = null;
    private View lockView = null;
    private RelativeLayout foregroundLayout = null;

    /**
     * Static so code outside this activity can post what-codes 11, 12 or 13; removeLockView sets
     * it back to null, so senders find it null once the overlay is gone.
     */
    public static Handler handler;
    private BroadcastReceiver timeTickReceiver;

    private ImageView slideView;
    private AnimationDrawable slideAnimation;
    /**
     * Read in bindViews from the display metrics; slideTo uses a third of it as the release
     * threshold and the full width as the slide-off target.
     */
    private int screenWidth = 0;
    private TextView songTitle;
    private TextView songArtist;
    private View songBackground;
    private ImageView thumbnail;
    private ImageView playPauseButton;
    private ImageView headphoneIcon;
    private TextView dateText;
    private TextView timeText;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private DefaultArtwork artworkGenerator;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLockScreen();
        // Created on the main thread, so handleMessage runs on that looper; any what value other
        // than 11, 12 or 13 is ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 11 refreshes the song info, 12 and 13 only the play/pause icon
                switch (msg.what) {
                    case 11:
                        updateSongInfo();
                        break;
                    case 12:
                    case 13:
                        updatePlayPauseIcon();
                        break;
                }
            }
        };
    }

    private void initLockScreen() {
        // Both guards keep the overlay from being built twice; the three steps must run in this
        // order because attachLockView needs the window manager, params and view the first two
        // set.
        if (windowManager == null && lockView == null) {
            configureWindow();
            inflateLockView();
            attachLockView();
        }
    }

    private void configureWindow() {
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        );
        // Applies the constructor's params to the activity's own window, before the flags, type,
        // format and size below are reassigned for the overlay.
        getWindow().setAttributes(layoutParams);
        // Plain assignment replaces the constructor's touch flags: from Lollipop on only
        // FLAG_LAYOUT_IN_SCREEN remains, while older versions get full-screen, plus in-screen
        // layout and hardware acceleration from Ice Cream Sandwich.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        } else {
            layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            }
        }

        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
        layoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
        layoutParams.format = PixelFormat.OPAQUE;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
    }

    private void inflateLockView() {
        if (inflater == null) {
            inflater = (LayoutInflater) getBaseContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (lockView == null) {
            // Inflated with no parent, since the view is handed straight to the window manager
            // rather than placed in a layout.
            lockView = inflater.inflate(R.layout.view_lockscreen, null);
        }
    }

    private void attachLockView() {
        if (windowManager != null && lockView != null && layoutParams != null) {
            lockView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });

            //thêm lockscreen vào màn hình
            windowManager.addView(lockView, layoutParams);

            // The widgets can only be looked up after the view is inflated; bindViews also runs
            // the first clock and song refresh.
            bindViews();

            timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateClock();
                }
            };
            // ACTION_TIME_TICK arrives once a minute, so after the first update in bindViews the
            // clock text changes only on minute boundaries; removeLockView unregisters this
            // receiver.
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        }
    }

    private void updateClock() {
        // Posted to the lock view so the text changes on its UI thread; one timestamp feeds both
        // formats so the date and time always agree.
        lockView.post(new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                dateText.setText(dateFormat.format(currentTime));
                timeText.setText(timeFormat.format(currentTime));
            }
        });
    }

    /**
     * Returns true only when it actually removed the overlay; a call after the swipe has already
     * removed it returns false. The static handler is cleared on every call, even when nothing is
     * removed.
     */
    private boolean removeLockView() {
        boolean lockRemoved = false;

        handler = null;

        // Only the first call passes this check because the fields are nulled below, which keeps
        // unregisterReceiver, which throws for a receiver that is not registered, from running
        // twice.
        if (windowManager != null && lockView != null) {
            if (timeTickReceiver != null) {
                unregisterReceiver(timeTickReceiver);
            }

            if(slideAnimation != null && slideAnimation.isRunning()) {
                slideAnimation.stop();
            }

            windowManager.removeView(lockView);
            lockRemoved = true;
            // With lockView and windowManager null, updateSongInfo and updatePlayPauseIcon skip
            // any later refresh.
            lockView = null;
            windowManager = null;
        }

        return lockRemoved;
    }

    /**
     * Looks up every widget from the inflated lock view, then wires the slide gesture, the clock
     * and the three playback buttons, and finally fills in the current song over the placeholder.
     */
    private void bindViews() {
        //set up for view slide
        foregroundLayout = lockView.findViewById(R.id.lockscreen_forground_layout);
        foregroundLayout.setOnTouchListener(slideTouchListener);
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        slideView = lockView.findViewById(R.id.slide_raw);
        startSlideAnimation();

        songTitle = lockView.findViewById(R.id.song_title);
        songArtist = lockView.findViewById(R.id.song_artist);
        songBackground = lockView.findViewById(R.id.song_background);
        thumbnail = lockView.findViewById(R.id.song_thumbnail);
        playPauseButton = lockView.findViewById(R.id.btn_play_pause);
        headphoneIcon = lockView.findViewById(R.id.ic_headphone);
        dateText = lockView.findViewById(R.id.text_date);
        timeText = lockView.findViewById(R.id.text_time);

        //set up datetime format
        dateFormat = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());
        // HH gives a 24-hour clock, so 2:07 pm reads 14:07; day and month names follow the default
        // locale.
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        updateClock();

        lockView.findViewById(R.id.btn_play_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared paused flag picks the action; the icon is only redrawn when the
                // handler receives what 12 or 13 or a song refresh runs.
                if(PlayerState.isPaused) {
                    PlaybackActions.play(MusicLockActivity.this);
                } else {
                    PlaybackActions.pause(MusicLockActivity.this);
                }
            }
        });
        lockView.findViewById(R.id.btn_next_song).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaybackActions.playNext(MusicLockActivity.this);
            }
        });
        lockView.findViewById(R.id.btn_pre_song).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaybackActions.playPrevious(MusicLockActivity.this);
            }
        });


        //default background for song background
        artworkGenerator = new DefaultArtwork(getApplicationContext());
        setupPlaceholder();

        // Runs right after the placeholder, so the placeholder stays visible only until the posted
        // refresh finds artwork.
        updateSongInfo();
    }

    /**
     * The default art (the headphone icon on a generated background) shows until updateSongInfo
     * sets the song's own.
     */
    private void setupPlaceholder() {
        songBackground.setBackground(artworkGenerator.createBackground(""));
        headphoneIcon.setVisibility(View.VISIBLE);
        thumbnail.setVisibility(View.GONE);
    }

    /**
     * Reads the song at PlayerState.currentIndex, so the list must hold an entry there; on an
     * empty list get throws. The album art is loaded inside the posted runnable, so the UI thread
     * waits for it.
     */
    private void updateSongInfo() {
        if (windowManager != null && lockView != null) {
            lockView.post(new Runnable() {
                @Override
                public void run() {
                    Song song = PlayerState.songList.get(PlayerState.currentIndex);
                    songTitle.setText(song.getTitle());
                    songArtist.setText(song.getArtist());

                    long songId = song.getSongId();
                    Uri albumArt = MediaUtils.getAlbumArtUri(songId);

                    // loadImageSync blocks until the image loads or fails and returns null on
                    // failure, which selects the generated background below.
                    Bitmap cachedBitmap = ImageLoader.getInstance().loadImageSync(albumArt.toString());

                    // With no art the background is generated from the song title and the
                    // headphone icon shows; otherwise the thumbnail replaces the icon.
                    if (cachedBitmap == null) {
                        songBackground.setBackground(artworkGenerator.createBackground(song.getTitle()));
                        headphoneIcon.setVisibility(View.VISIBLE);
                        thumbnail.setVisibility(View.GONE);
                    } else {
                        thumbnail.setImageBitmap(cachedBitmap);
                        headphoneIcon.setVisibility(View.GONE);
                        thumbnail.setVisibility(View.VISIBLE);
                    }
                    // Posts one more runnable, so a what 11 message also refreshes the play/pause
                    // icon.
                    updatePlayPauseIcon();
                }
            });
        }
    }

    private void updatePlayPauseIcon() {
        if (windowManager != null && lockView != null) {
            lockView.post(new Runnable() {
                @Override
                public void run() {
                    if (PlayerState.isPaused) {
                        playPauseButton.setImageResource(R.drawable.btn_control_play);
                    } else {
                        playPauseButton.setImageResource(R.drawable.btn_control_pause);
                    }
                }
            });
        }
    }

    /**
     * The slide_raw drawable must be an animation-list because the background is cast to
     * AnimationDrawable; removeLockView stops the animation if it is running.
     */
    private void startSlideAnimation() {
        slideView.setBackgroundResource(R.drawable.slide_raw);
        slideAnimation = (AnimationDrawable)slideView.getBackground();
        slideAnimation.start();
    }

    /**
     * Drags the foreground layout horizontally with the finger. Down records the raw finger x and
     * the layout's x, each move sets x to that start plus the finger delta, and up hands the last
     * x to slideTo and resets all four fields.
     */
    private View.OnTouchListener slideTouchListener = new View.OnTouchListener() {
        private float touchStartX = 0, startTranslationX = 0, currentX = 0;
        private int deltaX = 0;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    //start
                    touchStartX = event.getRawX();
                    startTranslationX = foregroundLayout.getX();
                    break;

                case MotionEvent.ACTION_UP:
                    //release
                    foregroundLayout.setX(currentX);
                    foregroundLayout.setY(0);

                    slideTo(currentX);

                    touchStartX = 0;
                    startTranslationX = 0;
                    deltaX = 0;
                    currentX = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    //moving
                    deltaX = (int) (event.getRawX() - touchStartX);
                    if(foregroundLayout.getX() >= 0) {
                        foregroundLayout.setX((int) (startTranslationX + deltaX));
                        // Clamping at 0 stops a leftward drag from pulling the layout past the
                        // left edge, so only rightward slides count.
                        if(foregroundLayout.getX() < 0) {
                            foregroundLayout.setX(0);
                        }
                        currentX = foregroundLayout.getX();
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * screenWidth / 3 is integer division: with 1080 pixels the threshold is 360. A release at 300
     * animates back to 0 over 300 ms; a release at 400 runs to 1080, then removes the overlay and
     * finishes.
     */
    private void slideTo(float position) {
        if (position < (screenWidth / 3)) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(foregroundLayout, "translationX", position, 0);
            animator.setDuration(300);
            animator.start();
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(foregroundLayout, "translationX", position, screenWidth);
            animator.setDuration(300);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Removing before finish means onDestroy's later call finds the fields null
                    // and returns false without unregistering again.
                    removeLockView();
                    finish();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Covers exits other than the swipe, so the overlay, receiver and animation are released
        // whenever the activity is destroyed.
        removeLockView();
        super.onDestroy();
    }
}
