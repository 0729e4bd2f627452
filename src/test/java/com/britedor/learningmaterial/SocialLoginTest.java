/*
 * Checks the welcome screen's social sign-in buttons without reaching either sign-in service. The
 * Facebook button must start the Facebook SDK's login activity, and a cancelled result must leave
 * the screen as it was. Both Google buttons must start the GOOGLE_SIGN_IN action. The SDK's own
 * SignInHubActivity is then run, and its immediate failure is fed back through receiveResult,
 * which must produce the login-fail alert.
 */
package com.britedor.learningmaterial;

import static com.britedor.learningmaterial.SignInFlow.app;
import static com.britedor.learningmaterial.SignInFlow.click;
import static com.britedor.learningmaterial.SignInFlow.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The welcome screen's Facebook and Google buttons start their SDK's sign-in, and what comes back
 * from it (neither sign-in service is reachable here) is handled by the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

    /**
     * A fresh welcome screen built for each test.
     */
    private WelcomeActivity welcome;

    @Before
    public void setUp() throws Exception {
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    @Test
    public void facebookButtonStartsFacebookLoginAndACancelStaysHere() throws Exception {
        click(welcome, R.id.fb_login_button);
        Intent login = started(welcome);
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());

        // A cancel with no data keeps the screen open and starts nothing.
        shadowOf(welcome).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertFalse(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void googleButtonsStartGoogleSignInAndAFailureShowsItsMessage() throws Exception {
        // A tap on the SignInButton lands on the button it wraps.
        View signInButton = ((ViewGroup) welcome.findViewById(R.id.google_sign_in_button)).getChildAt(0);
        // Each button's intent is taken from the queue before the next tap, so each assertion sees
        // its own button's intent.
        for (View button : new View[] {welcome.findViewById(R.id.google_login_button), signInButton}) {
            button.performClick();
            Intent signIn = started(welcome);
            assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        }

        // The SDK's sign-in screen runs; with no Google Play services here it answers at once.
        shadowOf(app()).checkActivities(true);
        Intent signIn = signIn();
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn).setup().get();
        assertTrue(hub.isFinishing());
        // Passes the hub's result code and data back to the welcome screen, as Android would once
        // the hub finishes.
        shadowOf(welcome).receiveResult(signIn, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        AlertDialog alert = SignInFlow.alertShown();
        assertEquals(app().getString(R.string.alert_login_fail), shadowOf(alert).getTitle().toString());
        assertEquals(app().getString(R.string.google_login_fail), shadowOf(alert).getMessage().toString());
        assertFalse(welcome.isFinishing());
    }

    /**
     * A fresh tap whose intent is taken from the queue, so nothing from the earlier taps is left
     * behind.
     */
    private Intent signIn() {
        click(welcome, R.id.google_login_button);
        return shadowOf(welcome).getNextStartedActivity();
    }
}
