package com.milato.hihz.vlc;

import android.app.Application;
import android.content.Context;

/**
 * The application; gives its context to classes that have none of their own.
 */
public class VLCApplication extends Application {
    /**
     * Null until onCreate; AppStateChecker tests for that.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context, so holding it statically keeps no activity alive.
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
