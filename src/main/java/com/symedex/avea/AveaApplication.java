/*
 * Keeps static handles to the running application and to one EventBus. When the process starts, it
 * initializes the Universal Image Loader with its default configuration and starts
 * NotificationWidgetService. Other code reaches these values through the static getters, which
 * return what onCreate assigned.
 */
package com.symedex.avea;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.symedex.avea.ui.widget.NotificationWidgetService;

import de.greenrobot.event.EventBus;

/**
 * The application: holds the one event bus of the app and sets up the image loader.
 */
public class AveaApplication extends Application {

    private static final String TAG = AveaApplication.class.getSimpleName();

    /**
     * Null until onCreate runs, so calling getContext before that throws NullPointerException.
     */
    private static AveaApplication instance;
    private static EventBus eventBus;

    public static AveaApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static EventBus getEventBus() {
        return eventBus;
    }

    /**
     * The error flag picks Log.e over Log.d, and both use the class's simple name as the tag.
     */
    public static void log(String message, int level, boolean error) {
        if (error) {
            Log.e(TAG, message);
        } else {
            Log.d(TAG, message);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getInstance, getContext and getEventBus return non-null values by the
        // time the service is started below.
        instance = this;
        eventBus = new EventBus();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        startService(new Intent(this, NotificationWidgetService.class));
    }
}
