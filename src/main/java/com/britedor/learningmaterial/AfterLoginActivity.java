/*
 * Shows a post-login survey that fills the current user's email and school from the stored user,
 * lets the user pick a member type and grade, and saves those picks straight onto the shared user
 * object. The radio listener is what writes type and grade, so selection state lives on the user
 * and not in the views. Confirming checks the inputs in a fixed order, then after a short delay
 * sends the user to the authorization API. On success it stores the returned tokens and moves to
 * the main screen. Cancel clears the user and returns to the welcome screen.
 */
package com.britedor.learningmaterial;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.britedor.learningmaterial.ext.IntentKt;
import com.britedor.learningmaterial.model.UserModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import timber.log.Timber;

public class AfterLoginActivity extends BaseActivity {
    EditText etxtEmail, etxtSchoolName;
    RadioGroup mMemberTypeGroup, mMemberGradeGroup;
    /**
     * Defaults to 0 and stays 0 if reading the custom intent flags throws.
     */
    private int mLoginType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_login);
        // A failure to read the flags is logged and not fatal, so the screen still builds.
        try {
            mLoginType = IntentKt.getCustomFlags(getIntent());
        } catch (Exception e){
            e.printStackTrace();
            Timber.e(e);
        }
        ImageView imageView = findViewById(R.id.img_profile);
        UserModel user = getCurrentUser();
        String url = user.getProfilePicURL();
        ImageLoader.getInstance().displayImage(url, imageView);
        initNavigationBar();

        TextView textView = findViewById(R.id.after_login_description);
        textView.setText("Hi " + user.getName() + getString(R.string.description_survey_text));

        etxtEmail = findViewById(R.id.etxtEmail);
        etxtEmail.setText(getCurrentUser().getEmail());
        etxtSchoolName = findViewById(R.id.etxtSchoolName);
        etxtSchoolName.setText(getCurrentUser().getHighSchoolName());

        findViewById(R.id.btn_fb_login_cancel).setOnClickListener(eventButtonClick);
        findViewById(R.id.btn_fb_login_ok).setOnClickListener(eventButtonClick);

        mMemberTypeGroup = findViewById(R.id.member_type_group);
        mMemberGradeGroup = findViewById(R.id.member_grade_group);
        // Listeners are attached before the performClick calls below so that the initial selection
        // runs through the same listener and sets up the grade buttons.
        mMemberTypeGroup.setOnCheckedChangeListener(eventRadioButtonItemCheckListener);
        mMemberGradeGroup.setOnCheckedChangeListener(eventRadioButtonItemCheckListener);

        // Any member type other than HS or VHS, including null, preselects Others, which also
        // clears the grade to NONE.
        if(user.getMemberType() == Constants.MemberType.HS){
            findViewById(R.id.rbtnHS).performClick();
        }
        else if(user.getMemberType() == Constants.MemberType.VHS){
            findViewById(R.id.rbtnVHS).performClick();
        }
        else{
            findViewById(R.id.rbtnOthers).performClick();
        }
    }

    // Init navigation bar
    private void initNavigationBar() {
        View navigationBar = findViewById(R.id.bg_navigation_bar);
        navigationBar.setBackgroundColor(ContextCompat.getColor(this, R.color.after_login_navigation_bar_bgcolor));
        TextView title = findViewById(R.id.navigation_title);
        title.setText(R.string.navigation_bar_title_after_login);
    }


    private static int mCallbackCount = 0;

    /**
     * Handles both survey buttons, and any other view id does nothing.
     */
    View.OnClickListener eventButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        // Checks run in this order and stop at the first failure with a toast: network, school
        // name, member type, grade, empty email, then email format.
        if (view.getId() == R.id.btn_fb_login_ok) {
                if (!Singleton.getInstance(AfterLoginActivity.this).isNetworkAvailable()) {
                    showNetworkNotAvailableAlert();
                    return;
                }

                mCallbackCount = 0;
                String school_name = etxtSchoolName.getText().toString();
                String email = etxtEmail.getText().toString();

                // A name of only spaces, such as "   ", trims to length 0 and is rejected.
                if (school_name.trim().length() == 0) {
                    showToast(getString(R.string.survey_alert_school_empty));
                    return;
                }
                // The school name is saved on the user before the remaining checks, so it stays
                // set even if a later check fails.
                getCurrentUser().setHighSchoolName(school_name);

                if (getCurrentUser().getMemberType() == null) {
                    showToast(getString(R.string.survey_alert_member_type_empty));
                    return;
                }
                // A grade is required only for non-NORMAL types. For example, HS with grade NONE
                // stops here.
                if (getCurrentUser().getMemberType() != Constants.MemberType.NORMAL && getCurrentUser().getMemberGrade() == Constants.MEMBER_GRADE.NONE) {
                    showToast(getString(R.string.survey_alert_member_grade_empty));
                    return;
                }
                if (email.trim().length() == 0) {
                    showToast(getString(R.string.survey_alert_member_email_empty));
                    return;
                }
                if (!Singleton.getInstance(AfterLoginActivity.this).isEmailValid(email)) {
                    showToast(getString(R.string.survey_alert_member_not_valid));
                    return;
                }

                getCurrentUser().setEmail(email);
                showProgressDialog();
                // The edited user is handed to the Singleton before the request, so it holds the
                // email and school just set.
                Singleton.getInstance(AfterLoginActivity.this).setUserRawData(getCurrentUser());

                // The API call is posted 500 ms later on this thread's Handler, after the progress
                // dialog has been shown.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ApiManager.postUserAuthorization(getApplicationContext(), getCurrentUser(), new ApiManager.PostUserAuthorizationCallback() {
                            @Override
                            public void onResult(boolean result, String reason, String accessToken, String userKey, String userId) {
                                // On success the three returned values are stored under fixed
                                // preference keys. Registration is marked finished, and
                                // MainActivity opens with the dictionary-downloading flag. This
                                // screen finishes so that Back does not return to it.
                                if (result) {
                                    putStringSharedPreference("AccessToken", accessToken);
                                    putStringSharedPreference("UserKey", userKey); // save to shared preference
                                    putStringSharedPreference("User_UUID", userId);  // save to shared preference
                                    hideProgressDialog();
                                    Singleton.getInstance(getApplicationContext()).setIsRegisterFinish(true);
                                    Intent intent = new Intent(AfterLoginActivity.this, MainActivity.class);
                                    IntentKt.putCustomFlags(intent, Constants.FLAG_DICTIONARY_DOWNLOADING);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // On failure the dialog shows the server's reason and can only
                                    // be closed with its OK button, leaving the form open for
                                    // another try.
                                    hideProgressDialog();
                                    new AlertDialog.Builder(AfterLoginActivity.this)
                                            .setTitle(R.string.alert_login_fail)
                                            .setMessage(reason)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.btn_text_ok_zh, null)
                                            .show();
                                }
                            }
                        });
                    }
                }, 500);
            } else if (view.getId() == R.id.btn_fb_login_cancel) {
                // Clearing the user before leaving means the welcome screen starts without a
                // logged-in user.
                setUser(null);
                startActivity(new Intent(AfterLoginActivity.this, WelcomeActivity.class));
                finish();
            }
        }
    };

    /**
     * Serves both radio groups: the type group stores the checked button id as the member type,
     * and each grade button maps to its grade constant.
     */
    RadioGroup.OnCheckedChangeListener eventRadioButtonItemCheckListener =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    if (radioGroup.getId() == R.id.member_type_group) {
                        getCurrentUser().setMemberType(i);
                    }
                    // The switch runs for both groups, so a type change can also enable or disable
                    // the grade buttons. An id that matches no case, such as a cleared group,
                    // changes nothing.
                    switch (i) {
                        case R.id.rbtn1grade:
                            getCurrentUser().setMemberGrade(Constants.MEMBER_GRADE.FIRST);
                            break;
                        case R.id.rbtn2grade:
                            getCurrentUser().setMemberGrade(Constants.MEMBER_GRADE.SECOND);
                            break;
                        case R.id.rbtn3grade:
                            getCurrentUser().setMemberGrade(Constants.MEMBER_GRADE.THIRD);
                            break;
                        // HS and VHS make the grade buttons clickable again but keep any grade
                        // already chosen.
                        case R.id.rbtnHS:
                        case R.id.rbtnVHS:
                            for (int j = 0; j < mMemberGradeGroup.getChildCount(); j++)
                                ((RadioButton) mMemberGradeGroup.getChildAt(j)).setClickable(true);
                            break;
                        // Others unchecks and locks every grade button and resets the grade to
                        // NONE, which lets the confirm check skip the grade for this choice.
                        case R.id.rbtnOthers:
                            for (int j = 0; j < mMemberGradeGroup.getChildCount(); j++) {
                                ((RadioButton) mMemberGradeGroup.getChildAt(j)).setChecked(false);
                                ((RadioButton) mMemberGradeGroup.getChildAt(j)).setClickable(false);
                            }
                            getCurrentUser().setMemberGrade(Constants.MEMBER_GRADE.NONE);
                            break;
                    }
                }
            };

}
