/*
 * Signs an existing member in: the email and password typed on the screen are checked locally,
 * then sent to ApiManager.postMemberLogin. The returned access token is saved, and a second
 * request, postMemberInfo, fetches the member's profile with that token. The profile fills the
 * stored UserModel, and the member's numeric type decides whether MainActivity or
 * AfterLoginActivity comes next. The two requests are chained, so the second starts only inside
 * the first one's success callback. One progress dialog spans both requests.
 */
package com.britedor.learningmaterial;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.britedor.learningmaterial.ext.IntentKt;
import com.britedor.learningmaterial.model.MemberResponseModel;
import com.britedor.learningmaterial.model.UserModel;

public class MemberLoginActivity extends BaseActivity {

    /**
     * Email and password inputs, looked up once in onCreate; the login handler reads their current
     * text each time it runs.
     */
    EditText vEmail, vPasswd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_login);

        vEmail = findViewById(R.id.login_email);
        vPasswd = findViewById(R.id.login_passwd);
        // Pressing Done on the password keyboard hides the keyboard and clicks the login button,
        // so both paths share one validation and request flow; returning false reports the action
        // as not consumed.
        vPasswd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    hideKeyboard();
                    findViewById(R.id.btn_member_login).performClick();
                }
                return false;
            }
        });
        findViewById(R.id.btn_member_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1. Check if the email is valid.
                String email = vEmail.getText().toString();
                // Email is matched against the platform's EMAIL_ADDRESS pattern; on a mismatch
                // only a toast is shown and no request is sent.
                if(!isEmailValid(email)){
                    MemberLoginActivity.this.showToast(MemberLoginActivity.this.getString(R.string.britedor_register_bad_email));
                    return;
                }

                // 2. Check if the password is valid.
                String passwd = vPasswd.getText().toString();
                if(!isPasswdValid(passwd)){
                    MemberLoginActivity.this.showToast(MemberLoginActivity.this.getString(R.string.britedor_register_pw_bad_rule));
                    return;
                }

                // 3. Post login.
                MemberLoginActivity.this.showProgressDialog();
                // The progress dialog shown just before stays up across both requests; it is
                // hidden either in this callback's failure branch or in the member-info callback,
                // never between the two calls.
                ApiManager.postMemberLogin(MemberLoginActivity.this, email, passwd, new ApiManager.PostMemberLoginCallback() {
                    @Override
                    public void onResult(boolean success, String errorMessage, String accessToken) {
                        // On success the token is stored under the "member_token" preference
                        // first, then passed to the member-info request, which needs it to fetch
                        // the profile.
                        if(success){
                            // 1. Store the login token.
                            MemberLoginActivity.this.putStringSharedPreference("member_token", accessToken);

                            // 2. Login success.
                            ApiManager.postMemberInfo(MemberLoginActivity.this, accessToken, new ApiManager.PostMemberInfoCallback() {
                                @Override
                                public void onResult(boolean success, String errorMessage, MemberResponseModel responseModel) {
                                    MemberLoginActivity.this.hideProgressDialog();
                                    if(success){
                                        // A stored user is reused when one exists, so fields not
                                        // set here keep their earlier values; otherwise a fresh
                                        // model is filled.
                                        UserModel userModel = MemberLoginActivity.this.getCurrentUser();
                                        if(userModel == null){
                                            userModel = new UserModel();
                                        }

                                        userModel.setEmail(responseModel.getEmail());
                                        userModel.setName(responseModel.getName());

                                        // The server's type string is parsed to an int and mapped:
                                        // 1 NORMAL, 2 HST, 3 VHST, 4 HS, 5 VHS, and any other
                                        // number falls back to NORMAL. For example "3" becomes
                                        // VHST and "7" becomes NORMAL.
                                        int memberType = Integer.parseInt(responseModel.getType());
                                        switch(memberType){
                                            case 1:
                                                userModel.setMemberType(Constants.MemberType.NORMAL);
                                                break;
                                            case 2:
                                                userModel.setMemberType(Constants.MemberType.HST);
                                                break;
                                            case 3:
                                                userModel.setMemberType(Constants.MemberType.VHST);
                                                break;
                                            case 4:
                                                userModel.setMemberType(Constants.MemberType.HS);
                                                break;
                                            case 5:
                                                userModel.setMemberType(Constants.MemberType.VHS);
                                                break;
                                            default:
                                                userModel.setMemberType(Constants.MemberType.NORMAL);
                                                break;
                                        }

                                        // The updated user is saved through setUser before the
                                        // next screen starts.
                                        MemberLoginActivity.this.setUser(userModel);

                                        // Routing uses the raw number, not the mapped enum: types
                                        // 2 and 3 go to MainActivity flagged for dictionary
                                        // downloading, and every other value, unknown ones
                                        // included, goes to AfterLoginActivity with the login
                                        // flag. finish drops this screen from the back stack in
                                        // both cases.
                                        if(memberType == 2 || memberType == 3){
                                            Intent i = new Intent(MemberLoginActivity.this, MainActivity.class);
                                            IntentKt.putCustomFlags(i, Constants.FLAG_DICTIONARY_DOWNLOADING);
                                            startActivity(i);
                                            finish();
                                        }
                                        else{
                                            Intent i = new Intent(MemberLoginActivity.this, AfterLoginActivity.class);
                                            IntentKt.putCustomFlags(i, Constants.FLAG_LOGIN);
                                            startActivity(i);
                                            finish();
                                        }
                                    }
                                    else{
                                        MemberLoginActivity.this.hideProgressDialog();
                                        // A member-info failure shows the server's message in an
                                        // alert titled as a login failure; the user stays on this
                                        // screen and can retry.
                                        new AlertDialog.Builder(MemberLoginActivity.this)
                                                .setTitle(R.string.alert_login_fail)
                                                .setMessage(errorMessage)
                                                .setPositiveButton(R.string.btn_text_ok_zh, null)
                                                .show();
                                    }
                                }
                            });
                        }
                        else{
                            MemberLoginActivity.this.hideProgressDialog();
                            // A failed login shows the server's message in the same alert; no
                            // token is stored.
                            new AlertDialog.Builder(MemberLoginActivity.this)
                                    .setTitle(R.string.alert_login_fail)
                                    .setMessage(errorMessage)
                                    .setPositiveButton(R.string.btn_text_ok_zh, null)
                                    .show();
                        }
                    }
                });
            }
        });

        // The on-screen back button goes through the same onBackPressed as the system back key.
        findViewById(R.id.btn_login_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemberLoginActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    /**
     * Uses the platform's email pattern; an empty string does not match, so empty input is
     * rejected.
     */
    private boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Accepts a password only if it is 5 to 11 characters long and every character is an ASCII
     * letter or digit. For example "abc12" passes, "abcd" fails on length 4, "abcdefghijkl" fails
     * on length 12, and "abc_12" fails because '_' is counted.
     */
    private boolean isPasswdValid(CharSequence passwd) {
        boolean bad_rule = false;

        if( passwd.length() <= 4 || passwd.length() >= 12 ){
            bad_rule = true;
        }

        // The character scan runs only when the length passed. count tallies characters outside
        // a-z, A-Z and 0-9, and any nonzero count rejects the password; accented or non-Latin
        // letters are counted too.
        if( !bad_rule ){
            int count = 0;

            for(int idx = 0; idx < passwd.length(); idx++){
                if ( ((passwd.charAt(idx) >= 'a' && passwd.charAt(idx) <= 'z') ||  //a
                        (passwd.charAt(idx) >= 'A' && passwd.charAt(idx) <= 'Z') ||  //A
                        (passwd.charAt(idx) >= '0' && passwd.charAt(idx) <= '9')     //0
                ) == false ){

                    count++;
                }
            }

            if(count > 0){
                bad_rule = true;
            }
        }

        return !bad_rule;
    }
}
