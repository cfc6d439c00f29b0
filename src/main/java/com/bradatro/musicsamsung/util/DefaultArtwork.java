package com.bradatro.musicsamsung.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.bradatro.musicsamsung.R;

/**
 * The art shown for a song without its own: a solid colour chosen from the title, so one title
 * always gets the same colour.
 */
public class DefaultArtwork {
    private int[] colors;

    public DefaultArtwork(Context context) {
        colors = context.getResources().getIntArray(R.array.artwork_colors);
    }

    public Drawable createBackground(String title) {
        return new ColorDrawable(colors[Math.abs(title.hashCode() % colors.length)]);
    }
}
