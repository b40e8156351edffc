/*
 * Keeps one process-wide wrapper over the app's default SharedPreferences and writes single
 * boolean or string values through it. getInstance is synchronized, so concurrent first calls
 * still build only one instance.
 */
package com.obvotor.pad.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The pad service's settings, kept in the app's default SharedPreferences.
 */
public class PrefsHelper {
    private static PrefsHelper instance;
    private final SharedPreferences prefs;

    private PrefsHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void putBoolean(String key, boolean value) {
        // apply() writes to disk in the background, and reads made right after it already see the
        // new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
