/*
 * Drives PlaybackService directly. Each PlaybackActions call starts a service intent that is
 * handed to onStartCommand, and the main looper is idled so that messages posted to a recording
 * handler in MusicLockActivity.handler arrive in order. Assertions then check PlayerState and the
 * message codes 11, 12 and 13. Media plays through Robolectric's ShadowMediaPlayer, which
 * TestMedia.reset gives a 180-second media info for every source.
 */
package com.bradatro.musicsamsung.service;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bradatro.musicsamsung.TestMedia;
import com.bradatro.musicsamsung.activity.MusicLockActivity;
import com.bradatro.musicsamsung.model.Song;
import com.bradatro.musicsamsung.playback.PlaybackActions;
import com.bradatro.musicsamsung.util.PlayerState;
import com.bradatro.musicsamsung.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** The service plays on the intents that PlaybackActions sends and tells the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every message code the service sends, in order; only the handler set in setUp fills it.
     */
    private final List<Integer> messages = new ArrayList<>();
    private PlaybackService service;

    @Before
    public void setUp() {
        TestMedia.reset();
        service = Robolectric.buildService(PlaybackService.class).create().get();
        // The service looks this handler up before each message, so with it set every message the
        // service sends is recorded.
        MusicLockActivity.handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
    }

    /** Hands the intent that the PlaybackActions method started to the service, as Android does. */
    private void send(Consumer<Context> action) {
        action.accept(app);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Posting to the handler is asynchronous, so idling is needed before messages is checked.
        idleMainLooper();
    }

    @Test
    public void initPreparesThenPlayAndPauseFlipIsPaused() {
        TestMedia.load("One", "Two");
        send(context -> context.startService(new Intent(context, PlaybackService.class).setAction("action_init_player")));
        // Init prepares without starting, so isPaused stays true and no message is sent; the list
        // checked below therefore begins at 12.
        assertTrue(PlayerState.isPaused);

        send(PlaybackActions::play);
        assertFalse(PlayerState.isPaused);
        send(PlaybackActions::pause);
        assertTrue(PlayerState.isPaused);
        // Only 12 and 13 appear, because init sent nothing.
        assertEquals(Arrays.asList(12, 13), messages);
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() {
        TestMedia.load("One", "Two", "Three");
        // Starting at the last index makes next wrap: (2+1+3)%3 = 0, and previous then gives
        // (0-1+3)%3 = 2.
        PlayerState.currentIndex = 2;

        send(PlaybackActions::playNext);
        assertEquals(0, PlayerState.currentIndex);
        assertFalse(PlayerState.isPaused);
        send(PlaybackActions::playPrevious);
        assertEquals(2, PlayerState.currentIndex);
        // Each move sends 11 for the song change and then 12 for the start.
        assertEquals(Arrays.asList(11, 12, 11, 12), messages);
    }

    @Test
    public void withoutSongsNothingChanges() {
        // With an empty list, play and next match no branch, so the index, isPaused and messages
        // stay as they were.
        send(PlaybackActions::play);
        send(PlaybackActions::playNext);
        assertTrue(PlayerState.isPaused);
        assertEquals(0, PlayerState.currentIndex);
        assertTrue(messages.isEmpty());
    }

    @Test
    public void shuffleReplacesSongsWithThePlaylist() {
        TestMedia.load("Old");
        // Old is replaced by the playlist's five songs. The order is shuffled, so only the set of
        // titles and the count are compared.
        TestMedia.playlist(7, "A", "B", "C", "D", "E");

        send(context -> PlaybackActions.playShuffle(context, 7));
        Set<String> titles = new HashSet<>();
        for (Song song : PlayerState.songList) {
            titles.add(song.getTitle());
        }
        assertEquals(new HashSet<>(Arrays.asList("A", "B", "C", "D", "E")), titles);
        assertEquals(5, PlayerState.songList.size());
        // Shuffle plays from index 0 of the new list.
        assertEquals(0, PlayerState.currentIndex);
        assertFalse(PlayerState.isPaused);

        // The media store answers no cursor for playlist 8: nothing changes.
        send(context -> PlaybackActions.playShuffle(context, 8));
        // The previous five songs stay, since playShuffle ignores an empty result.
        assertEquals(5, PlayerState.songList.size());
    }

    @Test
    public void countdownPausesWhenItsMinutesPassAndRestarts() {
        // With one minute, the pause is due 60 s after the latest countdown request.
        PreferenceUtils.getPreferences(app).edit().putInt("pref_time_countdown", 1).commit();
        TestMedia.load("One");
        send(PlaybackActions::play);

        // The countdown is restarted after 30 s. Had the first timer survived, it would pause at
        // 60 s overall, 30 s into the next wait.
        send(PlaybackActions::startCountdown);
        idleMainLooper(30, SECONDS);
        send(PlaybackActions::startCountdown);
        idleMainLooper(59, SECONDS);
        // 59 s after the restart the song still plays, which also shows that the first timer was
        // removed.
        assertFalse(PlayerState.isPaused);
        idleMainLooper(1, SECONDS);
        // At 60 s the pause comes exactly once: a single 13 follows the 12 from play.
        assertTrue(PlayerState.isPaused);
        assertEquals(Arrays.asList(12, 13), messages);
    }
}
