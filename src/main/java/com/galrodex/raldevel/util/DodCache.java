/*
 * Process-wide singleton that holds weak references to the SDK's activities and the application
 * context taken from the latest one added. Preferences go through the one file it opens from that
 * context.
 */
package com.galrodex.raldevel.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's open activities, the application context and its saved settings.
 */
public class DodCache {
    private static DodCache instance;
    private Context mContext;
    /**
     * Weak references let finished activities be collected; entries stay in the list until
     * DodUserManager.finishActivies clears it.
     */
    private final List<WeakReference<Activity>> mActivities = new ArrayList<>();

    public static synchronized DodCache getInstance() {
        if (instance == null) {
            instance = new DodCache();
        }
        return instance;
    }

    /**
     * Must run before getApplicationContext or the preference methods are used, since mContext
     * stays null until then.
     */
    public void addActivityRef(Activity activity) {
        mContext = activity.getApplicationContext();
        mActivities.add(new WeakReference<>(activity));
    }

    public List<WeakReference<Activity>> getActivityRefs() {
        return mActivities;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public SharedPreferences getDodSharedPreferences() {
        return mContext.getSharedPreferences("dod_sdk", Context.MODE_PRIVATE);
    }

    public void SaveDataToSP(String key, int value) {
        getDodSharedPreferences().edit().putInt(key, value).apply();
    }
}
