// Stand-in for the device that runs the app: under Robolectric it starts the manifest's launcher
// activity against the running API server (-Dpride.api, else the app's api_url setting), starts
// each activity the app asks for, and once the app settles prints the activity it reached and
// saves a PNG of that screen (-Dscreen, else target/screen.png). -Dsignin=user:password types
// them on the login screen and taps Sign in, as a person would. Run: mvn test -Dtest=AppLauncher
package com.solsatro.pride;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solsatro.pride");
        Activity current = settle(start(intent));
        String signIn = System.getProperty("signin");
        if (signIn != null && current.findViewById(R.id.btnLogin) != null) {
            ((TextView) current.findViewById(R.id.edtEmail)).setText(signIn.split(":", 2)[0]);
            ((TextView) current.findViewById(R.id.edtPassword)).setText(signIn.split(":", 2)[1]);
            ((ViewGroup) current.findViewById(R.id.btnLogin)).getChildAt(0).performClick();
            current = settle(current);
        }
        View screen = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = System.getProperty("screen", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + current.getClass().getSimpleName() + "; screen saved to " + file);
    }

    /** Runs the app, starting each activity it asks for, until nothing new happens for 3 s. */
    private static Activity settle(Activity current) throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null)
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only started activities are followed. One that finishes stays current and its result
            // never reaches its caller, where a device delivers the result and shows the caller
            // again.
            if (next != null && next.getComponent() != null) {
                current = start(next);
                quietSince = System.currentTimeMillis();
            }
        }
        return current;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
