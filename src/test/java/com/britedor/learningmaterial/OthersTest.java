/*
 * Drives the menu screen through Robolectric against a live server whose base URL comes from a
 * system property. Before each test, signedIn calls the server's authorization API on a worker
 * thread and saves the returned token, key and UUID together with the user, as a finished survey
 * would. The private helpers build the menu activity, tap a row of its RecyclerView by adapter
 * position, and open the serial dialog (row 1) and confirm it with a given serial. Waiting, and
 * following the screens an activity starts, come from SignInFlow, whose waitUntil runs the main
 * looper while server replies arrive from other threads.
 */
package com.britedor.learningmaterial;

import static com.britedor.learningmaterial.SignInFlow.app;
import static com.britedor.learningmaterial.SignInFlow.click;
import static com.britedor.learningmaterial.SignInFlow.follow;
import static com.britedor.learningmaterial.SignInFlow.newEmail;
import static com.britedor.learningmaterial.SignInFlow.started;
import static com.britedor.learningmaterial.SignInFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.Component.jDialog;
import com.britedor.learningmaterial.ext.IntentKt;
import com.britedor.learningmaterial.gcm.QuickstartPreferences;
import com.britedor.learningmaterial.gcm.RegistrationIntentService;
import com.britedor.learningmaterial.model.BookModel;
import com.britedor.learningmaterial.model.UserModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The menu screen (news, serial entry, introduction, logout) and push registration, against the
 * stand-in server, for a user who finished the survey.
 */
@RunWith(RobolectricTestRunner.class)
public class OthersTest {

    /**
     * Base URL that paths such as media/placeholder.png and api/news are appended to directly, so
     * it is expected to end with a slash.
     */
    private static final String SERVER = System.getProperty("learningmaterial.server");
    /**
     * Built fresh in signedIn; the tests read its e-mail and its profile picture URL.
     */
    private UserModel user;

    /** Signs in as the survey does: the server's token, key and UUID saved, the user stored. */
    @Before
    public void signedIn() throws Exception {
        // Blocks for up to 60 seconds until the server accepts connections, so the authorization
        // call below does not fail on a server that is still starting.
        ServerReady.await();
        user = SignInFlow.user("Ivy", newEmail("ivy"));
        user.setProfileURL(SERVER + "media/placeholder.png");
        // Slots for token, key and UUID in that order. An array is used because a lambda can only
        // capture effectively final locals but may still write into their elements.
        String[] auth = new String[3];
        // The call runs on its own thread and is awaited with join, keeping the test thread free.
        Thread signIn = new Thread(() -> ApiManager.postUserAuthorization(app(), user,
                (ok, message, token, key, uuid) -> { auth[0] = token; auth[1] = key; auth[2] = uuid; }));
        signIn.start();
        // Waits at most 15 seconds. Once the thread has ended, join makes its writes to auth
        // visible here.
        signIn.join(15_000);
        Singleton saved = Singleton.getInstance(app());
        // permissionsDeniedOnASerialSignsOut later overwrites this AccessToken entry with
        // "expired".
        saved.putStringSharedPreference("AccessToken", auth[0]);
        saved.putStringSharedPreference("UserKey", auth[1]);
        saved.putStringSharedPreference("User_UUID", auth[2]);
        saved.setUserRawData(user);
        // Together with setUserRawData and app().setUser, this sets the signed-in state that
        // serialEntryWorksForAUserSignedInWithoutAStoredModel partly clears again.
        saved.setIsRegisterFinish(true);
        app().setUser(user);
    }

    private static OthersActivity menu() {
        // setup runs create, start and resume, so the RecyclerView already has its rows when
        // tapItem looks them up.
        return Robolectric.buildActivity(OthersActivity.class).setup().get();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out. As the tests
     * show, position 0 opens the news, 1 the serial dialog and 2 the introduction.
     */
    private static void tapItem(OthersActivity menu, int position) {
        RecyclerView items = menu.findViewById(R.id.others_recycleview);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Returns the dialog whether or not the confirm closed it, so callers can check isShowing.
     * getLatestDialog is the one the tap on row 1 just opened.
     */
    private static jDialog serialDialog(OthersActivity menu, String serial) {
        tapItem(menu, 1);
        jDialog dialog = (jDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.j_dialog_serial_box)).setText(serial);
        dialog.findViewById(R.id.j_dialog_confirm).performClick();
        return dialog;
    }

    /**
     * Covers the route from the bookshelf tab to the menu: the three row labels, the profile
     * picture, the external link, the news page with its progress dialog, and the offline alert.
     */
    @Test
    public void bookshelfMenuTabOpensTheMenuWithPictureItemsAndNews() throws Exception {
        MainActivity shelf = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(shelf, R.id.tab_menu_group);
        OthersActivity menu = follow(shelf, OthersActivity.class);

        String[] names = app().getResources().getStringArray(R.array.others_page_items);
        RecyclerView items = menu.findViewById(R.id.others_recycleview);
        assertEquals(3, items.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            TextView text = items.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txt_others_item_text);
            assertEquals(names[i], text.getText().toString());
        }
        // The picture from signedIn loads asynchronously, so the wait runs the looper until the
        // image loader's memory cache holds a bitmap for that URI.
        waitUntil(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(user.getProfilePicURL(),
                ImageLoader.getInstance().getMemoryCache()).isEmpty());

        // Tapping the menu tab while already on the menu starts an ACTION_VIEW intent for a link
        // on host shortlink.example.
        click(menu, R.id.tab_menu_group);
        Intent web = started(menu);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("shortlink.example", web.getData().getHost());

        tapItem(menu, 0);
        NewsActivity news = follow(menu, NewsActivity.class);
        String page = shadowOf((WebView) news.findViewById(R.id.news_webview)).getLastLoadedUrl();
        assertEquals(SERVER + "api/news", page);
        // A real HTTP request from the test JVM checks that the URL the WebView was given answers
        // 200 with HTML.
        HttpURLConnection served = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, served.getResponseCode());
        assertTrue(served.getContentType().startsWith("text/html"));
        WebView view = news.findViewById(R.id.news_webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Each link shows a progress dialog. Cancelling the first must not stop the second link
        // from showing one again.
        client.shouldOverrideUrlLoading(view, page);
        ShadowDialog.getLatestDialog().cancel();
        client.shouldOverrideUrlLoading(view, page);
        assertTrue("the next link shows its progress again", ShadowDialog.getLatestDialog().isShowing());

        // With no active network info the screen counts as offline, so the news row must show the
        // alert and start nothing.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapItem(menu, 0);
        AlertDialog alert = SignInFlow.alertShown();
        assertEquals(app().getString(R.string.alert_network_not_available), shadowOf(alert).getTitle().toString());
        // getNextStartedActivity also removes what it returns. Null means nothing was started
        // after the news screen was followed.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void serialEntryDownloadsItsBookToTheShelfOnce() throws Exception {
        OthersActivity menu = menu();
        jDialog dialog = serialDialog(menu, "");
        assertEquals(app().getString(R.string.alert_serial_no_entering), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog = serialDialog(menu, "HS101-0002-BBBB");
        assertFalse(dialog.isShowing());
        Intent shelf = started(menu);
        assertEquals(MainActivity.class.getName(), shelf.getComponent().getClassName());
        assertEquals(2, IntentKt.getCustomFlags(shelf));
        // The server answers this serial with book ID 101, and the book is kept as locked.
        assertEquals(101, menu.getDownloadSerialBook().getBookID());
        assertTrue(menu.getDownloadSerialBook().isBookLock());
        assertEquals(101, app().getBooks().get(0).getBookID());
        waitUntil(menu::isFinishing);
        assertEquals(app().getString(R.string.download_running_in_background), ShadowToast.getTextOfLatestToast());

        // A fresh menu while the app's book list still holds book 101 from the first entry.
        OthersActivity again = menu();
        serialDialog(again, "HS101-0002-BBBB");
        AlertDialog alert = SignInFlow.alertShown();
        assertEquals(app().getString(R.string.alert_book_already_exist), shadowOf(alert).getTitle().toString());
        assertEquals(1, app().getBooks().size());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void serialEntryWorksForAUserSignedInWithoutAStoredModel() throws Exception {
        app().setUser(null);
        Singleton.getInstance(app()).setUserRawData(null);
        OthersActivity menu = menu();
        serialDialog(menu, "book@201");
        Intent shelf = started(menu);
        assertEquals(2, IntentKt.getCustomFlags(shelf));
        assertEquals(201, menu.getDownloadSerialBook().getBookID());
    }

    @Test
    public void permissionsDeniedOnASerialSignsOut() throws Exception {
        // A token the server refuses, so confirming the permission-denied alert must sign out and
        // leave the saved user data empty.
        Singleton.getInstance(app()).putStringSharedPreference("AccessToken", "expired");
        OthersActivity menu = menu();
        serialDialog(menu, "HS101-0002-BBBB");
        AlertDialog alert = SignInFlow.alertShown();
        assertEquals(app().getString(R.string.alert_permission_deny), shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        follow(menu, WelcomeActivity.class);
        assertFalse(app().isLogin());
        assertEquals("", Singleton.getInstance(app()).getUserRawData());
    }

    @Test
    public void introductionOpensAndReturns() throws Exception {
        OthersActivity menu = menu();
        tapItem(menu, 2);
        IntroActivity intro = follow(menu, IntroActivity.class);
        assertEquals(0, IntentKt.getCustomFlags(intro.getIntent()));
        assertEquals(app().getString(R.string.intro_text), ((TextView) intro.findViewById(R.id.intro_text)).getText().toString());
        click(intro, R.id.ic_navigation_back_parent);
        assertTrue(intro.isFinishing());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void logoutDeletesTheBooksAndStaysSignedOut() throws Exception {
        // Filled by the callback on the download thread and read after join, the same way auth is
        // read in signedIn.
        BookModel[] book = new BookModel[1];
        Thread download = new Thread(() -> ApiManager.postDownloadBook(app(), "201", user.getEmail(), "", "",
                (ok, message, model) -> book[0] = model));
        download.start();
        download.join(15_000);
        DBHelper.getInstance(app()).addBook(book[0]);
        File folder = new File(app().getFilesDir(), "201");
        // Both calls return true only when the folder and file are newly created, so leftovers
        // make this fail early. The file lets the deletion be observed.
        assertTrue(folder.mkdirs() && new File(folder, "cover.png").createNewFile());
        // Reloads the app's in-memory list from the database, so the menu starts with the one
        // book.
        app().setBooks(DBHelper.getInstance(app()).getAllSimpleBook());
        assertEquals(1, app().getBooks().size());

        OthersActivity menu = menu();
        click(menu, R.id.btn_logout);
        AlertDialog confirm = SignInFlow.alertShown();
        assertEquals(app().getString(R.string.alert_logout), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        follow(menu, WelcomeActivity.class);
        // The folder is deleted asynchronously, so the wait keeps the looper running until it is
        // gone.
        waitUntil(() -> !folder.exists());
        assertTrue(DBHelper.getInstance(app()).getAllSimpleBook().isEmpty());
        assertNull(app().getCurrentUser());

        // Re-running the Application's onCreate shows the sign-out was saved, not only kept in
        // memory. The welcome screen then stays and starts nothing.
        SignInFlow.restart();
        assertFalse(app().isLogin());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertFalse(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void bookshelfStartsPushRegistration() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records a started service instead of running it, so the intent is taken here
        // and handled by hand below.
        Intent registration = shadowOf(app()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());

        boolean[] complete = new boolean[1];
        // The receiver is registered before handleIntent, so the completion broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete[0] = true;
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
        // handleIntent runs the service's work on the test thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        waitUntil(() -> complete[0]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));

        // The stored token is looked up under "token|", the sender ID and "|GCM". The topic set
        // saved under that token must be exactly /topics/global.
        SharedPreferences tokens = app().getSharedPreferences("com.google.android.gms.iid.stand-in", Context.MODE_PRIVATE);
        String token = tokens.getString("token|" + app().getString(R.string.gcm_defaultSenderId) + "|GCM", "");
        Set<String> topics = app().getSharedPreferences("com.google.android.gms.gcm.stand-in", Context.MODE_PRIVATE)
                .getStringSet(token, null);
        assertEquals(Collections.singleton("/topics/global"), topics);
    }
}
