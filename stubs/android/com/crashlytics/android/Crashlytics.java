// Stand-in for Crashlytics (com.crashlytics.android), a crash-report service that is not served
// here: it keeps the user it is given and logs each reported exception with that user.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static String userIdentifier = "";
    private static String userName = "";

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    /**
     * Only writes to the log, unlike Crashlytics, which records a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "user " + userIdentifier + " (" + userName + ")", throwable);
    }
}
