/*
 * Stand-in for the library RxPermissions (com.tbruyelle.rxpermissions2:rxpermissions:0.9.5, also
 * com.github.tbruyelle:rxpermissions:0.10.2), written for this project because no registry serves it.
 * Only the members the app calls.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;

/**
 * Runtime permissions as an Observable: a request asks the user through the Android permission API
 * (a headless fragment calling requestPermissions) unless every permission is already granted.
 */
public class RxPermissions {
    static final String TAG = "RxPermissionsStandIn";

    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
    }

    public RxPermissions(Fragment fragment) {
        this.activity = fragment.requireActivity();
        this.fragmentManager = fragment.getChildFragmentManager();
    }

    /** True when {@code permission} is granted now. */
    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Emits once, when subscribed and after the user has answered if asking was needed: true when all
     * {@code permissions} are granted.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            boolean all = true;
            for (String p : permissions) all &= isGranted(p);
            if (all) return Observable.just(true);
            return headless().request(permissions);
        });
    }

    private RxPermissionsFragment headless() {
        Fragment f = fragmentManager.findFragmentByTag(TAG);
        if (f instanceof RxPermissionsFragment) return (RxPermissionsFragment) f;
        RxPermissionsFragment created = new RxPermissionsFragment();
        fragmentManager.beginTransaction().add(created, TAG).commitNow();
        return created;
    }
}
