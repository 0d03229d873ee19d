/*
 * Turns server responses and stream failures into feedback. errorAction reports failures to
 * Crashlytics, tagged with the stored user's id and name. response routes an unsuccessful Retrofit
 * reply: a 401 clears local data, and any other code has its error body shown as a dialog.
 * isCompleted and setCompleted join the message list of a JSON payload into a single dialog. User
 * details come from LocalData preferences through the Contextor context.
 */
package com.solsatro.pride.rest;

import android.content.Context;

import app.talralix.user.dialogs.ShowDialog;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.solsatro.pride.Contextor;
import com.solsatro.pride.LocalData;
import com.solsatro.pride.R;
import com.solsatro.pride.json.Report;

import java.io.IOException;

import okhttp3.ResponseBody;

import rx.functions.Action1;

public class ResponseApi {

    /**
     * Fits an Rx onError slot; it only records the throwable and shows nothing to the user.
     */
    public static Action1<Throwable> errorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {

            Crashlytics.setUserIdentifier(LocalData.prefs(
                    Contextor.getInstance().getContext())
                    .getString("userid", ""));
            // Missing first and last names default to empty strings, so a user with neither is
            // recorded under a single space.
            Crashlytics.setUserName((LocalData.prefs(
                    Contextor.getInstance().getContext())
                    .getString("name",""))+" "+
                    (LocalData.prefs(
                            Contextor.getInstance().getContext())
                            .getString("lastname","")));
            // Logged as a non-fatal exception, so the app keeps running after the report.
            Crashlytics.logException(throwable);

        }
    };

    /**
     * Parses an error payload and shows its messages in one dialog, one message per line with no
     * trailing newline. An empty body or message list shows an empty dialog.
     */
    public static void isCompleted(Context context, Gson gson, String response) {
        StringBuilder strMessage = new StringBuilder();
        com.solsatro.pride.json.Error error = gson.fromJson(response, com.solsatro.pride.json.Error.class);
        for (int i = 0; error != null && i < error.getMessage().size(); i++) {
            strMessage.append(error.getMessage().get(i));
            if ((i+1) != error.getMessage().size())
                strMessage.append("\n");
        }
        ShowDialog.Companion.showMessage(context,
                context.getString(R.string.app_name),
                strMessage.toString());
    }

    public static void response(Context context, Gson gson, retrofit2.Response<ResponseBody> response) throws IOException {
        // A 401 clears stored data and shows no dialog. Any other code reads the error body
        // through string(), which consumes the body, so it can be read only once here.
        if (response.code() == 401){
            LocalData.clearData(context);
        }else{
           ResponseApi.isCompleted(context,gson, response.errorBody().string());
        }
    }


    public static void setCompleted(Context context, Gson gson, String response){
        StringBuilder strMessage = new StringBuilder();
        Report success = gson.fromJson(response, Report.class);
        // Uses the same joining as isCompleted, so the messages Saved and Sent become two lines
        // with no trailing newline.
        for (int i = 0; i < success.getMessage().size(); i++) {
            strMessage.append(success.getMessage().get(i));
            if ((i+1) != success.getMessage().size())
                strMessage.append("\n");
        }
        // Unlike isCompleted, this dialog also gets the app's OK string as a fourth argument.
        ShowDialog.Companion.showMessage(context,
                context.getString(R.string.app_name),
                strMessage.toString(),
                context.getString(R.string.str_ok));
    }
}
