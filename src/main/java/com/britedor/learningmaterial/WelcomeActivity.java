/*
 * Runs the sign-in screen: users already logged in are sent to LaunchViewActivity, and others
 * choose Facebook, Google, member signup or member login. Facebook login goes through LoginManager
 * and a Graph "me" request whose JSON is parsed into a UserModel; Google sign-in starts an intent
 * whose result comes back in onActivityResult and becomes a UserModel in handleGoogleSignInResult.
 * Both paths save the user with setUser, open AfterLoginActivity and finish this screen. Every
 * button first checks the network and only shows a toast when offline.
 */
package com.britedor.learningmaterial;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.view.Window;
import android.widget.ViewSwitcher;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.britedor.learningmaterial.model.UserModel;

import java.util.Arrays;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * 功能說明：
 * 1. Facebook or Google 帳號登入
 * 2. 兩個頁面切換出現的動畫
 */
public class WelcomeActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * 主要使用到 2 個登入帳號功能，Facebook 登入帳號與 Google 登入帳號
     */
    private static final int RC_SIGN_IN = 9001;
    GoogleApiClient mGoogleApiClient;
    CallbackManager callbackManager;

    SignInButton mGoogleSignInButton;
    ViewSwitcher viewSwitcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only schedules closing, so the setup below still runs for this instance after
        // LaunchViewActivity is started.
        if (((GoGoGoApplication) getApplicationContext()).isLogin()) {
            Intent intent = new Intent(this, LaunchViewActivity.class);
            startActivity(intent);
            finish();
        }

        // The CallbackManager must exist before fbInit registers the Facebook callback with it and
        // before onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        fbInit();

        // requestWindowFeature has to come before setContentView or Android throws; the fullscreen
        // flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);

        viewSwitcher = findViewById(R.id.viewSwitcher);                                  // 兩張圖片交換顯示的動畫設置

        // Configure sign-in to request the user's ID, email address, and basic profile. ID and basic profile are available by default.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends unresolved connection errors to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

        // 設定 Facebook 與 Google 登入按鈕的點擊事件
        findViewById(R.id.fb_login_button).setOnClickListener(onClickEvent);
        // All four buttons and the Google SignInButton share onClickEvent, which picks the action
        // by view ID.
        findViewById(R.id.google_login_button).setOnClickListener(onClickEvent);
        findViewById(R.id.member_signup_button).setOnClickListener(onClickEvent);
        findViewById(R.id.member_login_button).setOnClickListener(onClickEvent);

        // Google 登入按鈕
        mGoogleSignInButton = findViewById(R.id.google_sign_in_button);
        mGoogleSignInButton.setOnClickListener(onClickEvent);                                           // 設定 Google 登入按鈕的點擊事件
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RC_SIGN_IN marks the result of googleSignIn's intent; every other request code is handed
        // to the Facebook CallbackManager, which passes it to the callback registered in fbInit.
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);      // 得到登入後用戶的資料
            handleGoogleSignInResult(result);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        // Each resume starts a new one-shot 3-second timer whose one-second ticks do nothing; when
        // it ends the ViewSwitcher moves to its next child, so every return to this screen
        // switches the image once more.
        super.onResume();

        // 三秒後切換顯示下一張圖片
        new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                viewSwitcher.showNext();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Google 登入失敗，出現此方法
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * 透過 Facebook 進行登入的動作設定與存取用戶資料
     */
    private void fbInit() {

        // Login results reach this callback only after onActivityResult forwards them through
        // callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Timber.d("FBLoginManager.onSuccess");

                showProgressDialog();

                // The "me" request uses the new access token to fetch the user's own profile;
                // onCompleted runs once executeAsync gets a response.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Timber.d(String.format("onCompleted:%s", object.toString()));

                        // The raw response text is parsed instead of the JSONObject, so
                        // UserModel's Gson field names must match the Graph fields requested
                        // below.
                        String json = response.getRawResponse();
                        UserModel userModel = new Gson().fromJson(json, UserModel.class);               // 將 response 的用戶資料以 userModel 物件的形式儲存
                        // The profile picture link is taken from the current Profile at 300 by 300
                        // pixels and stored with the parsed user.
                        userModel.setProfileURL(Profile.getCurrentProfile().getProfilePictureUri(300, 300).toString());

                        setUser(userModel);                                                             // 儲存用戶資料
                        Intent intent = new Intent(WelcomeActivity.this, AfterLoginActivity.class);     // 跳轉至登入後的頁面
                        startActivity(intent);
                        finish();
                    }
                });

                Bundle parameters = new Bundle();
                // Only these fields are requested; email comes back only if the user granted the
                // email permission asked for at login.
                parameters.putString("fields", "id,name,email,birthday,education");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                // Errors are only logged, and the user stays on this screen.
                Singleton.Logcat.e("Facebook login error : " + error.getMessage());
            }
        });
    }

    private void googleSignIn() {

        // The returned intent opens Google's account chooser; its result comes back to
        // onActivityResult under RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void handleGoogleSignInResult(GoogleSignInResult result) {
        Timber.d(String.format("handleGoogleSignInResult:%s", result.toString()));

        // A failed or cancelled sign-in shows an alert dialog and keeps the user here.
        if (result.isSuccess()) {

            GoogleSignInAccount account = result.getSignInAccount();
            UserModel userModel = new UserModel();
            userModel.setEmail(account.getEmail());
            userModel.setName(account.getDisplayName());
            userModel.setGoogleId(account.getId());

            try {
                // getPhotoUrl returns null when the account has no photo, so toString throws and
                // the catch stores an empty string instead.
                userModel.setProfileURL(account.getPhotoUrl().toString());
            } catch (Exception e) {
                userModel.setProfileURL("");
            }

            // The user is saved first so AfterLoginActivity can read it when it starts.
            setUser(userModel);
            Singleton.Logcat.d("setUserRawData end");

            Intent intent = new Intent(this, AfterLoginActivity.class);     // 跳轉至登入後的頁面
            startActivity(intent);
            finish();
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.alert_login_fail).setMessage(R.string.google_login_fail).setPositiveButton(R.string.btn_text_ok_zh, null).show();
        }
    }

    View.OnClickListener onClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The network check guards every button, including member signup and member login, so
            // nothing starts while offline.
            if (!Singleton.getInstance(getApplicationContext()).isNetworkAvailable()) {
                showToast(getString(R.string.alert_network_not_available));
            } else {
                switch (v.getId()) {
                    case R.id.fb_login_button:
                        // Logging out first clears any previous Facebook session so the flow
                        // starts fresh and asks for the email read permission.
                        LoginManager.getInstance().logOut();
                        LoginManager.getInstance().logInWithReadPermissions(WelcomeActivity.this, Arrays.asList("email"));
                        break;
                    case R.id.google_login_button:
                    case R.id.google_sign_in_button:
                        googleSignIn();
                        break;
                    case R.id.member_signup_button:
                        startActivity(new Intent(WelcomeActivity.this, MemberSignupActivity.class));
                        // finish removes this screen from the back stack, so Back from the member
                        // screens does not return here.
                        finish();
                        break;
                    case R.id.member_login_button:
                        startActivity(new Intent(WelcomeActivity.this, MemberLoginActivity.class));
                        finish();
                        break;
                }
            }
        }
    };
}
