package com.symedex.avea.tracking;

import android.util.Log;

/**
 * Stand-in for the analytics service of the app: it only logs the usage events, no service is
 * called.
 */
public class EventTracker {

    private static final String TAG = EventTracker.class.getSimpleName();

    private static EventTracker instance;

    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void trackDrawerOpened() {
        Log.d(TAG, "drawer opened");
    }

    public void trackDrawerClosed() {
        Log.d(TAG, "drawer closed");
    }
}
