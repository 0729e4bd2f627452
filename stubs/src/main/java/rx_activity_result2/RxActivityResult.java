// Stand-in for RxActivityResult (rx_activity_result2, the RxJava 2 line; not served): the app only registers its
// application at start (ValmeLio, ApplicationKt) and asks for no result through it, so register keeps the application.
package rx_activity_result2;

import android.app.Application;

public final class RxActivityResult {
    static Application application;

    private RxActivityResult() {
    }

    public static void register(final Application application) {
        // The real register also hooks activity lifecycle callbacks.
        RxActivityResult.application = application;
    }
}
