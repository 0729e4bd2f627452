/*
 * Application object for the whole process: it sets up libraries at launch, restores the login
 * state, and holds the session data that screens share. That data is the current user, books,
 * selected exam units, result vocabulary and failed vocabulary. onCreate builds the three lists
 * that the setters and logout later clear. Setters differ on ownership: setBooks and
 * setSelectedUnit empty the old list and then adopt the caller's, setFailVocab copies into the
 * existing list, and setResultVocab swaps the map reference.
 */
package com.britedor.learningmaterial;

import android.graphics.Bitmap;

import androidx.multidex.MultiDexApplication;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.stetho.Stetho;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedHashTreeMap;
import com.britedor.learningmaterial.ext.GoGoGoApplicationKt;
import com.britedor.learningmaterial.model.BookModel;
import com.britedor.learningmaterial.model.UnitModel;
import com.britedor.learningmaterial.model.UserModel;
import com.britedor.learningmaterial.model.VocabModel;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import timber.log.Timber;

public class GoGoGoApplication extends MultiDexApplication {

    // Login or not login
    private boolean isLogin = false;

    //current logged in user
    private UserModel mUser;
    private List<BookModel> mBooks;
    private List<UnitModel> mSelectedUnit;

    private Map<Integer, VocabModel> mResultVocab = new LinkedHashTreeMap<>();

    private List<VocabModel> mFailVocab;

    @Override
    public void onCreate() {
        super.onCreate();

        Stetho.initializeWithDefaults(this);
        GoGoGoApplicationKt.di(this);
        FacebookSdk.sdkInitialize(getApplicationContext());

        // The debug tree is planted without any condition, so log output goes to logcat in every
        // build type.
        Timber.plant(new Timber.DebugTree());

        //showImageOnLoading 在圖片加載過程中要顯示的圖片
        DisplayImageOptions imageLoaderOption = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)//开启硬盘缓存
                .showImageOnLoading(R.drawable.profile_placeholder) // resource or drawable
                .showImageOnFail(R.drawable.profile_placeholder) // resource or drawable
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        // The weak memory cache lets the VM reclaim bitmaps under memory pressure; the disk cache
        // is capped at 100 MB (100 × 1024 × 1024 bytes).
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(imageLoaderOption)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        ImageLoader.getInstance().init(imageLoaderConfiguration);

        Timber.i("===== Application onCreate() ===== ");

        //build user from saved raw data
        String tempUser = Singleton.getInstance(getApplicationContext()).getUserRawData();
        boolean isRegistered = Singleton.getInstance(getApplicationContext()).getIsRegisterFinish();

        // Saved user JSON plus a finished registration restores the user. With no saved JSON, a
        // Facebook access token plus a finished registration marks the user logged in without a
        // user object. An unfinished registration always means logged out, even with saved data.
        if (tempUser.equals("") || !isRegistered) {
            //check is facebook or not
            if(AccessToken.getCurrentAccessToken() == null || !isRegistered){
                isLogin = false;
                Singleton.Logcat.e("GoGoGoApplication : AccessToken == null");
            } else {
                isLogin = true;
            }
        }else{
            Gson gson = new Gson();
            mUser = gson.fromJson(tempUser, UserModel.class);
            isLogin = true;
            Timber.d("Build user data successed");
        }

        mBooks = new ArrayList<BookModel>();
        mSelectedUnit = new ArrayList<UnitModel>();

        mFailVocab = new ArrayList<VocabModel>();
    }

    public void setUser(UserModel user) {
        mUser = user;
        // Passing null clears the login flag without clearing the shared lists.
        isLogin = (mUser != null);
    }

    public UserModel getCurrentUser() {
        return mUser;
    }

    public boolean isLogin(){
        return isLogin;
    }

    public List<BookModel> getBooks() {
        if(mBooks == null){
            mBooks = new ArrayList<BookModel>();
        }
        return mBooks;
    }

    public void setBooks(List<BookModel> books) {

        // The old list is emptied in place, so any screen still holding it sees it empty; a null
        // argument leaves mBooks null until getBooks recreates it.
        if(this.mBooks != null){
            this.mBooks.clear();
        }

        if(books != null) {
            Timber.d("setBooks:%d", books.size());
        }else{
            Timber.d("setBooks: null");
        }

        this.mBooks = books;
    }

    public void updateBook(BookModel book) {

        Timber.d("updateBook:%d", book.getBookID());

        if(mBooks != null){
            if(mBooks.isEmpty()){
                mBooks.add(book);
                return;
            }

            // Replaces the entry with the same book ID, compared with Objects.equals so two null
            // IDs match. If the last index passes without a match, the book is appended. Example:
            // IDs [1, 2] with book 3 appends at i = 1, then the next pass finds it at index 2 and
            // returns. A null list is left unchanged.
            for(int i = 0; i < mBooks.size(); i++){

                if(Objects.equals(mBooks.get(i).getBookID(), book.getBookID())){
                    mBooks.set(i, book);
                    return;
                }else{
                    //如果都沒有找到，則代表這是新的book
                    if(i == mBooks.size() - 1){
                        mBooks.add(book);
                    }
                }

            }
        }
    }

    public List<UnitModel> getSelectedUnit() {
        return mSelectedUnit;
    }

    public void setSelectedUnit(List<UnitModel> mSelectedUnit) {
        // The catch covers a list left null or one that refuses clear, so the replacement still
        // happens.
        try {
            this.mSelectedUnit.clear();
        }catch (Exception e) {
            Timber.e(e);
        }

        this.mSelectedUnit = mSelectedUnit;
    }

    public Map<Integer, VocabModel> getResultVocab() {
        return mResultVocab;
    }

    public void setResultVocab(Map<Integer, VocabModel> mResultVocab) {
        this.mResultVocab = mResultVocab;
    }

    public List<VocabModel> getFailVocab() {
        return mFailVocab;
    }

    public void setFailVocab(List<VocabModel> mFailVocab) {
        // Copies element by element, so later changes to the caller's list are not seen here.
        this.mFailVocab.clear();

        for (VocabModel model : mFailVocab) {
            this.mFailVocab.add(model);
        }
    }

    public void FacebookClear(){
        try {
            LoginManager.getInstance().logOut();
        }catch (Exception e){
            Timber.e(e);
        }
    }

    /**
     * Lists and the map are cleared in place rather than replaced, so references held elsewhere
     * are emptied too; Facebook logout errors are only logged.
     */
    public void logout() {
        isLogin = false;

        if(mBooks != null)
            mBooks.clear();

        if(mSelectedUnit != null)
            mSelectedUnit.clear();

        if(mFailVocab != null)
            mFailVocab.clear();

        if(mResultVocab != null)
            mResultVocab.clear();

        mUser = null;

        FacebookClear();
    }

}
