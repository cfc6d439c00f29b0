/*
 * Drives the lock screen through a real PlaybackService. A screen-off broadcast reaches the
 * service's receiver, and the intent it starts builds MusicLockActivity. The lock view is found
 * among the views added to the window manager, not in the activity's content. Clicks produce
 * service intents that are passed back to the service by hand, so the service's handler messages
 * update the lock screen. Each test begins with TestMedia.reset() because PlayerState and the lock
 * handler are static.
 */
package com.bradatro.musicsamsung.activity;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradatro.musicsamsung.R;
import com.bradatro.musicsamsung.TestMedia;
import com.bradatro.musicsamsung.service.PlaybackService;
import com.bradatro.musicsamsung.util.DefaultArtwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/** The service opens the lock screen when the screen goes off. */
@RunWith(RobolectricTestRunner.class)
public class MusicLockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlaybackService service;
    private MusicLockActivity activity;
    private View lockView;

    @Before
    public void setUp() {
        TestMedia.reset();
        // Creating the service registers its screen-off receiver; without it the broadcasts below
        // reach nobody.
        service = Robolectric.buildService(PlaybackService.class).create().get();
    }

    private void openLockScreen() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Receivers run on the main looper, so it must be idled before the started activity can be
        // read.
        idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicLockActivity.class.getName(), started.getComponent().getClassName());
        // The activity is started from a service, outside any activity, so NEW_TASK must be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup() runs create through resume, and the extra idle lets anything posted during
        // start-up run.
        activity = Robolectric.buildActivity(MusicLockActivity.class, started).setup().get();
        idleMainLooper();
        for (View view : windowViews()) {
            // Keeps the window view that holds the swipeable foreground layout.
            if (view.findViewById(R.id.lockscreen_forground_layout) != null) {
                lockView = view;
            }
        }
    }

    private List<View> windowViews() {
        // Robolectric's window manager shadow records the views added to the window.
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private String text(int id) {
        return ((TextView) lockView.findViewById(id)).getText().toString();
    }

    /** Clicks the control and hands the intent that it started to the service, as Android does. */
    private String click(int id) {
        lockView.findViewById(id).performClick();
        // Robolectric records started services without running them.
        Intent intent = shadowOf(app).getNextStartedService();
        service.onStartCommand(intent, 0, 1);
        // Runs the handler messages the service posted, so the lock screen has updated before the
        // caller checks it.
        idleMainLooper();
        return intent.getAction();
    }

    private void swipeTo(float x) {
        View foreground = lockView.findViewById(R.id.lockscreen_forground_layout);
        // Down at x 0, a move to x and an up at x make a drag of exactly x pixels, with 10 ms
        // between events.
        foreground.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        foreground.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, 0, 0));
        foreground.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, 0, 0));
        // Advances the clock 400 ms, so delayed work queued after the release has run before the
        // checks.
        idleMainLooper(400, MILLISECONDS);
    }

    @Test
    public void screenOffWithoutSongsOpensNothing() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleMainLooper();
        // The service's receiver starts nothing while songList is empty.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void showsSongClockAndDefaultArtAndFollowsControls() {
        TestMedia.load("One", "Two");
        openLockScreen();

        // The lock screen shows the song at currentIndex 0.
        assertEquals("One", text(R.id.song_title));
        assertEquals("Artist 1", text(R.id.song_artist));
        assertEquals(new SimpleDateFormat("EEE, MMM dd", Locale.getDefault()).format(System.currentTimeMillis()), text(R.id.text_date));
        // After a minute passes, a TIME_TICK broadcast must refresh the clock. The expected text
        // uses the same format with the clock at that moment.
        idleMainLooper(1, MINUTES);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idleMainLooper();
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(System.currentTimeMillis()), text(R.id.text_time));

        ColorDrawable background = (ColorDrawable) lockView.findViewById(R.id.song_background).getBackground();
        // The lock screen is expected to fall back to DefaultArtwork, whose colour depends only on
        // the title, so a new instance gives the expected colour.
        assertEquals(((ColorDrawable) new DefaultArtwork(app).createBackground("One")).getColor(), background.getColor());
        assertEquals(View.VISIBLE, lockView.findViewById(R.id.ic_headphone).getVisibility());
        assertEquals(View.GONE, lockView.findViewById(R.id.song_thumbnail).getVisibility());

        ImageView playPause = lockView.findViewById(R.id.btn_play_pause);
        // The state starts paused, so the button sends action_play. After the service's message 12
        // the icon becomes pause, and the next click sends action_pause.
        assertEquals("action_play", click(R.id.btn_play_pause));
        assertEquals(R.drawable.btn_control_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        assertEquals("action_pause", click(R.id.btn_play_pause));
        assertEquals(R.drawable.btn_control_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        // Next goes from One to Two and previous goes back. The title follows the service's
        // message 11.
        assertEquals("action_next", click(R.id.btn_next_song));
        assertEquals("Two", text(R.id.song_title));
        assertEquals("action_previous", click(R.id.btn_pre_song));
        assertEquals("One", text(R.id.song_title));
    }

    @Test
    public void swipePastAThirdDismissesAndShorterSlidesBack() {
        TestMedia.load("One");
        openLockScreen();
        int width = app.getResources().getDisplayMetrics().widthPixels;

        // One pixel short of a third of the width, the foreground must slide back to translation 0
        // and the window view must stay. For a width of 300, a drag of 99 slides back and 100
        // dismisses.
        swipeTo(width / 3 - 1);
        assertFalse(activity.isFinishing());
        assertTrue(windowViews().contains(lockView));
        assertEquals(0f, lockView.findViewById(R.id.lockscreen_forground_layout).getTranslationX(), 0f);

        swipeTo(width / 3);
        assertTrue(activity.isFinishing());
        // Dismissal removes the window view and clears the static handler, so the service stops
        // messaging the finished screen.
        assertFalse(windowViews().contains(lockView));
        assertNull(MusicLockActivity.handler);
    }
}
