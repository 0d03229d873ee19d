/*
 * Builds the single Retrofit instance that the app's API calls share. It uses Gson for bodies and
 * RxJava Observables for results.
 */
package com.solsatro.pride.rest;

import android.content.Context;

import com.solsatro.pride.Contextor;
import com.solsatro.pride.LocalData;
import com.solsatro.pride.R;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Kept across calls and rebuilt only when the address changes.
     */
    private static Retrofit retrofit;

    /**
     * The API's address is the api_url setting; the system property "pride.api" replaces it.
     * Every call carries the stored token in the Authorization header.
     */
    public static Retrofit getClient() {
        final Context context = Contextor.getInstance().getContext();
        String url = System.getProperty("pride.api", context.getString(R.string.api_url));
        // Comparing against the cached base url lets a changed pride.api property take effect
        // without restarting the app; the tests set it per server. Retrofit rejects a base url
        // that does not end in a slash.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(url)) {
            // The token is read again for each request rather than when the client is built. After
            // a sign-in or a logout, the next call therefore carries the current value without
            // rebuilding anything.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("Authorization", "Bearer " + LocalData.prefs(context).getString("token", ""))
                            .build()))
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
