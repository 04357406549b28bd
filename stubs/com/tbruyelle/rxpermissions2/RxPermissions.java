// Stand-in for RxPermissions (not served): asks the Activity for runtime permissions, answers as an Observable.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;

public class RxPermissions {
    private static final AtomicInteger sNextKey = new AtomicInteger();
    private final FragmentActivity mActivity;

    /**
     * Only a FragmentActivity is accepted here; the library also has a constructor taking a
     * Fragment.
     */
    public RxPermissions(FragmentActivity activity) {
        mActivity = activity;
    }

    /** One Permission per requested permission. */
    public Observable<Permission> requestEach(String... permissions) {
        return request(permissions).flatMapIterable(list -> list);
    }

    /** One Permission for all: granted when all are, rationale when any needs it. */
    public Observable<Permission> requestEachCombined(String... permissions) {
        return request(permissions).map(list -> {
            StringBuilder names = new StringBuilder();
            boolean granted = true, rationale = false;
            for (Permission permission : list) {
                names.append(names.length() > 0 ? ", " : "").append(permission.name);
                granted &= permission.granted;
                rationale |= permission.shouldShowRequestPermissionRationale;
            }
            return new Permission(names.toString(), granted, rationale);
        });
    }

    /**
     * This list-emitting request is private here; the library's public request(String...) emits
     * one Boolean, true only when all are granted.
     */
    private Observable<List<Permission>> request(String... permissions) {
        return Observable.create(emitter -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                emitter.onNext(answers(permissions, null));
                emitter.onComplete();
                return;
            }
            ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = mActivity.getActivityResultRegistry().register(
                    "rx_permissions_" + sNextKey.incrementAndGet(),
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        launcher[0].unregister();
                        emitter.onNext(answers(permissions, result));
                        emitter.onComplete();
                    });
            launcher[0].launch(missing.toArray(new String[0]));
        });
    }

    /** The user's answer where one was given, otherwise what the Activity holds. */
    private List<Permission> answers(String[] permissions, Map<String, Boolean> result) {
        List<Permission> list = new ArrayList<>();
        for (String permission : permissions) {
            Boolean answer = result == null ? null : result.get(permission);
            boolean granted = answer != null ? answer
                    : mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            list.add(new Permission(permission, granted,
                    !granted && mActivity.shouldShowRequestPermissionRationale(permission)));
        }
        return list;
    }
}
