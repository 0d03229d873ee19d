// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served here): asks the system for
// the permissions not yet granted, through a headless fragment, and emits true only when all of
// them are granted.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {

    private final Fragment fragment;

    public RxPermissions(Fragment fragment) {
        this.fragment = fragment;
    }

    public Observable<Boolean> request(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty())
            return Observable.just(true);
        PermissionsFragment request = new PermissionsFragment();
        fragment.getChildFragmentManager().beginTransaction().add(request, "RxPermissions").commitNow();
        // The request goes out as soon as request is called, before anything subscribes, unlike
        // RxPermissions, which starts the request only on subscription.
        request.requestPermissions(missing.toArray(new String[0]), 42);
        return request.result;
    }

    public static class PermissionsFragment extends Fragment {

        final PublishSubject<Boolean> result = PublishSubject.create();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults)
                granted &= grantResult == PackageManager.PERMISSION_GRANTED;
            getParentFragmentManager().beginTransaction().remove(this).commit();
            result.onNext(granted);
            result.onComplete();
        }
    }
}
