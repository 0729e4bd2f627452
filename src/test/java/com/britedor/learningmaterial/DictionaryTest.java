/*
 * Tests the dictionary feature under Robolectric, with every test first waiting for the local
 * server: downloading the word list and its audio, type-ahead search, the entry screen, and the
 * bookshelf's hooks into the download. The call helper runs an ApiManager request on a plain
 * thread and blocks until its callback has handed back a value. storeDictionary and storeFreeBook
 * use it to write server data into the DBHelper singleton, so screens built afterwards read that
 * data. Screens come from Robolectric's activity controllers, and the main looper is idled by hand
 * to run posted work. Started services and activities are read back from the application's shadow,
 * because the framework only records them.
 */
package com.britedor.learningmaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.ext.IntentKt;
import com.britedor.learningmaterial.model.BookModel;
import com.britedor.learningmaterial.model.UserModel;
import com.britedor.learningmaterial.model.VocabModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The dictionary: its download, the type-ahead search, and an entry, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields reach the same application, and db is the singleton the screens under test read,
     * so rows written by the helpers are the rows those screens see.
     */
    private final DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void server() throws Exception {
        // Each test makes requests, so it blocks here until ServerReady reports the server up.
        ServerReady.await();
    }

    /** Runs an ApiManager call on a thread without a Looper, where its callback has run when it returns. */
    private static <T> T call(Consumer<Consumer<T>> request) throws InterruptedException {
        // The callback may set this from the request thread, and join below orders that write
        // before the read on the test thread.
        AtomicReference<T> result = new AtomicReference<>();
        // The request gets result::set as the consumer its own ApiManager callback must call with
        // the value to hand back.
        Thread thread = new Thread(() -> request.accept(result::set));
        thread.start();
        // join gives up after 30 seconds without failing by itself, but a callback that never ran
        // leaves the reference null and fails the check below.
        thread.join(30_000);
        // A null here means the callback did not run or passed null, so callers use the returned
        // value without checking it again.
        assertNotNull("the callback ran", result.get());
        return result.get();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 60 seconds and idles the main looper each round so posted
        // work can move the condition. The condition is checked before the first idle, so a
        // condition that is already true returns without idling at all.
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean(); Thread.sleep(20)) {
            // The deadline is asserted before each idle, so a hang fails with "in time" instead of
            // blocking the whole run.
            assertTrue("in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The server's dictionary pages, stored as DownloadDictionaryActivity stores them. */
    private void storeDictionary() throws InterruptedException {
        // range holds the start and end of the next page as strings. It is an array so the lambda
        // below can read it, because a captured local must be effectively final.
        String[] range = {"0", "20"};
        // Each reply supplies the next range, and an empty start ends the loop. The first request
        // asks for "0" to "20", and pages are fetched until one reply's next start is empty.
        while (!range[0].isEmpty()) {
            // words, start and end are packed into one Object array so call can return them as a
            // single value; ok and message are dropped.
            Object[] page = call(done -> ApiManager.getDictionaryData(app, range[0], range[1],
                    (ok, message, words, start, end) -> done.accept(new Object[] {words, start, end})));
            // Every page is stored under version "2024.1", the version the download test later
            // expects in the database.
            db.addDictionaryData((List<VocabModel>) page[0], "2024.1");
            range[0] = (String) page[1];
            range[1] = (String) page[2];
        }
    }

    /** Signs a user in and stores the free book 201, as the download screen and the shelf do. */
    private void storeFreeBook() throws InterruptedException {
        UserModel user = new UserModel();
        // nanoTime gives each run an address that no earlier run has signed up with.
        user.setEmail("dict" + System.nanoTime() + "@mail.test");
        user.setName("Dora");
        // Only the token and the key are kept from the authorisation reply; ok, message and uuid
        // are not used here.
        Object[] auth = call(done -> ApiManager.postUserAuthorization(app, user,
                (ok, message, token, key, uuid) -> done.accept(new Object[] {token, key})));
        // The token and key are in the preferences before the book request below starts, because
        // call has already joined the sign-in thread.
        Singleton.getInstance(app).putStringSharedPreference("AccessToken", (String) auth[0]);
        Singleton.getInstance(app).putStringSharedPreference("UserKey", (String) auth[1]);
        // Book 201 is requested with two empty string arguments. The BookModel handed back must be
        // non-null for call to pass, and it is stored as the shelf stores it.
        BookModel book = call(done -> ApiManager.postDownloadBook(app, "201", user.getEmail(), "", "",
                (ok, message, downloaded) -> done.accept(downloaded)));
        db.addBook(book);
    }

    @Test
    public void downloadStoresEveryPageQueuesAndFetchesTheAudio_thenTheSameVersionDownloadsNothing() throws Exception {
        // setup runs create, start and resume, so the screen begins its work straight away without
        // further calls.
        ActivityController<DownloadDictionaryActivity> controller = Robolectric.buildActivity(DownloadDictionaryActivity.class).setup();
        Activity screen = controller.get();
        // The finish dialog's title marks the end of the download. The wait needs both an alert
        // and this title, so an earlier alert does not end it.
        String finished = app.getString(R.string.dictionary_background_download_title);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && finished.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Pausing and resuming runs onResume again. The next assertion needs the finish dialog to
        // stay the latest alert, so a resume must not open a new one.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("coming back checks the version no more", finished,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("2024.1", db.getDictionaryVocabVersion());
        // All 32 words are stored, and each has one audio download task queued that has not run
        // yet.
        assertEquals(32, db.getDictionaryVocabCount());
        assertEquals(32, db.getDictionaryTask().size());
        // The progress label reaches 100% once every page is stored.
        assertEquals("100%", ((TextView) screen.findViewById(R.id.txt_progress)).getText().toString());

        // Robolectric only records the service start, so the recorded intent is taken here and
        // used to run the service by hand below.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DictionaryDownloadService.class.getName(), service.getComponent().getClassName());
        // create followed by handleIntent runs the service's intent handling on the test thread
        // with the recorded intent.
        IntentServiceController<DictionaryDownloadService> audio = Robolectric.buildIntentService(DictionaryDownloadService.class, service).create().handleIntent();
        // Once the handler returns, at least the apple audio file exists with content; the rest of
        // the queue is awaited next.
        assertTrue(new File(app.getFilesDir() + "/493", "dict-apple.wav").length() > 0);
        // handleIntent returning does not prove the task table is empty, so the looper is idled
        // until every task row is gone.
        idleUntil(() -> db.getDictionaryTask().isEmpty());
        audio.destroy();   // its download threads end with it
        // The service's executor and dbExecutor fields are read by reflection, and destroy must
        // have shut both of them down.
        assertTrue(((ExecutorService) ReflectionHelpers.getField(audio.get(), "executor")).isShutdown()
                && ((ExecutorService) ReflectionHelpers.getField(audio.get(), "dbExecutor")).isShutdown());
        List<String> states = new ArrayList<>();
        // Every broadcast the app sent is collected by action. Both the finish action and the
        // download-state action must appear at least once.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) states.add(sent.getAction());
        assertTrue(states.contains("BOOK_DOWNLOAD_DICTIONARY_FINISH"));
        assertTrue(states.contains("DOWNLOAD_STATE"));
        int finishDialogs = 0;
        // Counts the finish dialogs shown over the whole test, so neither the resume nor anything
        // after it may show that dialog a second time.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof android.app.AlertDialog
                    && finished.equals(shadowOf((android.app.AlertDialog) shown).getTitle().toString())) finishDialogs++;
        }
        assertEquals(1, finishDialogs);

        // Clearing the recorded dialogs keeps the first launch's dialogs out of what the second
        // launch is judged by.
        ShadowDialog.reset();
        Activity again = Robolectric.buildActivity(DownloadDictionaryActivity.class).setup().get();
        // With version "2024.1" already stored, a second launch must finish on its own. The
        // unchanged count of 32 and the absence of any service start show that nothing was
        // downloaded.
        idleUntil(again::isFinishing);
        assertEquals(32, db.getDictionaryVocabCount());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void searchSuggestsAsYouType_noMatchRow_searchKeyOpensFirstMatch_andTabs() throws Exception {
        // The search reads the stored dictionary, so the dictionary is filled through the API
        // first rather than through the download screen.
        storeDictionary();
        DictionaryActivity screen = Robolectric.buildActivity(DictionaryActivity.class).setup().get();
        EditText input = screen.findViewById(R.id.etxt_dictionary_input);
        RecyclerView list = screen.findViewById(R.id.dictionary_recycleview);

        input.setText("zq");
        shadowOf(Looper.getMainLooper()).idle();
        // A query with no match still gives one row, the no-match row, rather than an empty list.
        assertEquals(1, list.getAdapter().getItemCount());
        // RecyclerView creates child views only during layout, so the list is measured and laid
        // out before getChildAt can return a row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(app.getString(R.string.dictionary_search_no_match),
                ((TextView) list.getChildAt(0).findViewById(R.id.txt_dictionary_vocab)).getText().toString());
        list.getChildAt(0).performClick();
        // Tapping the no-match row must open nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());

        input.setText("bo");
        shadowOf(Looper.getMainLooper()).idle();
        // The list is laid out again so its rows show the new adapter data; the earlier measure is
        // kept.
        list.layout(0, 0, 480, 800);
        // "book" is the first suggestion for "bo", and the cancel control becomes visible once the
        // field has text.
        assertEquals("book", ((TextView) list.getChildAt(0).findViewById(R.id.txt_dictionary_vocab)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_dictionary_cancel_parent).getVisibility());
        // The search key opens the entry for the first suggestion and passes that word as
        // search_vocab, even though "bo" itself is not a word.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(DictionaryResultActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("book", opened.getStringExtra("search_vocab"));

        screen.findViewById(R.id.img_dictionary_cancel_parent).performClick();
        // Cancel clears the suggestions to an empty list, not to the no-match row.
        assertEquals(0, list.getAdapter().getItemCount());

        // The two arrays are parallel: tapping ids[i] must start tabs[i].
        Class<?>[] tabs = {MainActivity.class, ExamBookSelectActivity.class, DownloadBooksActivity.class, OthersActivity.class};
        int[] ids = {R.id.tab_book_group, R.id.tab_test_group, R.id.tab_add_group, R.id.tab_menu_group};
        for (int i = 0; i < ids.length; i++) {
            screen.findViewById(ids[i]).performClick();
            assertEquals(tabs[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        // The dictionary's own tab cannot be clicked while this screen is showing.
        assertFalse(screen.findViewById(R.id.tab_dictionary_group).isClickable());
    }

    @Test
    public void entryShowsBookSourcesAlone_thenDictionaryLevel_andPlaysItsAudioOrSaysThereIsNone() throws Exception {
        // At first only the free book is stored and no dictionary, so the entry for window comes
        // from the book alone: one source row and no level.
        storeFreeBook();
        Intent window = new Intent(app, DictionaryResultActivity.class).putExtra("search_vocab", "window");
        DictionaryResultActivity onlyBook = Robolectric.buildActivity(DictionaryResultActivity.class, window).setup().get();
        assertEquals(View.VISIBLE, onlyBook.findViewById(R.id.layout_vocab_from).getVisibility());
        ListView sources = onlyBook.findViewById(R.id.lv_vocab_from);
        assertEquals(1, sources.getAdapter().getCount());
        // Source rows begin with a bullet and a space.
        assertTrue(sources.getAdapter().getItem(0).toString().startsWith("\u2022 "));
        // the section's background is not the page's white, on which the code's white rows would not show
        assertNotEquals(Color.WHITE, ((ColorDrawable) onlyBook.findViewById(R.id.layout_vocab_from).getBackground()).getColor());
        assertEquals("", ((TextView) onlyBook.findViewById(R.id.txt_vocab_level)).getText().toString());
        RecyclerView rows = onlyBook.findViewById(R.id.dictionary_result_recycleview);
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // Without an audio file the speaker icon is INVISIBLE rather than GONE, so it still takes
        // up its space in the row.
        assertEquals("no audio file", View.INVISIBLE,
                rows.getChildAt(0).findViewById(R.id.img_dictionary_result_speech).getVisibility());

        // The dictionary is added now, so apple has both a level and a book source.
        storeDictionary();
        File audio = new File(app.getFilesDir() + "/493", "dict-apple.wav");
        audio.getParentFile().mkdirs();
        // An empty file is created at the path the audio is looked up at. createNewFile returns
        // false if the file already exists, so this also needs a fresh files directory.
        assertTrue(audio.createNewFile());
        Intent apple = new Intent(app, DictionaryResultActivity.class).putExtra("search_vocab", "apple");
        DictionaryResultActivity both = Robolectric.buildActivity(DictionaryResultActivity.class, apple).setup().get();
        // apple's dictionary level is shown as "Level 1".
        assertEquals("Level 1", ((TextView) both.findViewById(R.id.txt_vocab_level)).getText().toString());
        assertEquals(1, ((ListView) both.findViewById(R.id.lv_vocab_from)).getAdapter().getCount());
        rows = both.findViewById(R.id.dictionary_result_recycleview);
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        View speaker = rows.getChildAt(0).findViewById(R.id.img_dictionary_result_speech);
        assertEquals(View.VISIBLE, speaker.getVisibility());
        // ShadowMediaPlayer needs media info for a data source before it can play it, so the file
        // is given a 500 ms length. The first tap then plays it and shows no toast.
        DataSource source = DataSource.toDataSource(audio.getPath());
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(500, 0));
        speaker.performClick();
        assertNull(ShadowToast.getLatestToast());

        // An IOException is registered for the same source, so the next tap's play fails and the
        // app shows the no-audio toast instead.
        ShadowMediaPlayer.addException(source, new java.io.IOException("unreadable"));
        speaker.performClick();
        assertEquals(app.getString(R.string.alert_audio_no_file), ShadowToast.getTextOfLatestToast());

        // borrow is in the stored dictionary but in no stored book. Its sources section is GONE,
        // unlike the speaker icon, which is only INVISIBLE.
        Intent borrow = new Intent(app, DictionaryResultActivity.class).putExtra("search_vocab", "borrow");
        assertEquals("a dictionary-only word has no sources heading", View.GONE, Robolectric.buildActivity(
                DictionaryResultActivity.class, borrow).setup().get().findViewById(R.id.layout_vocab_from).getVisibility());
    }

    @Test
    public void bookshelfOpensTheDownloadOnFlag3_offersLeftoverAudio_andShowsItsProgress() throws Exception {
        Intent flag3 = new Intent(app, MainActivity.class);
        // Custom flag 3 is set on the intent through the app's Kotlin extension, and with it the
        // shelf must start the dictionary download screen.
        IntentKt.putCustomFlags(flag3, 3);
        MainActivity shelf = Robolectric.buildActivity(MainActivity.class, flag3).setup().get();
        assertEquals(DownloadDictionaryActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());

        // A leftover task in the database makes a new shelf offer to resume. Its URL is never
        // fetched here, because the service start is only recorded, not run.
        db.addDictionaryDownloadTask(new com.britedor.learningmaterial.model.TaskModel("dict-book.wav", "http://127.0.0.1/none", 493));
        ShadowDialog.reset();
        shelf = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dictionary_resume_download_title), shadowOf(prompt).getTitle().toString());
        // The positive button accepts the resume, and idling the looper runs whatever the click
        // posted.
        prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> services = new ArrayList<>();
        // Every recorded service start is drained, because other services may have been started
        // before the dictionary one.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            services.add(String.valueOf(started.getComponent()));
        }
        // The list doubles as the failure message, so a failing run shows what was started.
        assertTrue(services.toString(), services.contains(new android.content.ComponentName(app, DictionaryDownloadService.class).toString()));

        // A progress broadcast of 40 is sent, and idling the main looper delivers it to the
        // shelf's receiver.
        shelf.sendBroadcast(new Intent("BOOK_DOWNLOAD_DICTIONARY").putExtra("PROGRESS", 40));
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = shelf.findViewById(R.id.downloadingStatusTextView);
        assertEquals(View.VISIBLE, status.getVisibility());
        // The status text is the downloading string, a space, and then the percentage.
        assertEquals(app.getString(R.string.dictionary_audio_downloading) + " 40%", status.getText().toString());
    }
}
