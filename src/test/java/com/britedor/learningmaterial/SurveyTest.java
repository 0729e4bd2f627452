/*
 * Drives the survey shown after sign-up through SignInFlow's helpers. One test creates a member on
 * the real sign-up screen, fills in and submits the survey, and checks what reaches the server,
 * which screen starts next and what gets saved. A restart then requires the saved member to come
 * back and the welcome screen to lead through the launch screen to the bookshelf. The other tests
 * feed incomplete forms to see each validation toast in turn, and press Cancel. Every test first
 * waits on ServerReady, so the HTTP calls have a server to answer them.
 */
package com.britedor.learningmaterial;

import static com.britedor.learningmaterial.SignInFlow.app;
import static com.britedor.learningmaterial.SignInFlow.click;
import static com.britedor.learningmaterial.SignInFlow.follow;
import static com.britedor.learningmaterial.SignInFlow.newEmail;
import static com.britedor.learningmaterial.SignInFlow.started;
import static com.britedor.learningmaterial.SignInFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;

import com.britedor.learningmaterial.ext.IntentKt;
import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The survey after sign-in: its checks, its way to the bookshelf, Cancel, and a restart after it.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, because the sign-up and survey submit send real requests.
        ServerReady.await();
    }

    /**
     * Signs up with the given email through the real sign-up screen. The survey returned is the
     * AfterLoginActivity that follow takes from the sign-up submit.
     */
    private static AfterLoginActivity signedUp(String email) throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        click(welcome, R.id.member_signup_button);
        MemberSignupActivity signup = follow(welcome, MemberSignupActivity.class);
        type(signup, R.id.signup_email, email);
        type(signup, R.id.signup_passwd, "abc123");
        type(signup, R.id.signup_name, "Eve");
        click(signup, R.id.btn_member_signup);
        return follow(signup, AfterLoginActivity.class);
    }

    /**
     * Presses OK and requires the latest toast to be the given string resource, so each call
     * checks one validation message.
     */
    private static void ok(AfterLoginActivity survey, int message) {
        click(survey, R.id.btn_fb_login_ok);
        assertEquals(app().getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishedSurveyReachesTheBookshelfAndARestartGoesStraightThere() throws Exception {
        String email = newEmail("eve");
        AfterLoginActivity survey = signedUp(email);
        type(survey, R.id.etxtSchoolName, "Kaohsiung Girls");
        click(survey, R.id.rbtnHS);
        click(survey, R.id.rbtn3grade);
        // the form that postUserAuthorization sends, as the server reads it
        Map<String, String> form = new ConcurrentHashMap<>();
        // The app's shared AsyncHttpClient is read from ApiManager's private static field. Its
        // DefaultHttpClient gets an interceptor, so the test sees the exact form body that is sent
        // without changing app code.
        DefaultHttpClient client = (DefaultHttpClient) ((AsyncHttpClient) ReflectionHelpers.getStaticField(ApiManager.class, "asyncHttpClient")).getHttpClient();
        HttpRequestInterceptor sent = (request, context) -> {
            // Only the user-auth request matches, by its request URI being the tail of the
            // configured URL. Its url-encoded body is split on '&', and each field is split at its
            // first '=' (limit 2 keeps any later '=' inside the value), then decoded. The map is
            // concurrent because interceptors run on the HTTP client's worker thread, not on the
            // test thread.
            if (Constants.URL_USER_AUTH.endsWith(request.getRequestLine().getUri())) {
                for (String field : EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity()).split("&")) {
                    String[] pair = field.split("=", 2);
                    form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
                }
            }
        };
        client.addRequestInterceptor(sent);
        click(survey, R.id.btn_fb_login_ok);

        Intent shelf = started(survey);
        // The interceptor is removed by its lambda class once the next screen has started, so
        // later requests in this JVM are not parsed into this map.
        client.removeRequestInterceptorByClass(sent.getClass());
        assertEquals("Kaohsiung Girls", form.get("School"));
        assertEquals("三年級", form.get("Grade"));
        assertEquals(MainActivity.class.getName(), shelf.getComponent().getClassName());
        assertEquals(3, IntentKt.getCustomFlags(shelf));
        // The survey submit must leave a token, a user key, a stored UUID and the
        // registration-finished flag behind; the restart below depends on them.
        Singleton saved = Singleton.getInstance(app());
        assertFalse(saved.getAccessToken().isEmpty());
        assertFalse(saved.getUserKey().isEmpty());
        assertFalse(survey.getStringSharedPreference("User_UUID").isEmpty());
        assertTrue(saved.getIsRegisterFinish());

        // After the restart the current user must be rebuilt from what the survey saved: the
        // email, member type, school and grade.
        SignInFlow.restart();
        assertEquals(email, app().getCurrentUser().getEmail());
        assertEquals(Constants.MemberType.HS, app().getCurrentUser().getMemberType());
        assertEquals("Kaohsiung Girls", app().getCurrentUser().getHighSchoolName());
        assertEquals("三年級", app().getCurrentUser().getApiMemberGrade());
        // A fresh welcome screen must hand off to the launch screen and finish itself, and the
        // launch screen must go on to MainActivity.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        LaunchViewActivity launch = follow(welcome, LaunchViewActivity.class);
        assertTrue(welcome.isFinishing());
        assertEquals(MainActivity.class.getName(), started(launch).getComponent().getClassName());
    }

    @Test
    public void checksShowTheirMessages() throws Exception {
        // The user has an empty email, which is what makes the third check fire once the school
        // and grade are given.
        app().setUser(SignInFlow.user("Fay", ""));
        AfterLoginActivity survey = Robolectric.buildActivity(AfterLoginActivity.class).setup().get();
        // Others is checked by default, so the first OK fails on the empty school name.
        assertTrue(((RadioButton) survey.findViewById(R.id.rbtnOthers)).isChecked());

        ok(survey, R.string.survey_alert_school_empty);
        type(survey, R.id.etxtSchoolName, "Taipei High");
        click(survey, R.id.rbtnVHS);
        ok(survey, R.string.survey_alert_member_grade_empty);
        click(survey, R.id.rbtn1grade);
        ok(survey, R.string.survey_alert_member_email_empty);
        type(survey, R.id.etxtEmail, "fay@mail");
        ok(survey, R.string.survey_alert_member_not_valid);
        // No progress dialog is showing after the last failed check, yet the chosen member type
        // and grade are already on the current user.
        assertFalse(survey.isShowingProgressDialog());
        assertEquals(Constants.MemberType.VHS, app().getCurrentUser().getMemberType());
        assertEquals(Constants.MEMBER_GRADE.FIRST, app().getCurrentUser().getMemberGrade());
    }

    @Test
    public void cancelReturnsToTheWelcomeScreen() throws Exception {
        app().setUser(SignInFlow.user("Gus", newEmail("gus")));
        AfterLoginActivity survey = Robolectric.buildActivity(AfterLoginActivity.class).setup().get();
        // Cancel must start the welcome screen and finish the survey. The welcome screen stays up
        // and starts nothing further.
        click(survey, R.id.btn_fb_login_cancel);
        WelcomeActivity welcome = follow(survey, WelcomeActivity.class);
        assertTrue(survey.isFinishing());
        assertFalse(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }
}
