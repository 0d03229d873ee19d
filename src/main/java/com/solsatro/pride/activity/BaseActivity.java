/*
 * Base screen that gives subclasses a Gson instance, a field for their pending API call and the
 * extras the screen was started with. It unsubscribes that call when the screen is destroyed.
 */
package com.solsatro.pride.activity;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import okhttp3.ResponseBody;
import retrofit2.Response;
import rx.Observable;
import rx.Subscription;

public class BaseActivity extends AppCompatActivity {

    public Activity activity = this;
    public Gson gson = new Gson();
    public Observable<Response<ResponseBody>> responseObservable;
    public Subscription subscription;
    public Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();
    }

    @Override
    protected void onDestroy() {
        // Only the subscription held in the field at destroy time is cancelled.
        if (subscription != null)
            subscription.unsubscribe();
        super.onDestroy();
    }
}
