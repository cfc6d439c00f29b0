/*
 * Static helpers that each start PlaybackService with one action string, so screens such as the
 * lock screen request playback changes without touching the player. Each call is a plain
 * startService, and the service decides what the action does.
 */
package com.bradatro.musicsamsung.playback;

import android.content.Context;
import android.content.Intent;

import com.bradatro.musicsamsung.service.PlaybackService;

public class PlaybackActions {
    public static void play(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_play");
        context.startService(i);
    }

    public static void playShuffle(Context context, long playlistId) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_play_shuffle");
        // The only helper that adds an extra: the playlist id under song_list_id, for the service
        // to shuffle.
        i.putExtra("song_list_id", playlistId);
        context.startService(i);

    }

    public static void pause(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_pause");
        context.startService(i);
    }

    public static void playNext(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_next");
        context.startService(i);
    }

    public static void playPrevious(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_previous");
        context.startService(i);
    }

    public static void startCountdown(Context context) {
        Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_time_countdown");
        context.startService(i);
    }
}
