/*
 * Shows the user's downloaded books in a two-column grid under a banner pager that rotates on its
 * own, and sends the bottom tab bar to other screens. The book list is read with getBooks,
 * replaced with setBooks and reloaded from DBHelper; deletes and database inserts run on plain
 * threads and post UI work back through runOnUiThread. Downloads start from intent flags in
 * onCreate or from DownloadBooksActivity results. BackgroundDownloadTask registers each book
 * locked and queues it for BackgroundDownloadService, and "BOOK_DOWNLOAD_FINISH" broadcasts then
 * report progress and unlock the book at 100. The banner thread runs from onStart to onPause, and
 * the receiver is registered in onResume and unregistered in onDestroy or beforeFinish.
 */
package com.britedor.learningmaterial;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.britedor.learningmaterial.Component.BooksAdapter;
import com.britedor.learningmaterial.Component.DividerGridItemDecoration;
import com.britedor.learningmaterial.Component.ItemAnimator;
import com.britedor.learningmaterial.Component.PageIndicatorAdapter;
import com.britedor.learningmaterial.databinding.ActivityMainBinding;
import com.britedor.learningmaterial.ext.IntentKt;
import com.britedor.learningmaterial.gcm.RegistrationIntentService;
import com.britedor.learningmaterial.model.BannerModel;
import com.britedor.learningmaterial.model.BookDownloadModel;
import com.britedor.learningmaterial.model.BookModel;
import com.britedor.learningmaterial.model.UserModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class MainActivity extends BaseActivity {
    private ActivityMainBinding binding;
    private final BooksAdapter booksAdapter = new BooksAdapter();
    /**
     * True while the grid is in delete mode, where a tap toggles a book's delete mark instead of
     * opening it; a long click sets it and onDeleteBookSuccess clears it.
     */
    private boolean isDeleteModeOn = false;
    private final PageIndicatorAdapter pageAdapter = new PageIndicatorAdapter();
    /**
     * Banner data kept in page order; onPageItemClick indexes it by pager position, so it must
     * stay aligned with the views downloadBannerImage builds from it.
     */
    private final List<BannerModel> bannerModel = new ArrayList<>();
    /**
     * Wall-clock millis of the last progress value written to any book; it limits progress writes
     * to roughly one per second across all downloads together.
     */
    private long lastUpdateProgressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set because it may immediately start
        // DownloadDictionaryActivity on top of this screen.
        checkVersion();
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);
        initNavigationBar();
        initBottomTabBar();
        setDebugText("MainActivity");

        pageAdapter.setOnItemClickListener(onPageItemClickListener);
        binding.viewPager.setAdapter(pageAdapter);
        binding.pageIndicatorView.setRadius(3);
        binding.pageIndicatorView.setPadding(10);

        final RecyclerView rvBooks = findViewById(R.id.books_recycleview);
        rvBooks.setLayoutManager(new GridLayoutManager(this, 2));
        rvBooks.setItemAnimator(new ItemAnimator());
        rvBooks.addItemDecoration(new DividerGridItemDecoration(this));
        // Fills the grid from the current shared list; onResume reloads from the database only if
        // this leaves the adapter empty.
        booksAdapter.setItem(getBooks());
        rvBooks.setAdapter(booksAdapter);

        //Get UserUUID
        ApiManager.postGetUserUUID(getApplicationContext(), (bSuccess, uuid) -> {
            if (bSuccess) {
                putStringSharedPreference("User_UUID", uuid);
            }
        });

        // With no books at all, the user is offered the download screen; its result comes back
        // through onActivityResult with DOWNLOAD_REQUEST_CODE.
        if (getBooks().isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_suggest_to_download)
                    .setPositiveButton(R.string.btn_text_ok_zh, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(new Intent(MainActivity.this, DownloadBooksActivity.class), Constants.DOWNLOAD_REQUEST_CODE);
                        }
                    })
                    .setNegativeButton(R.string.btn_text_cancel_zh, null)
                    .show();
        }

        // Custom flags: 1 = download books from JSON, 2 = download serial book, 3 = open dictionary download
        try {
            // The try also covers a missing extras bundle, where getExtras() returns null; the
            // exception is only logged and the screen still opens.
            switch (IntentKt.getCustomFlags(getIntent())) {
                case Constants.FLAG_DOWNLOAD_BOOK:
                    // The extra holds a JSON array of BookDownloadModel entries, parsed and
                    // started one task per book in downloadBook(String).
                    downloadBook(getIntent().getExtras().getString("DOWNLOAD_BOOK"));
                    break;
                case Constants.FLAG_DOWNLOAD_SERIAL_BOOK:
                    // Passes false so the serial book is not added to the adapter here; it is
                    // still written to the database and queued for download.
                    downloadSerialBook(false);
                    break;
                case Constants.FLAG_DICTIONARY_DOWNLOADING:
                    startActivity(new Intent(this, DownloadDictionaryActivity.class));
                    break;
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        try {
            // Skips the resume-dictionary prompt when this launch already opens the dictionary
            // download screen.
            if(IntentKt.getCustomFlags(getIntent()) != Constants.FLAG_DICTIONARY_DOWNLOADING)
                checkDictionaryDownloadTask();
        } catch (Exception e) {
            Timber.e(e);
        }

        checkRemoteContentVersions();

        startService(new Intent(this, RegistrationIntentService.class));
    }

    private final PageIndicatorAdapter.OnPageItemClickListener onPageItemClickListener = new PageIndicatorAdapter.OnPageItemClickListener() {
        @Override
        public void onPageItemClick(int position) {
            String URL = bannerModel.get(position).getHyperLink();
            // The click is reported before the link is checked, so banners without a hyperlink are
            // still counted.
            ApiManager.postBannerClicked(getApplicationContext(),
                    bannerModel.get(position).getBannerUUID());
            // Only a non-empty link opens WebViewActivity; a null or empty link does nothing
            // beyond the report.
            if(URL != null && !URL.equals("")) {
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                intent.putExtra("url", URL);
                startActivity(intent);
            }
        }
    };

    /**
     * The navigation bar's right text acts as the confirm button of delete mode; onLongClick shows
     * it and this handler hides it again.
     */
    private void initNavigationBar() {
        setTitle(getString(R.string.navigation_bar_title_book));
        ((TextView) findViewById(R.id.navigation_txt_right)).setText(getString(R.string.btn_text_ok_zh));
        findViewById(R.id.navigation_txt_right).setOnClickListener(view -> {
            showProgressDialog();
            setTitle(getString(R.string.navigation_bar_title_book));
            findViewById(R.id.navigation_txt_right).setVisibility(View.GONE);
            findViewById(R.id.tab_home).setVisibility(View.VISIBLE);
            // The callback runs on the delete thread, which is why onDeleteBookSuccess hops to the
            // UI thread.
            deleteBook((bResult, reason) -> {
                if(bResult) {
                    onDeleteBookSuccess();
                } else {
                    // On failure the reason is only logged; the list is still rebuilt and the
                    // dialog closed so the screen leaves delete mode either way.
                    Singleton.Logcat.e("Delete book error: " + reason);
                    onDeleteBookSuccess();
                }
            });
        });
    }

    /**
     * Rebuilds the adapter from getBooks, which deleteBooks has already replaced with the database
     * contents, and clears the delete-mode flag on every book so no leftover marks show.
     */
    private void onDeleteBookSuccess() {
        runOnUiThread(() -> {
            isDeleteModeOn = false;
            booksAdapter.removeAllItem();
            List<BookModel> books = getBooks();
            for (BookModel book : books) {
                book.setBookDeleteMode(isDeleteModeOn);
            }
            booksAdapter.addItems(books);
            hideProgressDialog();
        });
    }

    /**
     * Gathers every book marked for deletion; if none are marked, deleteBooks still reports
     * success and the list is simply redrawn.
     */
    private void deleteBook(ApiManager.OnDeleteBookCallback listener) {
        List<BookModel> delBooks = new ArrayList<>();
        for (BookModel book : getBooks()) {
            if (book.isBookDelete()) {
                delBooks.add(book);
            }
        }
        deleteBooks(delBooks, listener);
    }

    private void deleteBook(BookModel bookModel, ApiManager.OnDeleteBookCallback listener) {
        List<BookModel> book = new ArrayList<>();
        book.add(bookModel);
        deleteBooks(book, listener);
    }

    /**
     * Works on a new thread: removes the book files first, then the database rows, then reloads
     * the cached list from the database. The listener is called on that thread with true, or with
     * false and the exception message if any step throws. An empty list skips all three steps and
     * reports success.
     */
    private void deleteBooks(List<BookModel> books, ApiManager.OnDeleteBookCallback listener) {
        Thread deleteThread = new Thread(() -> {
            try {
                if(books.size() != 0) {
                    Singleton.getInstance(this).deleteBookFile(books);
                    DBHelper.getInstance(this).deleteBook(books);
                    setBooks(DBHelper.getInstance(this).getAllSimpleBook());
                }
                listener.onResult(true, null);
            } catch (Exception e) {
                listener.onResult(false, e.getMessage());
            }
        });
        deleteThread.start();
    }

    /**
     * The book tab is the current screen, so it is made unclickable and its second child, the
     * selected marker, is shown; the other four tabs share eventTabBarClickListener.
     */
    private void initBottomTabBar() {
        findViewById(R.id.tab_book_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_test_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_add_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_dictionary_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_menu_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_book_group).setClickable(false);
        ((ViewGroup) findViewById(R.id.tab_book_group)).getChildAt(1).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_test_group).setOnClickListener(eventTabBarClickListener);
        findViewById(R.id.tab_add_group).setOnClickListener(eventTabBarClickListener);
        findViewById(R.id.tab_dictionary_group).setOnClickListener(eventTabBarClickListener);
        findViewById(R.id.tab_menu_group).setOnClickListener(eventTabBarClickListener);
    }

    /**
     * Only the dictionary tab ends this activity through beforeFinish; the other tabs leave it on
     * the back stack.
     */
    private View.OnClickListener eventTabBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = v.getContext();
            switch (v.getId()) {
                case R.id.tab_test_group:
                    startActivity(new Intent(context, ExamBookSelectActivity.class));
                    break;
                case R.id.tab_add_group:
                    startActivityForResult(new Intent(context, DownloadBooksActivity.class), Constants.DOWNLOAD_REQUEST_CODE);
                    break;
                case R.id.tab_dictionary_group:
                    startActivity(new Intent(context, DictionaryActivity.class));
                    beforeFinish();
                    break;
                case R.id.tab_menu_group:
                    startActivity(new Intent(context, OthersActivity.class));
                    break;
            }
        }
    };

    /**
     * Handles only successful returns from the download screen; the flag in the result decides
     * between a JSON book list and the pending serial book.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.DOWNLOAD_REQUEST_CODE && resultCode == RESULT_OK) {
            showProgressDialog(false);
            try {
                // A null data intent or missing extras throws here; the catch logs it and finally
                // still closes the progress dialog.
                if(IntentKt.getCustomFlags(data) == Constants.FLAG_DOWNLOAD_BOOK)
                    downloadBook(data.getExtras().getString("DOWNLOAD_BOOK"));
                else if(IntentKt.getCustomFlags(data) == Constants.FLAG_DOWNLOAD_SERIAL_BOOK)
                    downloadSerialBook(true);
            } catch (Exception e) {
                Singleton.Logcat.e("no extras: " + e.getMessage());
            } finally {
                hideProgressDialog();
            }
        }
    }

    /**
     * Replaced with a new instance on every onStart; stopSwitchBackground terminates the current
     * one.
     */
    SwitchBackground switchBackground;

    // Rotates the banner pager every 3 seconds until terminated.
    private class SwitchBackground implements Runnable {
        /**
         * Cleared by terminate; it is checked again after the sleep so a stop during the sleep
         * skips the last page change.
         */
        boolean mFlag = true;

        void terminate() {
            mFlag = false;
        }

        @Override
        public void run() {
            while (mFlag) {
                try {
                    // stopSwitchBackground interrupts this sleep; the exception is logged and the
                    // loop then sees the cleared flag and exits.
                    Thread.sleep(3000);
                } catch (Exception e) {
                    Timber.e(e);
                }
                if (mFlag) {
                    runOnUiThread(() -> {
                        int pageNum = pageAdapter.getCount();
                        if (pageNum > 0) {
                            int curritem = binding.viewPager.getCurrentItem();
                            // Advances one page and wraps: with 3 pages, item 0 becomes 1, and
                            // item 2 becomes 2 % 3 + 1 = 3, which the next line resets to 0.
                            curritem = curritem % pageNum + 1;
                            if (curritem >= pageNum) curritem = 0;
                            binding.viewPager.setCurrentItem(curritem, true);
                        }

                    });
                }
            }
        }
    }

    Thread tSwitcher;

    /**
     * Each start makes a new switcher thread, balanced by onPause, which stops it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        switchBackground = new SwitchBackground();
        tSwitcher = new Thread(switchBackground);
        tSwitcher.start();
    }

    /**
     * Receiver registration happens here, while unregistering is done by onDestroy or
     * beforeFinish.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("BOOK_DOWNLOAD_FINISH");
        filter.addAction("BOOK_DOWNLOAD_DICTIONARY");
        filter.addAction("BOOK_DOWNLOAD_DICTIONARY_FINISH");
        registerReceiver(broadcastReceiver, filter);

        // The database is read only when the adapter has nothing; otherwise the existing shared
        // list is kept.
        if (booksAdapter.getItemCount() == 0) {
            setBooks(DBHelper.getInstance(this).getAllSimpleBook());
        }
        booksAdapter.setBookMode(Constants.BOOK_MODE.NORMAL);
        // The adapter fires this for a book with a newer remote version; confirming runs
        // upgradeBook with that book's ID.
        booksAdapter.setNewVersionAvailableListener(new ApiManager.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                BookModel book = booksAdapter.getItem(position);
                new AlertDialog.Builder(view.getContext())
                        .setMessage("此書有更新版本，是否要下載更新？")
                        .setPositiveButton(R.string.btn_text_ok_zh, (dialog, which) -> {
                            upgradeBook(book.getBookID());
                        })
                        .setNegativeButton(R.string.btn_text_cancel_zh, null)
                        .show();
            }

            @Override
            public void onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) { }
        });
        booksAdapter.setListener(new BooksAdapter.Listener() {
            @Override
            public void onClick(BookModel book) {
                // A locked book is still downloading, so it can neither be opened nor marked; the
                // lock check comes before the delete-mode check.
                if (book.isBookLock()) {
                    toast(getString(R.string.download_book_lock));
                } else if (isDeleteModeOn) {
                    book.setBookDelete(!book.isBookDelete());
                    booksAdapter.updateBook(book);
                } else {
                    Intent intent = new Intent(MainActivity.this, UnitsActivity.class);
                    intent.putExtra("BOOK_ID", book.getBookID());
                    startActivity(intent);
                }
            }

            @Override
            public void onLongClick(BookModel book) {
                // Delete mode starts only from normal mode and only on an unlocked book; each book
                // is flagged and its row redrawn by index.
                if (!isDeleteModeOn && !book.isBookLock()) {
                    isDeleteModeOn = true;
                    for (int i = 0; i < getBooks().size(); i++) {
                        getBooks().get(i).setBookDeleteMode(isDeleteModeOn);
                        booksAdapter.notifyItemChanged(i);
                    }
                    setTitle(getString(R.string.navigation_bar_title_delete));
                    findViewById(R.id.navigation_txt_right).setVisibility(View.VISIBLE);
                    findViewById(R.id.tab_home).setVisibility(View.GONE);
                }
            }
        });

        ((ScrollView) findViewById(R.id.books_scrollview)).fullScroll(ScrollView.FOCUS_UP);

        // On success the banner list is replaced, new image views are built and the pager adapter
        // is set again so the pager picks up the new pages.
        ApiManager.getBanner(getApplicationContext(), (b, s, banner) -> {
            if(b) {
                bannerModel.clear();
                bannerModel.addAll(banner);
                pageAdapter.setData(downloadBannerImage());
                binding.viewPager.setAdapter(pageAdapter);
                binding.pageIndicatorView.setRadius(3);
                binding.pageIndicatorView.setPadding(10);
                setBannerVisible(true);
            } else {
                setBannerVisible(false);
            }
        });
        // Uses whatever data pageAdapter already holds; the getBanner callback sets visibility
        // again from its own outcome.
        if(pageAdapter.getData().size() == 0) {
            setBannerVisible(false);
        } else {
            setBannerVisible(true);
        }
    }

    /**
     * Writes into the custom navigation title view; it takes a String, so it does not change the
     * activity's own title.
     */
    private void setTitle(String title) {
        ((TextView) findViewById(R.id.navigation_title)).setText(title);
    }

    /**
     * Re-downloads a book in three steps: postDownloadBook checks that the download is allowed,
     * the local copy is deleted, then a new download starts. The serial number is built from the
     * ID, e.g. ID 12 gives "book@12".
     */
    private void upgradeBook(int bookID) {
        try {
            String serialNumber = String.format("book@%d", bookID);
            String userUuid = getStringSharedPreference("User_UUID");
            Timber.d(Thread.currentThread().getName() + ", 升級教材, " + "檢查書本Api中...");
            showProgressDialog();
            ApiManager.postDownloadBook(getApplicationContext(), String.valueOf(bookID),
                    getCurrentUser().getEmail(), serialNumber, userUuid, new ApiManager.PostDownloadCallback() {
                        @Override
                        public void onResult(boolean b, String s, BookModel book) {
                            // The dialog is closed as soon as the check answers, before the delete
                            // and the new download begin.
                            hideProgressDialog();
                            if(b) {
                                Timber.d(Thread.currentThread().getName() + ", 升級教材, " + "檢查書本Api ok, 開始刪除書本..");
                                // The delete callback runs on the delete thread, so the download
                                // and toast are started from there; toast posts to the UI thread
                                // itself.
                                deleteBook(getBook(bookID), new ApiManager.OnDeleteBookCallback() {
                                    @Override
                                    public void onResult(boolean b, String s) {
                                        // Only a successful delete leads to the new download.
                                        if(b) {
                                            Timber.d(Thread.currentThread().getName() + ", 升級教材, " + "刪除書本ok, 開始下載書本..");
                                            BookDownloadModel bdModel = new BookDownloadModel(String.valueOf(bookID), serialNumber);
                                            downloadBook(bdModel);
                                            toast("更新教材中，請稍候...");
                                        }
                                    }
                                });
                            } else {
                                toast(s);
                            }
                        }
                    });
        } catch (Exception e) {
            hideProgressDialog();
            toast(e.toString());
        }
    }

    /**
     * Posts to the UI thread so it can be called from delete threads and API callbacks as well as
     * from the UI.
     */
    private void toast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Pushes the current shared list into the adapter on the UI thread, so it may be called from
     * any thread.
     */
    private void reloadAdapter() {
        runOnUiThread(() -> {
            List<BookModel> books = getBooks();
            Timber.d("重置數量:%d", books.size());
            booksAdapter.updateBooks(books);
        });
    }

    /**
     * Reads the database on the calling thread and replaces the shared list with the result
     * without touching the adapter.
     */
    private void syncCachedBooks() {
        final List<BookModel> books = DBHelper.getInstance(this).getAllSimpleBook();
        Timber.d("%s 同步數量:%d", Thread.currentThread().getName(), books.size());
        setBooks(books);
    }

    /**
     * The flag is cleared before the interrupt, so the woken thread finds it false and exits
     * without one more page change.
     */
    private void stopSwitchBackground() {
        try {
            switchBackground.terminate();
            tSwitcher.interrupt();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopSwitchBackground();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is no longer
     * registered, for example after beforeFinish, so the call is wrapped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e(e);
        }
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (action == null) {
                return;
            }
            switch (action) {
                case "BOOK_DOWNLOAD_FINISH":
                    // Progress is a percentage; 100 or more marks the download as done.
                    final int bookId = intent.getIntExtra("BOOK_ID", 0);
                    final int downloadProgress = intent.getIntExtra("DOWNLOAD_PROGRESS", 0);
                    List<BookModel> books = getBooks();
                    Timber.v("getBooks() size: " + books.size() + ", bookId: " + bookId + ", 下載進度: " + downloadProgress);
                    for(BookModel book : books) {
                        if(bookId == book.getBookID()) {
                            // The lock state follows every broadcast: locked below 100, unlocked
                            // with a completion toast at 100 or more.
                            if(downloadProgress >= 100) {
                                book.setBookLock(false);
                                toast("教材下載完成");
                            } else {
                                book.setBookLock(true);
                            }
                            long current = System.currentTimeMillis();
                            // Progress is stored only if more than 1000 ms passed since the last
                            // stored value for any book; broadcasts at 0, 400 and 1200 ms store
                            // the first and third.
                            if(current - lastUpdateProgressTime > 1000) {
                                lastUpdateProgressTime = current;
                                book.setDownloadProgress(downloadProgress);
                                Timber.v("mBooksAdapter.updateItem: %s", downloadProgress);
                            }
                            break;
                        }
                    }
                    // The adapter is refreshed on every such broadcast, even when no book matched
                    // the ID.
                    booksAdapter.updateBooks(books);
                    break;
                case "BOOK_DOWNLOAD_DICTIONARY":
                    // Defaults to -1 when the broadcast has no "PROGRESS" extra.
                    int progress = intent.getExtras().getInt("PROGRESS", -1);
                    binding.downloadingStatusTextView.setText(getString(R.string.dictionary_audio_downloading) + " " + progress + "%");
                    binding.downloadingStatusTextView.setVisibility(View.VISIBLE);
                    break;
                case "BOOK_DOWNLOAD_DICTIONARY_FINISH":
                    binding.downloadingStatusTextView.setText(R.string.dictionary_download_finish);
                    // The finish message stays visible for 3 seconds and is then hidden.
                    binding.downloadingStatusTextView.postDelayed(
                            () -> binding.downloadingStatusTextView.setVisibility(View.GONE), 3000);
                    break;
            }
        }
    };

    /**
     * A book stays locked while its download runs, so any locked book gets the wait message
     * instead of beforeFinish.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        boolean bookDownloadDone = true;
        for(BookModel model : getBooks()) {
            if(model.isBookLock()) {
                bookDownloadDone = false;
                break;
            }
        }
        if(bookDownloadDone) {
            beforeFinish();
        } else {
            showToast(getString(R.string.download_book_wait));
        }
    }

    /**
     * Does nothing without a logged-in user. Otherwise it maps each downloadable book's ID to its
     * content version and gives the map to the adapter, which compares it to the local books; with
     * duplicate IDs the last entry wins.
     */
    private void checkRemoteContentVersions() {
        if(getCurrentUser() == null)
            return;
        ApiManager.getBooksAllowDownload(MainActivity.this, (result, message, books) -> {
            if(result) {
                Map<Integer, String> versionMap = new HashMap<>();
                for (BookModel model : books) {
                    versionMap.put(model.getBookID(), model.getContentVersion());
                }
                booksAdapter.setRemoteContentVersions(versionMap);
            } else {
                toast(message);
            }
        });
    }

    /**
     * The dialog cannot be cancelled, and its only button logs the user out; after a successful
     * logout the welcome screen opens and this activity finishes.
     */
    private void alertPermissionDeny() {
        runOnUiThread(() -> {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.alert_permission_deny)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_text_ok_zh, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout(new ApiManager.OnLogoutCallback() {
                                @Override
                                public void onResult(boolean bResult, String reason) {
                                    if(bResult) {
                                        hideProgressDialog();
                                        startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
                                        beforeFinish();
                                    }
                                }
                            });
                        }
                    })
                    .show();
        });
    }

    /**
     * Inserts the book on a separate thread, then loads its units back from the database into the
     * same model before updateBook is called.
     */
    private void addBookInThread(final BookModel bookModelForSingleBookDownload) {
        Thread addBookInDBThread = new Thread(() -> {
            DBHelper.getInstance(getApplicationContext()).addBook(bookModelForSingleBookDownload);
            bookModelForSingleBookDownload.setUnits(DBHelper.getInstance(getApplicationContext()).getUnit(bookModelForSingleBookDownload.getBookID()));
            updateBook(bookModelForSingleBookDownload);
            Timber.d("addBookInThread...bookId:%d..ok", bookModelForSingleBookDownload.getBookID());
        });
        addBookInDBThread.start();
    }

    /**
     * Each task handles one book, the first argument only; downloadBooks starts one task per
     * entry.
     */
    private class BackgroundDownloadTask extends AsyncTask<BookDownloadModel, Void, Void> {
        @Override
        protected Void doInBackground(BookDownloadModel... info) {
            final String bookId = info[0].getBookID();
            String userUuid = getStringSharedPreference("User_UUID");

            UserModel user = getCurrentUser();
            ApiManager.postDownloadBook(getApplicationContext(), bookId,
                    user != null ? user.getEmail() : null, info[0].getSerialNumber(), userUuid, new ApiManager.PostDownloadCallback() {
                        @Override
                        public void onResult(boolean bResult, String sReason, BookModel book) {
                            if(bResult) {
                                // The book stays locked until a "BOOK_DOWNLOAD_FINISH" broadcast
                                // reports 100.
                                book.setBookLock(true);
                                addBookInThread(book);
                                updateBook(book);
                                // The book is queued before the service is started, so the service
                                // can find it in the queue when it starts.
                                Singleton.getInstance(MainActivity.this).putDownloadTaskToQueue(
                                        book, "BOOK_DOWNLOAD_FINISH");
                                startService(new Intent(MainActivity.this, BackgroundDownloadService.class));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        booksAdapter.updateBook(book);
                                    }
                                });
                            } else {
                                // Only the "Permissions Denied" reason leads to the logout dialog.
                                if(sReason.equals("Permissions Denied")) {
                                    alertPermissionDeny();
                                }
                            }
                        }
                    });
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Timber.d(Thread.currentThread().getName() + ", BackgroundDownloadTask finish");
        }
    }

    /**
     * Redraws the grid from the shared list first, then parses the JSON array into one
     * BookDownloadModel per book to download.
     */
    private void downloadBook(String json) {
        booksAdapter.setItem(getBooks());
        final Type listType = new TypeToken<List<BookDownloadModel>>() {
        }.getType();
        final List<BookDownloadModel> bookDownload = new Gson().fromJson(json, listType);

        downloadBooks(bookDownload);
    }

    private void downloadBook(BookDownloadModel bookDownload) {
        List<BookDownloadModel> bookDownloads = new ArrayList<>();
        bookDownloads.add(bookDownload);
        downloadBooks(bookDownloads);
    }

    /**
     * AsyncTask.execute runs tasks on a serial executor, so the download requests are started one
     * after another in list order.
     */
    private void downloadBooks(List<BookDownloadModel> bookDownloads) {
        Timber.d("bookDownload size: %d", bookDownloads.size());
        for (BookDownloadModel bookDownload : bookDownloads) {
            new BackgroundDownloadTask().execute(bookDownload);
        }
    }

    /**
     * Takes the pending serial book, optionally adds it to the grid, stores it, queues it for
     * BackgroundDownloadService and then clears it so it cannot be queued again.
     */
    private void downloadSerialBook(boolean addBook) {
        BookModel model = getDownloadSerialBook();
        if(addBook) {
            booksAdapter.addItem(model);
        }
        addBookInThread(model);
        Singleton.getInstance(MainActivity.this).putDownloadTaskToQueue(
                model, "BOOK_DOWNLOAD_FINISH");
        startService(new Intent(MainActivity.this, BackgroundDownloadService.class));
        setDownloadSerialBook(null);
    }

    /**
     * The receiver is unregistered before finish so no broadcast reaches a finishing activity; an
     * earlier unregister makes this throw, which is caught and logged.
     */
    private void beforeFinish() {
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Timber.e(e);
        }
        finish();
    }

    /**
     * Pending dictionary tasks in the database lead to an offer to resume them in
     * DictionaryDownloadService.
     */
    private void checkDictionaryDownloadTask() {
        if(DBHelper.getInstance(this).getDictionaryTask().size() != 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dictionary_resume_download_title)
                    .setPositiveButton(R.string.btn_text_ok_zh, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startService(new Intent(MainActivity.this, DictionaryDownloadService.class));
                        }
                    })
                    .setNegativeButton(R.string.btn_text_cancel_zh, null)
                    .show();
        }
    }

    /**
     * On the matching version name, the dictionary download screen opens once: the stored
     * "package_version" preference is set afterwards, so later launches skip it.
     */
    private void checkVersion() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if(version.equals("1.2.7")) {
                if(getStringSharedPreference("package_version").equals("")) {
                    startActivity(new Intent(this, DownloadDictionaryActivity.class));
                    putStringSharedPreference("package_version", version);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Builds one ImageView per banner in the same order as bannerModel; ImageLoader fills each
     * image asynchronously, and no banners gives an empty list.
     */
    private List<View> downloadBannerImage() {
        List<View> viewsList = new ArrayList<View>();
        if (!bannerModel.isEmpty()) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            for (int i = 0; i < bannerModel.size(); i++) {
                ImageView imageView = new ImageView(this.getApplicationContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageLoader.displayImage(bannerModel.get(i).getImgURL(), imageView);
                viewsList.add(imageView);
            }
        }
        return viewsList;
    }

    /**
     * Posts to the UI thread because getBanner's callback may call this from another thread.
     */
    private void setBannerVisible(boolean visibility) {
        runOnUiThread(() -> {
            if (visibility) {
                binding.banner.setVisibility(View.VISIBLE);
            } else {
                binding.banner.setVisibility(View.GONE);
            }
        });
    }

}
