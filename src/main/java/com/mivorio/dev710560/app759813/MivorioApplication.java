package com.mivorio.dev710560.app759813;

import android.app.Application;
import android.content.Context;

/** Starts the analytics session when the app starts, and keeps the app context for helpers. */
public class MivorioApplication extends Application {

    private static Context appContext;

    static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        com.flurry.android.a.a(this, new AnalyticsLaunchCallback());
    }
}
