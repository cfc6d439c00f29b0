/*
 * Tests SplashActivity's start-up path. It sets the locale from preferences and loads music from
 * the media store into PlayerState only when the list is empty. It starts PlaybackService with
 * action_init_player only when that load found songs. 200 ms later it opens MainActivity, passing
 * on the expanded-panel action but not ACTION_MAIN. A splash that is destroyed and
 * garbage-collected must start nothing, whether it is collected before or after its load result
 * arrives.
 */
package com.bradatro.musicsamsung.activity;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradatro.musicsamsung.R;
import com.bradatro.musicsamsung.TestMedia;
import com.bradatro.musicsamsung.service.PlaybackService;
import com.bradatro.musicsamsung.util.PlayerState;
import com.bradatro.musicsamsung.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The splash screen loads the songs and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved so that tearDown can undo the locale change that the French preference makes.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @Before
    public void setUp() {
        TestMedia.reset();
        // The load runs at once instead of on a pool thread; its result still comes through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Locale.setDefault is JVM-wide and would otherwise carry over into later tests.
        Locale.setDefault(deviceLocale);
    }

    /** Launches the splash screen and returns the MainActivity that it opens 200 ms later. */
    private MainActivity start(String action) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(app, SplashActivity.class).setAction(action)).setup().get();
        // Nothing has opened at 199 ms, and the splash has finished and started MainActivity at
        // 200 ms, which pins the delay to exactly 200 ms.
        idleMainLooper(199, MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        idleMainLooper(1, MILLISECONDS);
        assertTrue(splash.isFinishing());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The intent the splash started is used to build the main screen, so its action is exactly
        // what the splash passed on.
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsMusicStartsPlayerAndOpensExpandedPanel() {
        // commit writes synchronously, so the splash can read FR when it starts. The expected
        // locale language is lower-case fr.
        PreferenceUtils.getPreferences(app).edit().putString("pref_language", "FR").commit();
        TestMedia.insert("One", "Artist 1", true);
        // IS_MUSIC 0 is excluded by the media store query. So two songs load, and the second has
        // id 3 because the ringtone took id 2.
        TestMedia.insert("Ringtone", "Phone", false);
        TestMedia.insert("Two", "Artist 2", true);

        MainActivity main = start("action_expanded_panel");

        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals(2, PlayerState.songList.size());
        assertEquals(3, PlayerState.songList.get(1).getSongId());
        Intent service = shadowOf(app).getNextStartedService();
        // Init only prepares the player; nothing plays until a later action.
        assertEquals("action_init_player", service.getAction());
        assertEquals(PlaybackService.class.getName(), service.getComponent().getClassName());

        ListView list = main.findViewById(R.id.song_list);
        assertEquals(2, list.getAdapter().getCount());
        // getView with no recycled view builds row 1 through MainActivity's adapter.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Two", text(row, android.R.id.text1));
        assertEquals("Artist 2", text(row, android.R.id.text2));
        View panel = main.findViewById(R.id.now_playing_panel);
        // The expanded-panel action survives the splash, so the panel shows the song at index 0.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("One", text(panel, R.id.now_playing_title));
        assertEquals("Artist 1", text(panel, R.id.now_playing_artist));
    }

    @Test
    public void filledListIsNotReloadedAndOtherActionsAreDropped() {
        TestMedia.load("One", "Two");
        // Inserted into the store but never loaded, because a list that already has songs is not
        // queried again, so it stays at 2.
        TestMedia.insert("Three", "Artist 3", true);

        MainActivity main = start(Intent.ACTION_MAIN);

        assertEquals(2, PlayerState.songList.size());
        // No load took place, so no init intent reaches the service.
        assertNull(shadowOf(app).getNextStartedService());
        // ACTION_MAIN is not passed on, so the main screen gets an intent with no action.
        assertNull(main.getIntent().getAction());
        assertEquals(View.GONE, main.findViewById(R.id.now_playing_panel).getVisibility());
    }

    @Test
    public void emptyMediaStoreStillOpensMainScreen() {
        // Even with no songs the main screen opens. The expanded action arrives, but
        // MainActivity's emptiness check keeps the panel hidden.
        MainActivity main = start("action_expanded_panel");

        // Without a language preference, the locale stays the device's.
        assertEquals(deviceLocale.getLanguage(), Locale.getDefault().getLanguage());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, ((ListView) main.findViewById(R.id.song_list)).getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.now_playing_panel).getVisibility());
    }

    /** The destroyed splash screen is collected, then 200 ms pass. */
    private void collectAndWait(WeakReference<SplashActivity> splash) {
        // Collection needs every strong reference to the destroyed splash to be gone, and the next
        // assertion checks that it happened.
        System.gc();
        assertNull(splash.get());
        // Any start that the load could cause would have fired by now, and none may.
        idleMainLooper(200, MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void collectedSplashStartsNothing() {
        TestMedia.insert("One", "Artist 1", true);
        List<Runnable> loads = new ArrayList<>();
        // Queues each load instead of running it, so the splash can be destroyed before its load
        // finishes.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        WeakReference<SplashActivity> splash = new WeakReference<>(
                Robolectric.buildActivity(SplashActivity.class).setup().destroy().get());
        idleMainLooper();
        // The load finishes, but its result waits on the looper. In this first case the splash is
        // collected before the result is delivered.
        loads.get(0).run();
        collectAndWait(splash);

        // Second case, with its own queued load at index 1.
        splash = new WeakReference<>(Robolectric.buildActivity(SplashActivity.class).setup().destroy().get());
        loads.get(1).run();
        // onPostExecute posts the delayed start before the splash is collected.
        idleMainLooper();
        collectAndWait(splash);
    }
}
