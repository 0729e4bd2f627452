// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, the RxJava 2 line; not served), written from what
// CYCompatActivity calls: request and ensure. Permissions the app holds already answer true at once; the others are
// asked of the user through a fragment without a view, and the answer is what the app holds once the user replies.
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
    static final String ASKER_TAG = "valmelio.permission.asker";

    private final FragmentActivity activity;

    public RxPermissions(@NonNull FragmentActivity activity) {
        this.activity = activity;
    }

    /** Turns each item that comes in into true when the app holds all the permissions, once the user has answered. */
    public <T> ObservableTransformer<T, Boolean> ensure(final String... permissions) {
        return upstream -> upstream.concatMap(item -> ask(permissions));
    }

    /** A single answer, asked on subscription: true when the app holds all the permissions. */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.just(Boolean.TRUE).compose(ensure(permissions));
    }

    private Observable<Boolean> ask(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("no permission to ask for");
        }
        List<String> notHeld = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) notHeld.add(permission);
        }
        if (notHeld.isEmpty()) return Observable.just(true);
        Asker asker = asker();
        AsyncSubject<Boolean> answer = AsyncSubject.create();
        asker.waiting.add(answer);
        asker.requestPermissions(notHeld.toArray(new String[0]), Asker.REQUEST_CODE);
        return answer;
    }

    boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private Asker asker() {
        FragmentManager fm = activity.getSupportFragmentManager();
        Asker asker = (Asker) fm.findFragmentByTag(ASKER_TAG);
        if (asker == null) {
            asker = new Asker();
            fm.beginTransaction().add(asker, ASKER_TAG).commitNow();
        }
        return asker;
    }

    /** Has no view; it only sends the system's permission dialog and takes the user's reply. */
    public static class Asker extends Fragment {
        static final int REQUEST_CODE = 7301;
        final List<AsyncSubject<Boolean>> waiting = new ArrayList<>();

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE) return;
            // The reply is read back from the permissions the app holds now.
            boolean granted = permissions.length > 0;
            for (String permission : permissions) {
                granted &= ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
            }
            // Every waiting answer gets this one reply's result, even one that asked for other
            // permissions; the real library keeps one subject per permission and answers each from
            // its own grant.
            List<AsyncSubject<Boolean>> replied = new ArrayList<>(waiting);
            waiting.clear();
            for (AsyncSubject<Boolean> answer : replied) {
                answer.onNext(granted);
                answer.onComplete();
            }
        }
    }
}
