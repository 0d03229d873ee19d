package com.solsatro.pride;

import android.content.Context;

/**
 * Holds the application context for code that has no screen of its own.
 */
public class Contextor {

    private static Contextor instance;
    private Context context;

    /**
     * Created on first use and not synchronized; PrideApplication.onCreate calls init before any
     * other code reads the context.
     */
    public static Contextor getInstance() {
        if (instance == null)
            instance = new Contextor();
        return instance;
    }

    public void init(Context context) {
        // Only the application context is kept, so this singleton never holds on to a finished
        // screen.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
