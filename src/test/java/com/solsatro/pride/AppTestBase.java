package com.solsatro.pride;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import apistub.ApiServer;

import com.afollestad.materialdialogs.MaterialDialog;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;
import com.solsatro.pride.activity.LoginActivity;
import com.solsatro.pride.activity.MainActivity;
import com.solsatro.pride.json.Login;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.internal.list.PlainListDialogAdapter;
import com.afollestad.materialdialogs.list.DialogListExtKt;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import rx.plugins.RxJavaHooks;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Runs each test against a fresh stand-in API server and gives the waits the app's async calls need. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ApiServer server;

    /** Calls run on the calling thread, so each answer is posted to the main looper before the call returns. */
    @Before
    public void startServer() throws Exception {
        // RxJava 1 io work runs on the calling thread, so a request finishes inside the call and
        // only main-thread results are left queued.
        RxJavaHooks.setOnIOScheduler(scheduler -> rx.schedulers.Schedulers.immediate());
        // RxJava 2 io work runs inline too.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        server = new ApiServer(0);
        server.start();
        // ApiClient reads this on its next call and builds a client for the new address.
        System.setProperty("pride.api", server.url());
    }

    @After
    public void stopServer() {
        // The hooks are reset so that later tests get real schedulers again.
        RxJavaHooks.reset();
        RxJavaPlugins.reset();
        server.stop();
    }

    /** Runs the main looper until the condition holds (the io thread answers meanwhile). */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 s instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass moves the paused main looper on by 16 ms, running posted answers and short
            // delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                // Gives other threads time to answer between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending calls answer and their results run. */
    protected static void settle() {
        // About 100 ms of real time: with a 10 ms sleep per pass, that is roughly ten passes, each
        // moving the looper on by 16 ms.
        long end = System.currentTimeMillis() + 100;
        waitFor(() -> System.currentTimeMillis() > end);
    }


    /** Signs in through the login screen. */
    protected static LoginActivity signIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Lets the login screen's start-up requests answer before the fields are filled in.
        settle();
        ((TextView) login.findViewById(R.id.edtEmail)).setText(username);
        ((TextView) login.findViewById(R.id.edtPassword)).setText(password);
        click(login.findViewById(R.id.btnLogin));
        return login;
    }

    /** Signs in and opens the main screen that the sign-in starts. */
    protected static MainActivity openMain(String username, String password) throws Exception {
        return launch(nextStarted(signIn(username, password)));
    }

    /** Another user gives a heart, through the API as the app sends it. */
    protected void giveHeart(String username, String password, String toUserId) throws IOException {
        OkHttpClient http = new OkHttpClient();
        MediaType json = MediaType.parse("application/json");
        // Logs in over plain HTTP outside the app, so the app's stored token stays the test
        // user's. Names and passwords go into the JSON unescaped and must not contain quotes.
        String login = http.newCall(new Request.Builder().url(server.url() + "api/account/login")
                .post(RequestBody.create(json, "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}"))
                .build()).execute().body().string();
        String token = new Gson().fromJson(login, Login.class).getData().getToken();
        http.newCall(new Request.Builder().url(server.url() + "api/vote/heart").header("Authorization", "Bearer " + token)
                .post(RequestBody.create(json, "{\"to_user_id\":\"" + toUserId + "\",\"vote_category_id\":1}"))
                .build()).execute().close();
    }

    /** The heart count that the toolbar's heart action shows. */
    protected static TextView heartCount(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The count sits in the menu item's action view, not among the toolbar's own children.
        return toolbar.getMenu().findItem(R.id.action_employee).getActionView().findViewById(R.id.txtHeart);
    }

    /** The next activity the app started, once it has started one. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // Polls because the start follows an async answer; getNextStartedActivity takes the intent
        // off the queue, so each call sees the next start.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        // The same intent is passed on, so its extras reach onCreate.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** A tap: a ripple layout hands its clicks to its child, as it does for a touch. */
    protected static void click(View view) {
        (view instanceof MaterialRippleLayout ? ((ViewGroup) view).getChildAt(0) : view).performClick();
        // Gives any request the tap started time to answer.
        settle();
    }

    /** A pull on the list: the refresh listener the screen set is told, as the layout tells it. */
    protected static void pullToRefresh(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // The listener has no getter, so reflection reads the private field; its name depends on
        // SwipeRefreshLayout's internals.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    protected static MaterialDialog latestDialog() {
        // Waits because a dialog may open only after an answer arrives.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Every text the latest dialog shows, one per line. */
    protected static String dialogText() {
        return textOf(latestDialog().getWindow().getDecorView());
    }

    /** Every text shown under the view, one per line. */
    protected static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        collectText(view, text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // Only visible TextViews are read, but children of a hidden group are still visited, so a
        // visible TextView inside a GONE parent counts.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    protected static void clickDialogButton(WhichButton which) {
        // Clicks the dialog's own button view, so its callbacks run as they would for a tap.
        DialogActionExtKt.getActionButton(latestDialog(), which).performClick();
        settle();
    }

    /** The texts of the latest dialog's list, in order. */
    protected static List<String> listItems() {
        RecyclerView list = DialogListExtKt.getRecyclerView(latestDialog());
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each item is bound into a fresh holder, so entries that are not laid out are read
            // too.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            // trim drops the trailing newline that textOf adds.
            items.add(textOf(holder.itemView).trim());
        }
        return items;
    }

    protected static void pickListItem(int index) {
        RecyclerView list = DialogListExtKt.getRecyclerView(latestDialog());
        ((PlainListDialogAdapter) list.getAdapter()).itemClicked(index);
        settle();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
