/*
 * Checks session handling and server replies. A stored expired token makes MainActivity clear the
 * token and user id and start the login screen. The message array of a not-completed reply is
 * shown one entry per line. With the server stopped, a login tap shows the connection message and
 * reports the exception to Crashlytics along with the stored user.
 */
package com.solsatro.pride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.google.gson.Gson;
import com.solsatro.pride.activity.LoginActivity;
import com.solsatro.pride.activity.MainActivity;
import com.solsatro.pride.rest.ResponseApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 13: session end, the server's messages, and crash reports. */
public class SessionTest extends AppTestBase {

    /**
     * Stores a token and Ben's id and names as a signed-in session; commit writes them at once, so
     * the activity built next already reads them.
     */
    private static void storeUser(String token) {
        LocalData.prefs(RuntimeEnvironment.getApplication()).edit().putString("token", token)
                .putString("userid", "2").putString("name", "Ben").putString("lastname", "Carter").commit();
    }

    @Test
    public void unauthorizedReplyClearsTheSessionAndReturnsToLogin() {
        storeUser("expired");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertFalse(LocalData.prefs(main).contains("token"));
        assertFalse(LocalData.prefs(main).contains("userid"));
    }

    @Test
    public void notCompletedReplyShowsEachMessageOnItsOwnLine() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ResponseApi.isCompleted(login, new Gson(), "{\"isCompleted\":false,\"message\":[\"first\",\"second\"]}");
        // Each entry of the message array ends with its own line break in the dialog.
        assertTrue(dialogText().contains("first\nsecond\n"));
    }

    @Test
    public void failingCallIsReportedWithTheStoredUser() {
        storeUser("t");
        server.stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.btnLogin));
        assertTrue(dialogText().contains(string(R.string.str_connection)));
        // The logged line reads user, then the id, then the first and last name in parentheses, so
        // storeUser's values give user 2 (Ben Carter).
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.equals("user 2 (Ben Carter)") && log.throwable != null));
    }
}
