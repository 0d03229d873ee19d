package com.solsatro.pride.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.solsatro.pride.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

import okhttp3.ResponseBody;
import retrofit2.Response;
import rx.Observable;
import rx.Subscription;

public class BaseFragment extends Fragment {

    /**
     * The host activity, kept from onAttach so that subclasses can use it as non-null.
     */
    public Activity activity;
    public Gson gson = new Gson();
    public Observable<Response<ResponseBody>> responseObservable;
    public Subscription subscription;
    public RxPermissions rxPermissions;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host context that is not an Activity throws ClassCastException here.
        activity = (Activity) context;
        // Made on each attach and bound to this fragment, so permission results come back to it.
        rxPermissions = new RxPermissions(this);
    }

    @Override
    public void onDestroy() {
        if (subscription != null)
            subscription.unsubscribe();
        super.onDestroy();
    }

    /**
     * Opens the app's page of the system settings, where a refused permission can be given.
     */
    public void intentSetting(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // The result reaches onActivityResult with requestCode but carries no grant, so the
        // permission has to be checked again.
        startActivityForResult(intent, requestCode);
    }

    /**
     * Asks for the permission, first explaining why when the system says the user should be told.
     */
    public void requestPermission(Activity activity, final String permission, String rationale, final int requestCode) {
        // True only after an earlier refusal without "don't ask again"; on the first request and
        // after a permanent refusal the system dialog opens directly.
        if (shouldShowRequestPermissionRationale(permission)) {
            // Cancel sends no request, so onRequestPermissionsResult is not called.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.str_ok, (dialog, which) -> requestPermissions(new String[]{permission}, requestCode))
                    .setNegativeButton(R.string.str_cancel, null)
                    .show();
        } else {
            requestPermissions(new String[]{permission}, requestCode);
        }
    }
}
