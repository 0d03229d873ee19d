/*
 * Stores the application context in Contextor when the app process starts.
 */
package com.solsatro.pride;

import android.app.Application;

public class PrideApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Contextor.getInstance().init(this);
    }
}
