// Stand-in for RxActivityResult (rx_activity_result2, the RxJava 2 line; not served): register only, which, as in
// the library, follows the application's activities so that the one in front is known.
package rx_activity_result2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class RxActivityResult {
    static Application application;
    static volatile Activity liveActivity;

    private RxActivityResult() {
    }

    public static void register(final Application application) {
        if (RxActivityResult.application == application) return;
        RxActivityResult.application = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { liveActivity = activity; }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { liveActivity = activity; }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { if (liveActivity == activity) liveActivity = null; }
        });
    }
}
