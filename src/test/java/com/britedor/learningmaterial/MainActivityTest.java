/*
 * Runs MainActivity, the bookshelf screen, under Robolectric against a live server: each test
 * signs a fresh user in, saves books fetched through ApiManager into DBHelper, then opens the
 * shelf and checks its cards, dialogs, tabs, banners and download broadcasts. Server requests go
 * through call, which runs them on a worker thread and blocks until the callback fires. UI waits
 * go through waitFor, which advances the main Looper in small steps. Every MainActivity controller
 * made by shelf is recorded so closeShelves can end it after the test.
 */
package com.britedor.learningmaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.britedor.learningmaterial.Component.BooksAdapter;
import com.britedor.learningmaterial.model.BookModel;
import com.britedor.learningmaterial.model.UserModel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The bookshelf against the stand-in server: a signed-in user with book 201 (free) in the database. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final GoGoGoApplication app = (GoGoGoApplication) RuntimeEnvironment.getApplication();
    /**
     * Filled only by shelf; openShelf's WelcomeActivity and LaunchViewActivity controllers are not
     * added, so only the shelves get pause, stop and destroy in closeShelves.
     */
    private final List<ActivityController<MainActivity>> shelves = new ArrayList<>();
    /**
     * email is set fresh in signedIn; uuid is the third value handed back by postUserAuthorization
     * and is later sent with every download and compared with the stored User_UUID preference.
     */
    private String email, uuid;

    @BeforeClass
    public static void serverUp() throws Exception {
        // Runs once for the class, before any @Before sign-in, so no test starts its requests
        // until ServerReady.await returns.
        ServerReady.await();
    }

    /** Signs in as AfterLoginActivity does; the shelf starts empty. */
    @Before
    public void signedIn() {
        UserModel user = new UserModel();
        email = "shelf" + System.nanoTime() + "@mail.test";
        user.setEmail(email);
        user.setName("Amy");
        user.setMemberType(Constants.MemberType.HS);
        // The callback's token, key and uuid are packed into one array so call can return all
        // three; indices 0, 1 and 2 are read just below.
        String[] auth = call(done -> ApiManager.postUserAuthorization(app, user, (ok, m, token, key, u) -> done.accept(new String[]{token, key, u})));
        // Both preferences are written before setUser and before any activity is built, so the
        // screens opened later find the sign-in already stored.
        Singleton.getInstance(app).putStringSharedPreference("AccessToken", auth[0]);
        Singleton.getInstance(app).putStringSharedPreference("UserKey", auth[1]);
        uuid = auth[2];
        app.setUser(user);
    }

    /** Ends the shelves (their banner threads run until paused). */
    @After
    public void closeShelves() {
        // Each controller is taken through pause, stop and destroy in that order, matching the
        // normal Android lifecycle.
        shelves.forEach(shelf -> shelf.pause().stop().destroy());
    }

    /** Runs an ApiManager call on a thread without a Looper, where it answers before returning. */
    private static <T> T call(Consumer<Consumer<T>> request) {
        // A one-element array is used because the lambda can only capture effectively final
        // locals; the worker thread writes slot 0 and this thread reads it after join.
        Object[] result = new Object[1];
        Thread t = new Thread(() -> request.accept(r -> result[0] = r));
        t.start();
        try {
            // join waits at most 30 seconds and also makes the worker's write to result[0] visible
            // here; if the callback has not run by then, the slot stays null and the check below
            // fails.
            t.join(30_000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        @SuppressWarnings("unchecked") T r = (T) result[0];
        // A callback that runs but passes null is reported the same way as one that never runs.
        if (r == null) throw new AssertionError("the callback was not called");
        return r;
    }

    /** Book 201 from the server into the database, as MainActivity's download does. */
    private BookModel addBook(String contentVersion) {
        // Book 201 is downloaded with an empty serial.
        return addBook("201", "", contentVersion);
    }

    private BookModel addBook(String id, String serial, String contentVersion) {
        // Fetches the book through ApiManager with this test's email and uuid; a null book fails
        // inside call before it reaches the database.
        BookModel book = call(done -> ApiManager.postDownloadBook(app, id, email, serial, uuid, (ok, m, b) -> done.accept(b)));
        // The local content version is overwritten before saving, so a test can make its copy
        // older than the server's and trigger the upgrade badge.
        book.setContentVersion(contentVersion);
        DBHelper.getInstance(app).addBook(book);
        return book;
    }

    private static void waitFor(BooleanSupplier condition) {
        // The deadline is 60 seconds of wall time, checked before each step, so a condition that
        // never becomes true ends in an AssertionError rather than a hang.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pass runs 100 ms of main-Looper time, then sleeps 20 ms of real time so
            // background threads can deliver their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Welcome screen of a signed-in user, launch view, bookshelf. */
    private MainActivity openShelf() {
        // setup takes WelcomeActivity through create, start and resume; with a user already signed
        // in, it must start LaunchViewActivity next.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent launch = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LaunchViewActivity.class.getName(), launch.getComponent().getClassName());
        LaunchViewActivity launchView = Robolectric.buildActivity(LaunchViewActivity.class, launch).setup().get();
        // One second of Looper time lets work posted with a delay run before the next started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent main = shadowOf(launchView).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return shelf(main).get();
    }

    private ActivityController<MainActivity> shelf(Intent intent) {
        // The intent may be null, as in the banner test, which builds the shelf directly without
        // going through the welcome screens.
        ActivityController<MainActivity> shelf = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shelves.add(shelf);
        return shelf;
    }

    private static RecyclerView grid(MainActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.books_recycleview);
        // Robolectric does not lay views out on its own, so the grid is measured and laid out at
        // 1000 by 2000 to make RecyclerView create its children; callers call grid again after
        // each change so the rebound cards are read.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        return grid;
    }

    @Test
    public void shelfShowsTheSavedBookWithItsCoverAndOpensItsUnits() throws Exception {
        BookModel book = addBook("1");
        // The cover is copied from the book's cover URL into filesDir/201 before the shelf opens,
        // so the card can show the cover instead of the placeholder.
        File cover = new File(app.getFilesDir(), "201/" + book.getBookCoverImgName());
        cover.getParentFile().mkdirs();
        try (InputStream in = new URL(book.getBookCoverImgURL()).openStream()) {
            Files.copy(in, cover.toPath());
        }
        MainActivity activity = openShelf();
        RecyclerView grid = grid(activity);
        // Only book 201 is in the database, so the grid has exactly one card.
        assertEquals(1, grid.getChildCount());
        View card = grid.getChildAt(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.cover_books_cardview).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.cover_books_placeholder).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.progressContainer).getVisibility());

        card.performClick();
        Intent units = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnitsActivity.class.getName(), units.getComponent().getClassName());
        // The default 0 is what a missing BOOK_ID extra would yield, so 201 proves the card passed
        // its own id.
        assertEquals(201, units.getIntExtra("BOOK_ID", 0));
        // the user's UUID from the server is kept for later downloads
        waitFor(() -> uuid.equals(activity.getStringSharedPreference("User_UUID")));
    }

    @Test
    public void emptyShelfOffersTheDownloadScreenAndTheTabsOpenTheOtherScreens() {
        MainActivity activity = openShelf();
        // With no books saved, the latest dialog must be the download suggestion.
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_suggest_to_download), shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the button click before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadBooksActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.tab_test_group).performClick();
        assertEquals(ExamBookSelectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tab_add_group).performClick();
        assertEquals(DownloadBooksActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tab_dictionary_group).performClick();
        assertEquals(DictionaryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The dictionary tab also finishes the shelf; the menu tab is still clicked afterwards and
        // must open OthersActivity.
        assertTrue(activity.isFinishing());
        activity.findViewById(R.id.tab_menu_group).performClick();
        assertEquals(OthersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannersShowOnceEachAndAClickIsReportedAndOpensItsLink() throws Exception {
        // Built straight from a null intent; the pager fills only once the banner request answers,
        // hence the wait.
        ActivityController<MainActivity> controller = shelf(null);
        ViewPager pager = controller.get().findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter().getCount() > 0);
        AtomicInteger answers = new AtomicInteger();
        // The listener is added after the first load, so it counts only adapter swaps caused by
        // the pause and resume that follow.
        pager.addOnAdapterChangeListener((p, oldAdapter, newAdapter) -> answers.incrementAndGet());
        controller.pause().resume();   // getBanner answers again and sets the pages again
        waitFor(() -> answers.get() == 1);
        // answers equal to 1 with two pages means the reload set the pages exactly once.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.banner).getVisibility());

        // The banner response is read before the click so the test can detect that the click
        // changed what the server returns.
        String before = banners();
        pager.getChildAt(0).performClick();
        Intent web = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Constants.BASE_URL + "api/news", web.getStringExtra("url"));
        waitFor(() -> !banners().equals(before));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals(Constants.BASE_URL + "api/news", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    private static String banners() {
        try (Scanner s = new Scanner(new URL(Constants.URL_GET_BANNER).openStream(), StandardCharsets.UTF_8.name())) {
            // The \A delimiter matches only at the start of input, so next returns the whole
            // response body as one token.
            return s.useDelimiter("\\A").next();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void longPressMarksBooksThatAreThenDeletedFromDatabaseAndDisk() throws Exception {
        addBook("1");
        File folder = new File(app.getFilesDir(), "201");
        // A folder with one file stands in the book's data on disk; && makes the assertion fail if
        // either step does.
        assertTrue(folder.mkdirs() && new File(folder, "cover.png").createNewFile());
        MainActivity activity = openShelf();
        View card = grid(activity).getChildAt(0);

        card.performLongClick();
        assertEquals(app.getString(R.string.navigation_bar_title_delete), ((TextView) activity.findViewById(R.id.navigation_title)).getText().toString());
        card = grid(activity).getChildAt(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.img_book_delete).getVisibility());
        // In delete mode a click marks the card, so no activity may be started.
        card.performClick();   // marks the book instead of opening it
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The right navigation text confirms deletion; the grid, the database and the folder are
        // each waited on because the removal finishes asynchronously.
        activity.findViewById(R.id.navigation_txt_right).performClick();
        waitFor(() -> grid(activity).getChildCount() == 0);
        assertTrue(DBHelper.getInstance(app).getAllSimpleBook().isEmpty());
        waitFor(() -> !folder.exists());
        assertEquals(app.getString(R.string.navigation_bar_title_book), ((TextView) activity.findViewById(R.id.navigation_title)).getText().toString());
    }

    @Test
    public void newerContentOnTheServerShowsTheBadgeAndEachBadgeUpgradesItsOwnBook() {
        // The saved copies are one version behind the server's, "0" against 1 and "9" against 10,
        // so both cards should get the badge.
        addBook("0");   // the server has Content_Version 1 of book 201 and 10 of book 101
        addBook("101", "HS101-0003-CCCC", "9");
        MainActivity activity = openShelf();
        BooksAdapter books = (BooksAdapter) grid(activity).getAdapter();
        for (int i = 0; i < 2; i++) {
            // position is copied to an effectively final local so the waitFor lambdas can capture
            // it.
            int position = i;
            String id = String.valueOf(books.getItem(position).getBookID());
            String local = books.getItem(position).getContentVersion();
            waitFor(() -> grid(activity).getChildAt(position).findViewById(R.id.warning_icon).getVisibility() == View.VISIBLE);

            grid(activity).getChildAt(position).findViewById(R.id.warning_icon).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // postDownloadBook with book@<id>, delete, download again: the new copy is locked until its media arrive
            waitFor(() -> grid(activity).getChildAt(position).findViewById(R.id.progressContainer).getVisibility() == View.VISIBLE
                    && !local.equals(DBHelper.getInstance(app).getBook(id).getContentVersion()));
            // Once the new copy is saved the badge is hidden, showing each badge upgraded only its
            // own book.
            assertEquals(View.GONE, grid(activity).getChildAt(position).findViewById(R.id.warning_icon).getVisibility());
        }
        List<String> services = new ArrayList<>();
        // Drains every service the shelf started during the upgrades, in order, into one list.
        for (Intent service; (service = shadowOf(activity).getNextStartedService()) != null; ) {
            services.add(service.getComponent().getClassName());
        }
        assertTrue(services.contains(BackgroundDownloadService.class.getName()));
        // The head of the download queue holds the book at grid position 0, the one upgraded
        // first.
        assertEquals(books.getItem(0).getBookID(), Singleton.getInstance(app).getDownloadTaskQueue().peek().get(0).getBookID());
    }

    @Test
    public void downloadBroadcastsLockAndUnlockTheBookAndDictionaryProgressShows() {
        addBook("1");
        MainActivity activity = openShelf();
        // A progress of 40 below 100 keeps the book locked: its card shows "40%" and a click gives
        // the lock toast instead of opening it.
        activity.sendBroadcast(new Intent("BOOK_DOWNLOAD_FINISH").putExtra("BOOK_ID", 201).putExtra("DOWNLOAD_PROGRESS", 40));
        shadowOf(Looper.getMainLooper()).idle();
        View card = grid(activity).getChildAt(0);
        assertEquals("40%", ((TextView) card.findViewById(R.id.book_download_progress)).getText().toString());
        card.performClick();
        assertEquals(app.getString(R.string.download_book_lock), ShadowToast.getTextOfLatestToast());

        // Progress 100 unlocks the book, so the progress overlay hides and a click opens
        // UnitsActivity.
        activity.sendBroadcast(new Intent("BOOK_DOWNLOAD_FINISH").putExtra("BOOK_ID", 201).putExtra("DOWNLOAD_PROGRESS", 100));
        shadowOf(Looper.getMainLooper()).idle();
        card = grid(activity).getChildAt(0);
        assertEquals(View.GONE, card.findViewById(R.id.progressContainer).getVisibility());
        card.performClick();
        assertEquals(UnitsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Dictionary progress is shown in the status line as the downloading text followed by the
        // percentage, here " 30%".
        activity.sendBroadcast(new Intent("BOOK_DOWNLOAD_DICTIONARY").putExtra("PROGRESS", 30));
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = activity.findViewById(R.id.downloadingStatusTextView);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(app.getString(R.string.dictionary_audio_downloading) + " 30%", status.getText().toString());

        activity.sendBroadcast(new Intent("BOOK_DOWNLOAD_DICTIONARY_FINISH"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(app.getString(R.string.dictionary_download_finish), status.getText().toString());
        // The finished message stays visible at first and is hidden within three seconds of Looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, status.getVisibility());
    }
}
