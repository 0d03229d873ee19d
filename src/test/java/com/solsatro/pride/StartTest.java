/*
 * Starts SplashScreenActivity from the package's launcher intent and runs the main looper two
 * seconds ahead so the version check and the next step can finish. Without a token, the splash
 * leads to login and finishes itself, and with a stored token it leads to main. A server minimum
 * version code of 2 brings an update dialog whose positive button opens the store page and whose
 * negative button closes the app. With the server stopped, an internet dialog appears, and its
 * positive button checks again once the server is back on the same port.
 */
package com.solsatro.pride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.WhichButton;
import com.solsatro.pride.activity.LoginActivity;
import com.solsatro.pride.activity.MainActivity;
import com.solsatro.pride.activity.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Job 1: the launcher's version check and where it leads. */
public class StartTest extends AppTestBase {

    private SplashScreenActivity startFromLauncher() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solsatro.pride");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        // Runs main-looper tasks due within the next 2000 ms; anything posted for later would not
        // have run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return splash;
    }

    @Test
    public void launcherShowsSplashThenLoginWithoutToken() {
        SplashScreenActivity splash = startFromLauncher();
        assertTrue(RuntimeEnvironment.getApplication() instanceof PrideApplication);
        assertTrue(textOf(splash.findViewById(android.R.id.content)).contains(string(R.string.app_name)));
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storedTokenGoesToMain() {
        LocalData.prefs(RuntimeEnvironment.getApplication()).edit().putString("token", "t").commit();
        assertEquals(MainActivity.class.getName(), nextStarted(startFromLauncher()).getComponent().getClassName());
    }

    @Test
    public void oldVersionOffersTheStorePageOrCloses() {
        // Raising the server's minimum version code to 2 makes the launch check show the update
        // dialog.
        server.data.min_version_code = 2;
        SplashScreenActivity splash = startFromLauncher();
        assertTrue(dialogText().contains(string(R.string.str_update)));
        clickDialogButton(WhichButton.POSITIVE);
        // The positive button opens the store page for this package's id.
        assertEquals("market://details?id=com.solsatro.pride", nextStarted(splash).getDataString());
        // A second launch shows the dialog again, and declining finishes that activity.
        SplashScreenActivity again = startFromLauncher();
        clickDialogButton(WhichButton.NEGATIVE);
        assertTrue(again.isFinishing());
    }

    @Test
    public void noConnectionAsksAgainAndAgainChecksAgain() throws Exception {
        // Strips trailing non-digits such as the final slash, then everything up to the last
        // colon, so a URL ending in :8080/ gives 8080.
        int port = Integer.parseInt(server.url().replaceAll("\\D+$", "").replaceAll(".*:", ""));
        server.stop();
        SplashScreenActivity splash = startFromLauncher();
        assertTrue(dialogText().contains(string(R.string.str_internet)));
        // The new server takes the same port, so the retry reaches the address the app already
        // uses.
        server = new apistub.ApiServer(port);
        server.start();
        clickDialogButton(WhichButton.POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
