/*
 * Runs LoginActivity, whose single fragment container swaps between the login, forgot password,
 * PIN and new password screens. openLogin builds a fresh activity before each test and settles it
 * so the first fragment is attached. Because screen reads whichever fragment is current, type and
 * click always act on the screen shown at that moment. The tests cover a successful sign-in and
 * its stored session, a wrong password, a bare 500 reply from a separate HTTP server, the forced
 * reset from sign-in through PIN to new password, and the forgot-password PIN checks with back
 * navigation.
 */
package com.solsatro.pride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mukesh.OtpView;
import com.sun.net.httpserver.HttpServer;
import com.solsatro.pride.activity.LoginActivity;
import com.solsatro.pride.activity.MainActivity;
import com.solsatro.pride.fragment.ForgotFragment;
import com.solsatro.pride.fragment.LoginFragment;
import com.solsatro.pride.fragment.NewPasswordFragment;
import com.solsatro.pride.fragment.RequestPinFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;

/** Jobs 2 to 5: sign in, forgot password, the PIN after a forced reset, and the new password. */
public class SignInTest extends AppTestBase {

    private LoginActivity login;

    @Before
    public void openLogin() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
    }

    private Fragment screen() {
        return login.getSupportFragmentManager().findFragmentById(R.id.home_activity_frag_container);
    }

    /**
     * Looks the view up on the current screen, so a call made after a screen change reaches the
     * new fragment.
     */
    private void type(int id, String text) {
        ((TextView) screen().requireView().findViewById(id)).setText(text);
    }

    /**
     * Overloads the inherited click(View) so tests can click a view on the current screen by its
     * id.
     */
    private void click(int id) {
        click(screen().requireView().findViewById(id));
    }

    @Test
    public void signInStoresTheUserAndOpensMain() {
        assertEquals("Version 1.0", ((TextView) screen().requireView().findViewById(R.id.txtVersion)).getText().toString());
        login = signIn("anna", "anna1234");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // A successful sign-in stores a token, anna's id 1, her names, an admin flag that is true
        // for her, and an imageurl key.
        SharedPreferences prefs = LocalData.prefs(login);
        assertFalse(prefs.getString("token", "").isEmpty());
        assertEquals("1", prefs.getString("userid", ""));
        assertEquals("Anna Berg", prefs.getString("name", "") + " " + prefs.getString("lastname", ""));
        assertTrue(prefs.getBoolean("admin", false));
        assertTrue(prefs.contains("imageurl"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        login = signIn("anna", "wrong");
        assertTrue(dialogText().contains("The username or password is not correct."));
        assertFalse(LocalData.prefs(login).contains("token"));
    }

    @Test
    public void bareServerErrorShowsItsDialog() throws Exception {
        // Port 0 lets the system choose a free port; the handler answers every path with status
        // 500, and length -1 means no body is sent.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        bare.start();
        // The pride.api property is set to this server's base URL before sign-in.
        System.setProperty("pride.api", "http://127.0.0.1:" + bare.getAddress().getPort() + "/");
        try {
            signIn("anna", "anna1234");
            String shown = dialogText();
            // The dialog must begin with the app name and must not contain the connection message,
            // so a server error is told apart from having no connection.
            assertTrue(shown, shown.startsWith(string(R.string.app_name)));
            assertFalse(shown, shown.contains(string(R.string.str_connection)));
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void forcedResetRequestsAPinThenTheNewPasswordSignsIn() {
        // chris must reset his password, so sign-in leads to the PIN screen, whose arguments hold
        // the username under the key email.
        login = signIn("chris", "chris1234");
        waitFor(() -> screen() instanceof RequestPinFragment);
        assertEquals("chris", screen().requireArguments().getString("email"));
        ((OtpView) screen().requireView().findViewById(R.id.otpView)).setText(server.pin("chris"));
        settle();
        assertTrue(screen() instanceof NewPasswordFragment);

        type(R.id.edtNewPassword, "new-secret");
        type(R.id.edtPassword, "other");
        click(R.id.btnSubmit);
        // A password and confirmation that differ are refused with the input error.
        assertTrue(dialogText().contains(string(R.string.str_error_input_data)));

        type(R.id.edtPassword, "new-secret");
        click(R.id.btnSubmit);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // Submitting the matching pair signs chris in as user 3.
        assertEquals("3", LocalData.prefs(login).getString("userid", ""));

        // The new password then works for an ordinary sign-in.
        login = signIn("chris", "new-secret");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordAsksForAPinAndChecksIt() {
        click(R.id.btnForgot);
        assertTrue(screen() instanceof ForgotFragment);
        View otp = screen().requireView().findViewById(R.id.otpView);
        // With the username empty, the second tap shows no dialog and leaves the PIN field hidden.
        click(R.id.btnForgot);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, otp.getVisibility());

        type(R.id.edtUsername, "ben");
        click(R.id.btnForgot);
        assertEquals(View.VISIBLE, otp.getVisibility());
        assertEquals(View.VISIBLE, screen().requireView().findViewById(R.id.txtMessageOtp).getVisibility());
        assertEquals(View.VISIBLE, screen().requireView().findViewById(R.id.txtEnterOtp).getVisibility());

        String pin = server.pin("ben");
        ((OtpView) otp).setText(pin.equals("0000") ? "1111" : "0000");
        settle();
        assertTrue(dialogText().contains("The PIN is not correct."));
        ((OtpView) otp).setText("12");
        settle();
        assertTrue(screen() instanceof ForgotFragment);
        ((OtpView) otp).setText(pin);
        settle();
        assertTrue(screen() instanceof NewPasswordFragment);

        // Back from the new password screen goes to login rather than to forgot.
        login.onBackPressed();
        settle();
        assertTrue(screen() instanceof LoginFragment);
    }
}
