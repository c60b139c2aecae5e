package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

/**
 * Stand-in for the ActiveAndroid ORM's Application (no registry serves it): sets up the database
 * from the manifest meta-data (see ActiveAndroid.initialize) when the application is created.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }

    @Override
    public void onTerminate() {
        ActiveAndroid.dispose();
        super.onTerminate();
    }
}
