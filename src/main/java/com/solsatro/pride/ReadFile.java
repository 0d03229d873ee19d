/*
 * Collects helpers that several screens share. They save the signed-in user to the session
 * preferences, switch between the login and main screens, read the installed version, open the
 * store, and turn date labels into Date objects or API text. Every method is static and keeps no
 * state of its own. The token saved here is the one ApiClient sends, and LocalData.clearData wipes
 * it.
 */
package com.solsatro.pride;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.solsatro.pride.activity.LoginActivity;
import com.solsatro.pride.activity.MainActivity;
import com.solsatro.pride.json.Login;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReadFile {

    /**
     * Uses commit, so the values are written before the method returns. The reset-password flag
     * from the reply is not stored.
     */
    public static void setUserData(Activity activity, Login login) {
        Login.DataBean data = login.getData();
        LocalData.prefs(activity).edit()
                .putString("token", data.getToken())
                .putString("userid", data.getUserid())
                .putString("name", data.getName())
                .putString("lastname", data.getLastname())
                .putBoolean("admin", data.isAdmin())
                .putString("imageurl", data.getUser_profile_image())
                .commit();
    }

    /**
     * Finishing the current screen takes it off the back stack, so Back from the new screen does
     * not return to it.
     */
    public static void startMainActivity(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

    public static void startLoginActivity(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
        activity.finish();
    }

    /**
     * The app's own package is expected to be found, so the checked exception is rethrown
     * unchecked instead of being handled by each caller.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    /**
     * Opens the store page of the package, or the url when no store app is there.
     */
    public static void startGooglePlay(Activity activity, String packageName, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Reads a date label written as "dd MMM yyyy"; a label without a date gives the epoch.
     */
    public static Date convertDate(String label) {
        try {
            // The month name is read in the device's language, so a label only parses when its
            // month text matches that locale. The result is midnight in the default time zone.
            return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).parse(label);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    /**
     * The same label as the API's date text (yyyy-MM-dd); a label without a date gives "".
     */
    public static String convertDates(String label) {
        try {
            Date date = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).parse(label);
            // The output uses Locale.US, so the digits stay ASCII whatever language the device
            // uses.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        } catch (ParseException e) {
            return "";
        }
    }
}
