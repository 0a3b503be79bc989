// Stand-in for RxPermissions, which no registry here serves: asks the system for the permissions
// not yet granted, and emits whether all are granted once the activity hands on the answer.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class RxPermissions {
    public static final int REQUEST_CODE = 42;

    private final Activity activity;
    private PublishSubject<Boolean> pending;
    private String[] requested;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return Observable.just(true);
        }
        requested = permissions;
        pending = PublishSubject.create();
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        return pending;
    }

    /** Called by the activity with its permission result. */
    public void onRequestPermissionsResult(int requestCode) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        boolean granted = true;
        for (String permission : requested) {
            granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        PublishSubject<Boolean> subject = pending;
        pending = null;
        subject.onNext(granted);
        subject.onComplete();
    }
}
