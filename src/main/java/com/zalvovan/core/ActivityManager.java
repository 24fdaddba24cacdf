package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the host activity, registered by NMGUnityPlayerActivity.onCreate and the session's create.
 * Both getters return null until then.
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();

    private volatile Activity activity;
    private volatile Context applicationContext;

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        if (activity != null) {
            applicationContext = activity.getApplicationContext();
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
