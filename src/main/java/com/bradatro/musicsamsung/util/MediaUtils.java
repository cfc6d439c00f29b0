package com.bradatro.musicsamsung.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bradatro.musicsamsung.model.Song;

import java.util.ArrayList;
import java.util.List;

public class MediaUtils {
    /**
     * Adds the media store's music to PlayerState.songList and returns whether any was found.
     */
    public static boolean loadSongs(Context context) {
        List<Song> songs = querySongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID);
        PlayerState.songList.addAll(songs);
        return !songs.isEmpty();
    }

    /**
     * The songs of a playlist of the media store, in the playlist's order.
     */
    public static List<Song> loadPlaylist(Context context, long playlistId) {
        return querySongs(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID);
    }

    public static Uri getAlbumArtUri(long songId) {
        return Uri.withAppendedPath(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId), "albumart");
    }

    /**
     * idColumn names the column holding the audio item's id. A null cursor finds no songs.
     */
    private static List<Song> querySongs(Context context, Uri uri, String idColumn) {
        List<Song> songs = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri, null,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        if (cursor == null) {
            return songs;
        }
        try {
            int idIndex = cursor.getColumnIndex(idColumn);
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            while (cursor.moveToNext()) {
                songs.add(new Song(cursor.getLong(idIndex), cursor.getString(titleIndex),
                        cursor.getString(artistIndex)));
            }
        } finally {
            cursor.close();
        }
        return songs;
    }
}
