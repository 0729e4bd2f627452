/*
 * Walks the welcome screen's e-mail sign-up and login against the live server. signUp and logIn
 * start from a fresh WelcomeActivity, follow its button to the form, type the fields and press
 * submit, returning the form so tests can follow or inspect what it does next. Each test makes a
 * unique e-mail with newEmail and clears app().setUser before logging in again, so the login runs
 * without a user left in memory. The last test checks the client-side input rules, which show a
 * toast without contacting the server.
 */
package com.britedor.learningmaterial;

import static com.britedor.learningmaterial.SignInFlow.app;
import static com.britedor.learningmaterial.SignInFlow.click;
import static com.britedor.learningmaterial.SignInFlow.follow;
import static com.britedor.learningmaterial.SignInFlow.newEmail;
import static com.britedor.learningmaterial.SignInFlow.started;
import static com.britedor.learningmaterial.SignInFlow.type;
import static com.britedor.learningmaterial.SignInFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.britedor.learningmaterial.ext.IntentKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Member sign-up and login from the welcome screen, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        // Every test talks to the server, so each one first waits until it accepts connections.
        ServerReady.await();
    }

    private static WelcomeActivity welcome() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    /**
     * The returned activity is used with started or follow, or is left alone while an alert is
     * awaited.
     */
    private static Activity signUp(String email, String passwd, String name) throws Exception {
        WelcomeActivity welcome = welcome();
        click(welcome, R.id.member_signup_button);
        MemberSignupActivity signup = follow(welcome, MemberSignupActivity.class);
        type(signup, R.id.signup_email, email);
        type(signup, R.id.signup_passwd, passwd);
        type(signup, R.id.signup_name, name);
        click(signup, R.id.btn_member_signup);
        return signup;
    }

    private static MemberLoginActivity logIn(String email, String passwd) throws Exception {
        WelcomeActivity welcome = welcome();
        click(welcome, R.id.member_login_button);
        MemberLoginActivity login = follow(welcome, MemberLoginActivity.class);
        type(login, R.id.login_email, email);
        type(login, R.id.login_passwd, passwd);
        click(login, R.id.btn_member_login);
        return login;
    }


    @Test
    public void signUpThenLogInAsType1GoesThroughTheSurvey() throws Exception {
        String email = newEmail("amy");
        AfterLoginActivity survey = follow(signUp(email, "abc123", "Amy"), AfterLoginActivity.class);
        assertEquals(1, IntentKt.getCustomFlags(survey.getIntent()));
        assertEquals(email, ((EditText) survey.findViewById(R.id.etxtEmail)).getText().toString());
        assertFalse(survey.getStringSharedPreference("member_token").isEmpty());

        // Clears the user in memory so the login, not the earlier sign-up, sets it.
        app().setUser(null);
        survey = follow(logIn(email, "abc123"), AfterLoginActivity.class);
        assertEquals(1, IntentKt.getCustomFlags(survey.getIntent()));
        assertEquals(Constants.MemberType.NORMAL, survey.getCurrentUser().getMemberType());
    }

    @Test
    public void logInAsType2GoesToTheBookshelf() throws Exception {
        String email = newEmail("ben");
        Activity signup = signUp(email, "abc123", "Ben");
        // Waits for the screen after sign-up, so that the member_token has been saved before it is
        // read below.
        started(signup);
        String token = Singleton.getInstance(app()).sharedPreferences.getString("member_token", "");
        boolean[] updated = new boolean[1];
        // Awaited with join like the other direct API calls; success must be true before logging
        // in.
        Thread update = new Thread(() -> ApiManager.postUpdateMemberInfo(app(), token, email, "Ben", "2",
                (success, message) -> updated[0] = success));
        update.start();
        update.join(15_000);
        assertTrue(updated[0]);

        app().setUser(null);
        Intent next = started(logIn(email, "abc123"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, IntentKt.getCustomFlags(next));
        assertEquals(Constants.MemberType.HST, app().getCurrentUser().getMemberType());
        assertEquals("Ben", app().getCurrentUser().getName());
    }

    @Test
    public void duplicateEmailShowsTheServersMessage() throws Exception {
        String email = newEmail("cat");
        started(signUp(email, "abc123", "Cat"));
        app().setUser(null);
        // No started call follows, since the failing sign-up must show an alert instead of
        // starting a screen.
        signUp(email, "xyz789", "Cat");
        AlertDialog alert = SignInFlow.alertShown();
        assertEquals(app().getString(R.string.britedor_register_failed), shadowOf(alert).getTitle().toString());
        assertEquals("註冊失敗，該筆會員資料已註冊", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        String email = newEmail("dan");
        started(signUp(email, "abc123", "Dan"));
        app().setUser(null);
        MemberLoginActivity login = logIn(email, "abc124");
        AlertDialog alert = SignInFlow.alertShown();
        assertEquals(app().getString(R.string.alert_login_fail), shadowOf(alert).getTitle().toString());
        assertEquals("登入失敗，帳號密碼錯誤", shadowOf(alert).getMessage().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordEmailAndNameRules() throws Exception {
        WelcomeActivity welcome = welcome();
        click(welcome, R.id.member_signup_button);
        MemberSignupActivity signup = follow(welcome, MemberSignupActivity.class);
        // The rows test an address with no dot after @, passwords of 4 and 12 characters or with a
        // hyphen, and an empty name or one with a space. The last two rows use 5- and 11-character
        // passwords and get the name message instead.
        String[][] cases = {
                // e-mail, password, name, message
                {"amy@mail", "abc123", "Amy", app().getString(R.string.britedor_register_bad_email)},
                {"amy@mail.test", "abcd", "Amy", app().getString(R.string.britedor_register_pw_bad_rule)},
                {"amy@mail.test", "abcdefghijkl", "Amy", app().getString(R.string.britedor_register_pw_bad_rule)},
                {"amy@mail.test", "abc-12", "Amy", app().getString(R.string.britedor_register_pw_bad_rule)},
                {"amy@mail.test", "abcde", "", app().getString(R.string.britedor_register_bad_name)},
                {"amy@mail.test", "abcdefghijk", "A my", app().getString(R.string.britedor_register_bad_name)},
        };
        for (String[] c : cases) {
            type(signup, R.id.signup_email, c[0]);
            type(signup, R.id.signup_passwd, c[1]);
            type(signup, R.id.signup_name, c[2]);
            click(signup, R.id.btn_member_signup);
            // The password is the assertion message, so a failure names its row.
            assertEquals(c[1], c[3], ShadowToast.getTextOfLatestToast());
        }
        // No rejected input may start a request, so the progress dialog never appears.
        assertFalse(signup.isShowingProgressDialog());

        // The 12-character password is refused by the login form as well.
        MemberLoginActivity login = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        type(login, R.id.login_email, "amy@mail.test");
        type(login, R.id.login_passwd, "abcdefghijkl");
        click(login, R.id.btn_member_login);
        assertEquals(app().getString(R.string.britedor_register_pw_bad_rule), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isShowingProgressDialog());
        // The back button starts a screen and finishes the login form.
        click(login, R.id.btn_login_back);
        assertNotNull(started(login));
        assertTrue(login.isFinishing());
    }
}
