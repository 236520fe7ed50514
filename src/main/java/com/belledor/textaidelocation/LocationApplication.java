/*
 * Application subclass whose startup only runs the platform's default onCreate.
 */
package com.belledor.textaidelocation;

import android.app.Application;

public class LocationApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
