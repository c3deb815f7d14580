// Stand-in for the unserved library ActiveAndroid (com.michaelpardo:activeandroid): an Application
// that initializes ActiveAndroid with the default configuration when it is created.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
