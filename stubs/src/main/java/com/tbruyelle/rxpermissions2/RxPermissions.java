// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, the RxJava 2 line; not served): request and ensure as the
// library does them: permissions already granted answer at once, the others are asked through a headless fragment.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.AsyncSubject;

public class RxPermissions {
    static final String TAG = RxPermissions.class.getSimpleName();
    static final Object TRIGGER = new Object();

    private final FragmentActivity activity;

    public RxPermissions(@NonNull FragmentActivity activity) {
        this.activity = activity;
    }

    /** For each item of the upstream: true when every permission is granted, after asking for the missing ones. */
    public <T> ObservableTransformer<T, Boolean> ensure(final String... permissions) {
        return upstream -> upstream.concatMap(o -> requestAll(permissions));
    }

    /** Asks at once; true when every permission is granted. */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.just(TRIGGER).compose(ensure(permissions));
    }

    private Observable<Boolean> requestAll(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("RxPermissions.request/requestEach requires at least one input permission");
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) missing.add(permission);
        }
        if (missing.isEmpty()) return Observable.just(true);
        RxPermissionsFragment fragment = getFragment();
        AsyncSubject<Boolean> subject = AsyncSubject.create();
        fragment.pending.add(subject);
        fragment.requestPermissions(missing.toArray(new String[0]), RxPermissionsFragment.PERMISSIONS_REQUEST_CODE);
        return subject;
    }

    boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private RxPermissionsFragment getFragment() {
        FragmentManager fm = activity.getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            fm.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    /** Headless fragment that receives the answer of the system's permission dialog. */
    public static class RxPermissionsFragment extends Fragment {
        static final int PERMISSIONS_REQUEST_CODE = 42;
        final List<AsyncSubject<Boolean>> pending = new ArrayList<>();

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != PERMISSIONS_REQUEST_CODE) return;
            // answered from what is granted now, not from what the dialog reported alone
            boolean granted = permissions.length > 0;
            for (String permission : permissions) {
                granted &= ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
            }
            List<AsyncSubject<Boolean>> answered = new ArrayList<>(pending);
            pending.clear();
            for (AsyncSubject<Boolean> subject : answered) {
                subject.onNext(granted);
                subject.onComplete();
            }
        }
    }
}
