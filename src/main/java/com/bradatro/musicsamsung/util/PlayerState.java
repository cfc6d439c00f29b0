package com.bradatro.musicsamsung.util;

import com.bradatro.musicsamsung.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's shared state. PlaybackService keeps it true; the screens read it.
 */
public class PlayerState {
    public static List<Song> songList = new ArrayList<>();
    public static int currentIndex = 0;
    // Paused until something plays.
    public static boolean isPaused = true;
}
