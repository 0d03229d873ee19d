package com.solsatro.pride;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solsatro.pride.activity.LoginActivity;

import java.util.UUID;

public class LocalData {

    public static SharedPreferences prefs(Context context) {
        // The session file holds the token, the user's names, the admin flag and the picture url;
        // clearData wipes all of it.
        return context.getSharedPreferences("pride", Context.MODE_PRIVATE);
    }

    /**
     * Ends the session: the stored user is removed and the login screen opens as a new task.
     */
    public static void clearData(Context context) {
        // commit rather than apply, so the keys are gone before the login screen reads them.
        prefs(context).edit().clear().commit();
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a context that is not an activity start the screen; CLEAR_TASK drops every
        // screen behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * This install's id, kept apart from the session data so that a logout keeps it.
     */
    public static String getUUID() {
        // Needs Contextor to be initialised, which PrideApplication does at start-up.
        SharedPreferences install = Contextor.getInstance().getContext().getSharedPreferences("install", Context.MODE_PRIVATE);
        String uuid = install.getString("uuid", "");
        // An empty value means no id yet; the new one is stored once and returned from then on.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            install.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
