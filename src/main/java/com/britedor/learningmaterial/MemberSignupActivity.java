/*
 * Creates a new member account from an email, a password and a name entered on the screen. Each
 * field is checked locally in order, and the first failure stops with a toast. One
 * ApiManager.postMemberRegister call sends all three. On success it returns an access token, which
 * is stored, and a NORMAL-type user is built from the form values before AfterLoginActivity opens.
 * Back, or the screen's back button, returns to the welcome screen.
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
import com.britedor.learningmaterial.model.UserModel;

public class MemberSignupActivity extends BaseActivity {

    /**
     * Input fields read afresh on every signup click.
     */
    EditText vEmail, vPasswd, vName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_signup);

        vEmail = findViewById(R.id.signup_email);
        vPasswd = findViewById(R.id.signup_passwd);
        vName = findViewById(R.id.signup_name);
        // The name field comes last, so Done on its keyboard hides the keyboard and clicks the
        // signup button; returning false leaves the action unconsumed.
        vName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    hideKeyboard();
                    findViewById(R.id.btn_member_signup).performClick();
                }
                return false;
            }
        });
        findViewById(R.id.btn_member_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1. Check if the email is valid.
                String email = vEmail.getText().toString();
                // Email must match the platform's EMAIL_ADDRESS pattern; empty input fails.
                if(!isEmailValid(email)){
                    MemberSignupActivity.this.showToast(MemberSignupActivity.this.getString(R.string.britedor_register_bad_email));
                    return;
                }

                // 2. Check if the password is valid.
                String passwd = vPasswd.getText().toString();
                // Same rule as login: 5 to 11 ASCII letters or digits only.
                if(!isPasswdValid(passwd)){
                    MemberSignupActivity.this.showToast(MemberSignupActivity.this.getString(R.string.britedor_register_pw_bad_rule));
                    return;
                }

                // 3. Check if the name is valid.
                String name = vName.getText().toString();
                // The name must be non-empty and contain no space; both failures show the same
                // toast. Only the plain space character is checked, so "Ann Lee" is rejected while
                // "AnnLee" passes.
                if(name.length() == 0){
                    MemberSignupActivity.this.showToast(MemberSignupActivity.this.getString(R.string.britedor_register_bad_name));
                    return;
                }
                else if(vName.getText().toString().contains(" ")){
                    MemberSignupActivity.this.showToast(MemberSignupActivity.this.getString(R.string.britedor_register_bad_name));
                    return;
                }

                // 4. Post register.
                MemberSignupActivity.this.showProgressDialog();
                // One register request both creates the account and returns an access token, so
                // the progress dialog is hidden as soon as this callback runs, on success or
                // failure.
                ApiManager.postMemberRegister(MemberSignupActivity.this, email, passwd, name, new ApiManager.PostMemberRegisterCallback() {
                    @Override
                    public void onResult(boolean success, String errorMessage, String accessToken) {
                        MemberSignupActivity.this.hideProgressDialog();
                        // The token goes under the same "member_token" key the login screen uses.
                        if(success){
                            // 1. Store the login token.
                            MemberSignupActivity.this.putStringSharedPreference("member_token", accessToken);

                            // 2. Register success.
                            UserModel userModel = MemberSignupActivity.this.getCurrentUser();
                            // A stored user is reused when present; otherwise a new model is
                            // created.
                            if(userModel == null){
                                userModel = new UserModel();
                            }
                            // Email and name come from the values just validated, not from a
                            // server response, and every new account starts as NORMAL.
                            userModel.setEmail(email);
                            userModel.setName(name);
                            userModel.setMemberType(Constants.MemberType.NORMAL);

                            MemberSignupActivity.this.setUser(userModel);

                            // The signup flag tells AfterLoginActivity how it was reached; finish
                            // removes this screen from the back stack.
                            Intent i = new Intent(MemberSignupActivity.this, AfterLoginActivity.class);
                            IntentKt.putCustomFlags(i, Constants.FLAG_SIGNUP);
                            startActivity(i);
                            finish();
                        }
                        else{
                            // The server's error text becomes the alert message; the form keeps
                            // its input so the user can correct it and resend.
                            new AlertDialog.Builder(MemberSignupActivity.this)
                                    .setTitle(R.string.britedor_register_failed)
                                    .setMessage(errorMessage)
                                    .setPositiveButton(R.string.btn_text_ok_zh,null)
                                    .show();
                        }
                    }
                });
            }
        });

        findViewById(R.id.btn_signup_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemberSignupActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    private boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Accepts 5 to 11 characters, all ASCII letters or digits. For example "pass1" passes, while
     * "pass" (4 characters) and "pa ss1" (space) fail.
     */
    private boolean isPasswdValid(CharSequence passwd) {
        boolean bad_rule = false;

        if( passwd.length() <= 4 || passwd.length() >= 12 ){
            bad_rule = true;
        }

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
