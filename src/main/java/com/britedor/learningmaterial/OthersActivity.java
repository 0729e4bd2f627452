/*
 * Builds the "others" screen: a bottom tab bar, a profile picture, and a list of extra actions
 * read from a string array. The list can open news, start serial-number book verification, or
 * replay the intro; a logout button asks for confirmation first. Tab and activity results route to
 * other screens, often finishing this one. Serial verification runs on a worker thread through
 * ApiManager.postDownloadBook and posts its UI updates to the main looper. The shared progress
 * dialog is shown before each request and hidden in its callbacks.
 */
package com.britedor.learningmaterial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.Profile;
import com.britedor.learningmaterial.Component.OthersAdapter;
import com.britedor.learningmaterial.Component.jDialog;
import com.britedor.learningmaterial.ext.IntentKt;
import com.britedor.learningmaterial.model.BookModel;
import com.britedor.learningmaterial.model.UserModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class OthersActivity extends BaseActivity {
    /**
     * List of the extra actions, filled in onCreate.
     */
    RecyclerView vOtherRecyclerView;

    /**
     * Shared tab handler that switches on the clicked view's ID. The book and dictionary tabs
     * replace this screen, the test tab opens on top of it, and the add tab opens the download
     * screen for a result.
     */
    private View.OnClickListener eventTabBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab_book_group:
                    startActivity(new Intent(OthersActivity.this, MainActivity.class));
                    finish();
                    break;
                case R.id.tab_test_group:
                    startActivity(new Intent(OthersActivity.this, ExamBookSelectActivity.class));
                    break;
                case R.id.tab_add_group:
                    // Started for a result so onActivityResult can pass a finished download on to
                    // MainActivity.
                    OthersActivity.this.startActivityForResult(new Intent(OthersActivity.this, DownloadBooksActivity.class), Constants.DOWNLOAD_REQUEST_CODE);
                    break;
                case R.id.tab_dictionary_group:
                    startActivity(new Intent(OthersActivity.this, DictionaryActivity.class));
                    finish();
                    break;
                case R.id.tab_menu_group:
                    // The web address goes through ACTION_VIEW to whichever app handles it, and
                    // this screen stays open.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://shortlink.example/go/0/EO")));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_others);

        initNavigationBar();
        initTabBar();

        vOtherRecyclerView = findViewById(R.id.others_recycleview);
        vOtherRecyclerView.setHasFixedSize(true);
        vOtherRecyclerView.setLayoutManager(new LinearLayoutManager(OthersActivity.this));

        ImageView vProfile = findViewById(R.id.img_profile);
        ImageLoader imageLoader = ImageLoader.getInstance();
        Uri uri = null;
        String profile_pic_url = "";

        // The picture comes from the stored user's URL when a user exists. Otherwise it comes from
        // the Facebook SDK's current profile at 300x300; with no profile there, the exception is
        // logged and the URL stays empty.
        UserModel userModel = OthersActivity.this.getCurrentUser();
        if(userModel != null){
            profile_pic_url = userModel.getProfilePicURL();
        }
        else {
            try {
                uri = Profile.getCurrentProfile().getProfilePictureUri(300, 300);
                profile_pic_url = uri.toString();
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e(e);
            }
        }
        // An empty URL skips loading, leaving the image view as the layout set it.
        if(!profile_pic_url.equals(""))
            imageLoader.displayImage(profile_pic_url, vProfile);

        // Array entries are copied into a list in order, so each position in the list matches an
        // index in others_page_items.
        String[] entries = getResources().getStringArray(R.array.others_page_items);

        List<String> items = new ArrayList<>();
        for (String entry: entries) {
            items.add(entry);
        }

        final OthersAdapter othersAdapter = new OthersAdapter(items);
        vOtherRecyclerView.setAdapter(othersAdapter);
        othersAdapter.setOnItemClickLitener(new ApiManager.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // Position 0 opens news, 1 asks for a serial number, and 2 replays the intro;
                // other positions do nothing. Items 0 and 1 need the network and otherwise show
                // the not-available alert.
                switch(position){
                    case 0:
                    {
                        if(Singleton.getInstance(OthersActivity.this).isNetworkAvailable()){
                            startActivity(new Intent(OthersActivity.this, NewsActivity.class));
                        }
                        else{
                            OthersActivity.this.showNetworkNotAvailableAlert();
                        }
                    }
                    break;
                    case 1:
                        if(Singleton.getInstance(OthersActivity.this).isNetworkAvailable()){
                            jDialog dialog = new jDialog(OthersActivity.this, 1);
                            dialog.setTitleText(OthersActivity.this.getString(R.string.download_book_dialog_title));
                            dialog.setConfirmClickListener(new jDialog.OnDialogClickListener() {
                                @Override
                                public void onClick(jDialog dialog) {
                                    // An empty serial shows a toast and leaves the dialog open for
                                    // another try.
                                    if(dialog.getSerialBoxText().length() == 0){
                                        OthersActivity.this.showToast(OthersActivity.this.getString(R.string.alert_serial_no_entering));
                                    }
                                    else {
                                        UserModel user = OthersActivity.this.getCurrentUser();
                                        // Verification gets the current user's email, or null when
                                        // no user is stored. The dialog is closed and a verifying
                                        // message shown while the worker thread runs.
                                        serialNumberVerify(user != null ? user.getEmail() : null, dialog.getSerialBoxText());
                                        dialog.dismiss();
                                        showProgressDialog(getString(R.string.serial_verifying), false);
                                    }
                                }
                            });
                            dialog.show();
                        }
                        else{
                            OthersActivity.this.showNetworkNotAvailableAlert();
                        }
                        break;
                    case 2:
                        Intent i = new Intent(OthersActivity.this, IntroActivity.class);
                        // The intro starts with custom flag 0, on top of this screen.
                        IntentKt.putCustomFlags(i, 0);
                        startActivity(i);
                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {

            }
        });

        Button vLogout = findViewById(R.id.btn_logout);
        // Logout asks for confirmation first. On OK a progress dialog covers the logout call; on
        // success the welcome screen opens and this one finishes, while on failure only the dialog
        // is hidden.
        vLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OthersActivity.this);
                builder.setTitle(R.string.alert_logout);
                builder.setPositiveButton(R.string.btn_text_ok_zh, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OthersActivity.this.showProgressDialog();
                        Singleton.Logcat.e("Logout");
                        OthersActivity.this.logout(new ApiManager.OnLogoutCallback() {
                            @Override
                            public void onResult(boolean success, String errorMessage) {
                                OthersActivity.this.hideProgressDialog();
                                if(success){
                                    startActivity(new Intent(OthersActivity.this, WelcomeActivity.class));
                                    finish();
                                }
                            }
                        });
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_CODE_DENY sends the user back to the welcome screen, whatever request it answers.
        switch (resultCode) {
            case Constants.RESULT_CODE_DENY:
                startActivity(new Intent(OthersActivity.this, WelcomeActivity.class));
                finish();
                break;
            default:
                break;
        }

        // A successful download starts MainActivity with the same custom flag. For
        // FLAG_DOWNLOAD_BOOK the "DOWNLOAD_BOOK" extra is copied as well; a serial download passes
        // only its flag, and any other flag starts MainActivity with no flag.
        if (requestCode == Constants.DOWNLOAD_REQUEST_CODE && resultCode == RESULT_OK) {
            Intent i = new Intent(OthersActivity.this, MainActivity.class);
            if(IntentKt.getCustomFlags(data) == Constants.FLAG_DOWNLOAD_BOOK){
                IntentKt.putCustomFlags(i, Constants.FLAG_DOWNLOAD_BOOK);
                i.putExtra("DOWNLOAD_BOOK", data.getExtras().getString("DOWNLOAD_BOOK"));
            }
            else if(IntentKt.getCustomFlags(data) == Constants.FLAG_DOWNLOAD_SERIAL_BOOK){
                IntentKt.putCustomFlags(i, Constants.FLAG_DOWNLOAD_SERIAL_BOOK);
            }
            startActivity(i);
            finish();
        }
    }

    private void initNavigationBar(){
        TextView vTitle = findViewById(R.id.navigation_title);
        vTitle.setText(getString(R.string.navigation_bar_title_others));
    }

    /**
     * All five tab groups are shown. The menu group stands for this screen, so its child at index 1
     * is shown; its listener opens the web page.
     */
    private void initTabBar(){
        findViewById(R.id.tab_book_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_test_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_add_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_dictionary_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_menu_group).setVisibility(View.VISIBLE);
        ((ViewGroup)findViewById(R.id.tab_menu_group)).getChildAt(1).setVisibility(View.VISIBLE);

        // All five tabs share one listener, which picks the action by view ID.
        findViewById(R.id.tab_book_group).setOnClickListener(eventTabBarClickListener);
        findViewById(R.id.tab_test_group).setOnClickListener(eventTabBarClickListener);
        findViewById(R.id.tab_add_group).setOnClickListener(eventTabBarClickListener);
        findViewById(R.id.tab_dictionary_group).setOnClickListener(eventTabBarClickListener);
        findViewById(R.id.tab_menu_group).setOnClickListener(eventTabBarClickListener);
    }

    /**
     * Sends a serial for verification and download on a new thread; every dialog, toast or back
     * action in the callback is posted to the main looper through a Handler. userID may be null
     * when no user is stored.
     */
    public void serialNumberVerify(final String userID, final String serial){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String bookSerial = serial;
                if(bookSerial.contains("@")) {
                    bookSerial = bookSerial.toLowerCase();
                }
                // The stored "User_UUID" preference is sent as the hardware fingerprint.
                String hardwareFingerprint = getStringSharedPreference("User_UUID");
                ApiManager.postDownloadBook(OthersActivity.this, null, userID, bookSerial, hardwareFingerprint, new ApiManager.PostDownloadCallback() {
                    @Override
                    public void onResult(boolean success, String errorMessage, BookModel bookModel) {
                        if(success){
                            boolean bIsBookExist = false;
                            // A returned book whose ID matches any in getBooks() counts as already
                            // present and is not added again.
                            for (BookModel book: getBooks()){
                                if(book.getBookID() == bookModel.getBookID()) {
                                    bIsBookExist = true;
                                    break;
                                }
                            }

                            if(!bIsBookExist)
                            {
                                // A new book is marked locked, added to the stored books and
                                // recorded as the serial download book, and only then is
                                // MainActivity started with the serial-download flag.
                                bookModel.setBookLock(true);
                                addBook(bookModel);
                                setDownloadSerialBook(bookModel);

                                Intent i = new Intent(OthersActivity.this, MainActivity.class);
                                IntentKt.putCustomFlags(i, Constants.FLAG_DOWNLOAD_SERIAL_BOOK);
                                startActivity(i);

                                // Back on the main thread, a background-download toast is shown,
                                // the progress dialog hidden and back pressed, which finishes this
                                // screen.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        OthersActivity.this.showToast(OthersActivity.this.getString(R.string.download_running_in_background));
                                        hideProgressDialog();
                                        onBackPressed();
                                    }
                                });
                            }
                            else{
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        new AlertDialog.Builder(OthersActivity.this)
                                                .setTitle(R.string.alert_book_already_exist)
                                                .setPositiveButton(R.string.btn_text_ok_zh, null)
                                                .show();
                                    }
                                });
                            }
                        }
                        else{
                            // Only the exact message "Permissions Denied" forces a logout. That
                            // alert cannot be cancelled, and its OK button logs out and, on
                            // success, opens the welcome screen.
                            if(errorMessage.equals("Permissions Denied")){
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(OthersActivity.this)
                                                .setTitle(R.string.alert_permission_deny)
                                                .setCancelable(false)
                                                .setPositiveButton(R.string.btn_text_ok_zh, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        OthersActivity.this.logout(new ApiManager.OnLogoutCallback() {
                                                            @Override
                                                            public void onResult(boolean success, String errorMessage) {
                                                                if(success){
                                                                    OthersActivity.this.hideProgressDialog();
                                                                    startActivity(new Intent(OthersActivity.this, WelcomeActivity.class));
                                                                    finish();
                                                                }
                                                            }
                                                        });
                                                    }
                                                })
                                                .show();
                                    }
                                });
                            }
                            else{
                                // Any other failure shows the server's message as the alert title,
                                // with no further action.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        new AlertDialog.Builder(OthersActivity.this)
                                                .setTitle(errorMessage)
                                                .setPositiveButton(R.string.btn_text_ok_zh, null)
                                                .show();
                                    }
                                });
                            }
                        }

                        hideProgressDialog();
                    }
                });
            }
        }).start();
    }
}
