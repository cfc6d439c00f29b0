package com.bradatro.musicsamsung;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.MediaStore;

import com.bradatro.musicsamsung.activity.MusicLockActivity;
import com.bradatro.musicsamsung.model.Song;
import com.bradatro.musicsamsung.util.PlayerState;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

/** The device's media store and player for the tests. Song n is by "Artist n". */
public class TestMedia {

    /** PlayerState is static and outlives a test: each test starts from the app's first state. */
    public static void reset() {
        PlayerState.songList.clear();
        PlayerState.currentIndex = 0;
        PlayerState.isPaused = true;
        MusicLockActivity.handler = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    /** Adds an audio item to Robolectric's FakeMediaProvider; ids count from 1. */
    public static void insert(String title, String artist, boolean music) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.IS_MUSIC, music ? 1 : 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** FakeMediaProvider keeps no playlist members: it is taken out and a cursor answers instead. */
    public static void playlist(long playlistId, String... titles) {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST));
        Object[][] rows = new Object[titles.length][];
        for (int i = 0; i < titles.length; i++) {
            rows[i] = new Object[] {i + 1L, titles[i], "Artist " + (i + 1)};
        }
        cursor.setResults(rows);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .setCursor(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), cursor);
    }

    /** Songs already loaded into PlayerState. */
    public static void load(String... titles) {
        for (int i = 0; i < titles.length; i++) {
            PlayerState.songList.add(new Song(i + 1, titles[i], "Artist " + (i + 1)));
        }
    }
}
