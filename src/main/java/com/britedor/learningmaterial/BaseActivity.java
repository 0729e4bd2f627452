/*
 * An abstract activity base that gives its subclasses four things. The first is a single tracked
 * progress dialog. The second is soft-keyboard control, either immediate or delayed through a
 * Handler. The third is typed SharedPreferences accessors with fixed defaults. The fourth is thin
 * access to state held by GoGoGoApplication: the user, books, selected units and exam results.
 * onCreate must run before the keyboard or preference helpers, because it sets the fields they
 * read. getVocab and getReading fill the selected units from DBHelper the first time each list is
 * empty. logout clears files, database rows and user state on a background thread.
 */
package com.britedor.learningmaterial;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.britedor.learningmaterial.ext.ContextKt;
import com.britedor.learningmaterial.model.BookModel;
import com.britedor.learningmaterial.model.ReadingModel;
import com.britedor.learningmaterial.model.UnitModel;
import com.britedor.learningmaterial.model.UserModel;
import com.britedor.learningmaterial.model.VocabModel;

import valmelio.app.CYCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends CYCompatActivity {

    private ProgressDialog progressDialog = null;
    protected SharedPreferences sharedPreferences;
    private InputMethodManager inputMethodManager = null;
    /**
     * Created during construction on the main thread, so runnables posted by the delayed keyboard
     * methods run there too.
     */
    private Handler handler = new Handler();
    public Animation slide_down, slide_up;
    /**
     * Static, so one value is shared by every activity instance and outlives any single activity
     * until the process ends.
     */
    private static BookModel mDownloadSerialBook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = Singleton.getInstance(getApplicationContext()).sharedPreferences;
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The debug view is hidden on every resume, so text set by setDebugText stays invisible
        // unless something shows the view again.
        TextView debugView = findDebugView();
        if (debugView != null) {
            debugView.setVisibility(View.GONE);
        }
    }

    protected void setDebugText(String msg) {
        TextView debugView = findDebugView();
        if (debugView != null) {
            debugView.setText(msg);
        }
    }

    /**
     * Returns null when the current layout has no R.id.debugView; both callers check for that.
     */
    protected TextView findDebugView() {
        return findViewById(R.id.debugView);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the window goes away, so a dialog is not left attached to a
        // destroyed activity.
        goFinish();
        super.onDestroy();
    }

    /**
     * Reads the user straight from the application, without the raw-data fallback of
     * getCurrentUser() below, so that user must already be set.
     */
    private void logUser() {
        String userID = ((GoGoGoApplication) getApplicationContext()).getCurrentUser().getId();
        String userName = ((GoGoGoApplication) getApplicationContext()).getCurrentUser().getName();
        String userEmail = ((GoGoGoApplication) getApplicationContext()).getCurrentUser().getEmail();

        // Crashlytics attaches the id and these two keys to later crash reports.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(userID);
        crashlytics.setCustomKey("name", userName);
        crashlytics.setCustomKey("email", userEmail);
    }

    public boolean isShowingProgressDialog() {
        // Stays true after the user cancels the dialog, because only hideProgressDialog and
        // goFinish clear the field.
        return progressDialog != null;
    }

    public void showProgressDialog() {
        // Uses the default processing message and allows cancelling.
        showProgressDialog(true);
    }

    public void showProgressDialog(boolean cancelable) {
        showProgressDialog(getString(R.string.processing), cancelable);
    }

    /**
     * An already open dialog is reused: only its cancelable flag changes and msg is ignored. A
     * dialog the user cancelled is replaced by a new one. If show() throws, the exception is
     * swallowed and the field keeps its old value.
     */
    public void showProgressDialog(String msg, boolean cancelable) {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, "", msg);
            }
            progressDialog.setCancelable(cancelable);
        } catch (Exception ignored) {
        }
    }

 
    /**
     * Always cancelable. On a reused dialog, each call replaces the cancel listener with the one
     * given.
     */
    public void showProgressDialog(DialogInterface.OnCancelListener onCancelListener) {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, "", getString(R.string.processing));
            }
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(onCancelListener);
        } catch (Exception ignored) {
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void hideKeyboard() {
        // Uses the decor view's window token, so the keyboard hides whichever view holds focus.
        ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView();
        inputMethodManager.hideSoftInputFromWindow(viewGroup.getWindowToken(), 0);
    }

    public void hideKeyboard(long millis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
            }
        }, millis);
    }

    public void showKeyboard() {
        // This toggles, so calling it while the keyboard is already up can hide it.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void showKeyboard(long millis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard();
            }
        }, millis);
    }

    public boolean isKeyboardShown() {
        // The result equals isAcceptingText(), which reflects the input connection rather than
        // measuring the keyboard itself.
        boolean shown = false;
        // Keyboard is shown
        if (inputMethodManager.isAcceptingText()) {
            shown = true;
        }
        return shown;
    }

    public void putStringSharedPreference(String key, String value) {
        // apply() writes asynchronously, but reads through the same SharedPreferences see the new
        // value at once.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public String getStringSharedPreference(String key) {
        // A missing key returns the defaults "", false or 0, which can't be told apart from a
        // stored default.
        return sharedPreferences.getString(key, "");
    }

    public void putBoolSharedPreference(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolSharedPreference(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public void putIntSharedPreference(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public int getIntSharedPreference(String key) {
        return sharedPreferences.getInt(key, 0);
    }



    public UserModel getCurrentUser(){
        UserModel user = ((GoGoGoApplication)getApplicationContext()).getCurrentUser();

        // The parsed user is only returned, not stored in the application, so every call made
        // while the application has no user parses the raw data again.
        if (user == null){
            String rawData = Singleton.getInstance(getApplicationContext()).getUserRawData();
            if (!rawData.equals("")) {
                user = new Gson().fromJson(rawData, UserModel.class);
                Singleton.Logcat.d("Build user data successed");
            }
        }

        return user;
    }

    public void setUser(UserModel user){
        ((GoGoGoApplication)getApplicationContext()).setUser(user);
    }


    public List<BookModel> getBooks(){
        return ((GoGoGoApplication)getApplicationContext()).getBooks();
    }

    public BookModel getBook(int id){
        // Reads from the database, not the in-memory list; for example, id 12 is looked up as
        // "12".
        return DBHelper.getInstance(BaseActivity.this).getBook(String.valueOf(id));
    }

    public void setBooks(List<BookModel> books){
        ((GoGoGoApplication)getApplicationContext()).setBooks(null);

        if (books != null && books.size() != 0) {
            ((GoGoGoApplication) getApplicationContext()).setBooks(books);
        }
    }

    public void addBook(BookModel book){
        ((GoGoGoApplication) getApplicationContext()).getBooks().add(book);
    }

    public List<VocabModel> getVocab(boolean isFavorite){
        List<VocabModel> vocabs = new ArrayList<>();

        List<UnitModel> units = ContextKt.getSelectedUnit(this);
        for (int i = 0; i < units.size(); i++){
            // Fills each unit's vocabulary from the database only when its cached list is empty. A
            // unit with no rows is queried again on every call.
            if (units.get(i).getVocabs().size() == 0) {
                units.get(i).setVocabs(DBHelper.getInstance(BaseActivity.this).getVocab(units.get(i).getDatabaseID()));
            }
            if (isFavorite){
                vocabs.addAll(units.get(i).getFavoriteVocabs());
            }else {
                vocabs.addAll(units.get(i).getVocabs());
            }
        }

        return vocabs;
    }

    public List<ReadingModel> getReading(){
        List<ReadingModel> readings = new ArrayList<>();

        List<UnitModel> units = ContextKt.getSelectedUnit(this);
        for (int i = 0; i < units.size(); i++){
            // For example, units A with two readings and B with none in the database give [title
            // A, r1, r2]. B gets no title row because of the continue below.
            if (units.get(i).getReadings().size() == 0) {
                units.get(i).setReadings(DBHelper.getInstance(BaseActivity.this).getReading(units.get(i).getDatabaseID()));
                if (units.get(i).getReadings().size() == 0){
                    continue;
                }
            }
            // The title row is a ReadingModel carrying the unit name as its English sentence and
            // flagged as a title.
            ReadingModel reading = new ReadingModel();
            reading.setEnglishSentence(units.get(i).getUnitName());
            reading.setIsTitle(true);
            readings.add(reading);
            readings.addAll(units.get(i).getReadings());
        }

        return readings;
    }

    public void setSelectedUnit(List<UnitModel> units){
        ((GoGoGoApplication) getApplicationContext()).setSelectedUnit(units);
    }


    public void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public Map<Integer, VocabModel> getResultVocab(){
        return ((GoGoGoApplication) getApplicationContext()).getResultVocab();
    }

    public void setResultVocab(Map<Integer, VocabModel> vocab){
        ((GoGoGoApplication) getApplicationContext()).setResultVocab(vocab);
    }

    public List<VocabModel> getFailVocab(){
        return ((GoGoGoApplication) getApplicationContext()).getFailVocab();
    }

    public void setFailVocab(List<VocabModel> vocabs){
        ((GoGoGoApplication) getApplicationContext()).setFailVocab(vocabs);
    }

    public void updateBook(BookModel book){
        ((GoGoGoApplication) getApplicationContext()).updateBook(book);
    }


    public int getScreenHeight(){

        // The metrics height can be smaller than getFullScreenHeight's result, since system bars
        // may be left out of it.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;

        Singleton.Logcat.e("Height: " + height);

        return height;
    }

    public int getFullScreenHeight(){

        int height;

        Point realSize = new Point();

        // getRealSize measures the whole display. A platform without that method yields 0, which
        // callers must treat as unknown.
        try {
            getWindowManager().getDefaultDisplay().getRealSize(realSize);
            height = realSize.y;
            Singleton.Logcat.e("Height: " + height);
            return height;
        } catch (NoSuchMethodError err){
            return 0;
        }
    }

    public int getOrientation(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int orientation;

        // Based on pixel dimensions, not the configuration. For example, 1080x1920 gives portrait,
        // and a square display gives landscape.
        if(displayMetrics.heightPixels > displayMetrics.widthPixels) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }

        return orientation;
    }

    public void logout(ApiManager.OnLogoutCallback callback){
        // The callback runs on this worker thread, not the main thread, so UI work in it must be
        // posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // Files and database rows are removed while getBooks() still holds the list,
                    // before the application's own logout runs. If any step throws, the steps
                    // already done stay done and the callback gets false.
                    Singleton.getInstance(getApplicationContext()).deleteBookFile(getBooks());

                    DBHelper.getInstance(getApplicationContext()).deleteBook(getBooks());

                    // clear user data
                    Singleton.getInstance(getApplicationContext()).setUserRawData(null);
                    // clear singleton user data
                    ((GoGoGoApplication)getApplicationContext()).logout();
                    callback.onResult(true, null);
                }catch (Exception e){
                    callback.onResult(false, e.getMessage());
                }

            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled.
    }


    public BookModel getDownloadSerialBook() {
        return mDownloadSerialBook;
    }

    public void setDownloadSerialBook(BookModel downloadSerialBook) {
        mDownloadSerialBook = downloadSerialBook;
    }

    public void showNetworkNotAvailableAlert() {
      	showNetworkNotAvailableAlert(null);
    }

    public void showNetworkNotAvailableAlert(DialogInterface.OnClickListener ok) {
        // A null listener leaves the OK button simply dismissing the dialog.
        new AlertDialog.Builder(BaseActivity.this).setTitle(R.string.alert_network_not_available)
              	.setPositiveButton(R.string.btn_text_ok_zh, ok)
              	.show();
    }

    public void setUserType(int types){
        // A user parsed from raw data or created here is stored in the application below, so the
        // change reaches shared state either way.
        UserModel user = getCurrentUser();
        if (user == null){
            user = new UserModel();
        }

        // The codes match MemberType's indexes. For example, 4 sets HS, whose getValue() is "4".
        // Any other code, such as 0 or 6, sets NORMAL.
        switch (types){
            case 1:
                user.setMemberType(Constants.MemberType.NORMAL);
                break;

            case 2:
                user.setMemberType(Constants.MemberType.HST);
                break;

            case 3:
                user.setMemberType(Constants.MemberType.VHST);
                break;

            case 4:
                user.setMemberType(Constants.MemberType.HS);
                break;

            case 5:
                user.setMemberType(Constants.MemberType.VHS);
                break;

            default:
                user.setMemberType(Constants.MemberType.NORMAL);
                break;
        }
        setUser(user);
    }

    public void goFinish(){
        // Like hideProgressDialog, but it swallows exceptions from dismiss. If dismiss throws, the
        // field keeps its old dialog.
        if ( progressDialog != null ) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch ( Exception ignored ) {
            }
        }
    }
}
