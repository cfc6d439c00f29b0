/*
 * Gives the app's default SharedPreferences, where the language and countdown settings are stored.
 */
package com.bradatro.musicsamsung.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
