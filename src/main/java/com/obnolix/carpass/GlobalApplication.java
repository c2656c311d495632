package com.obnolix.carpass;

import android.app.Application;
import android.content.Context;

/**
 * The application class; keeps the application context for the helpers that have no context of
 * their own (Res, GeneralUtil).
 */
public class GlobalApplication extends Application {

    /**
     * Null until onCreate has run, so code that reads it before the application is created gets
     * null.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
