/*
 * Static helpers shared by the Robolectric tests, all built on waitUntil. It alternates idling the
 * main looper by 100 ms of its clock with short real sleeps, so work from server threads gets
 * handled, and fails after 60 seconds. started, follow and alertShown wait through it, and click
 * idles the looper once so the tap's immediate work runs first. follow builds the next screen from
 * the intent the previous one started, so chained calls walk a flow screen by screen.
 */
package com.britedor.learningmaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.britedor.learningmaterial.model.UserModel;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the sign-in and menu tests share: waiting for the server's replies while the main looper
 * runs, following the screen an activity starts, and a restart.
 */
final class SignInFlow {

    private SignInFlow() {
    }

    static GoGoGoApplication app() {
        return (GoGoGoApplication) RuntimeEnvironment.getApplication();
    }

    /** A new process: the Application starts again from what the app saved. */
    static void restart() {
        // Calls onCreate again on the same Application object, so only what the app saved outside
        // memory carries its state over.
        app().onCreate();
    }

    /** Runs the main looper (and its clock) until the condition holds; replies come from threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // idleFor also runs tasks delayed by up to 100 ms. The sleep gives background threads
            // real time to deliver their replies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The screen that activity starts next, once it has started one. */
    static Intent started(Activity from) throws InterruptedException {
        // peek leaves the intent queued so the get below can take it. Taking it means a later call
        // sees only the next screen started.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Checks that activity starts the given screen next, and opens it as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) throws InterruptedException {
        Intent intent = started(from);
        assertNotNull(intent.getComponent());
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built with that intent so the new screen's getIntent() returns it, which lets callers
        // check its flags.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The alert shown last, once one is shown (the progress dialog is not one). */
    static AlertDialog alertShown() throws InterruptedException {
        // A ProgressDialog is also an AlertDialog, so a spinner shown last is skipped until a real
        // alert appears.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // idle runs only tasks that are due now; delayed ones need waitUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A unique e-mail per call, as one server serves the whole test run. */
    static String newEmail(String who) {
        return who + System.nanoTime() + "@mail.test";
    }

    static UserModel user(String name, String email) {
        UserModel user = new UserModel();
        user.setName(name);
        user.setEmail(email);
        return user;
    }
}
