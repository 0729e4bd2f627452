/*
 * Prepares every vocabulary test: it waits on ServerReady, and makes Robolectric's media player
 * give any file a 600,000 ms length with no preparation delay. A clip therefore never ends within
 * a test's idles unless finishClip invokes the completion listener. It then downloads book 201 for
 * a new user. Its helpers walk the units screen to the vocabulary intent, route started service
 * intents to a single AudioPlayerService, end clips on demand and read rows and preferences. The
 * service is created lazily on the first matching intent and destroyed in tearDown, so each test
 * owns one instance.
 */
package com.britedor.learningmaterial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.model.BookModel;
import com.britedor.learningmaterial.model.TaskModel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The vocabulary tests' starting point: the free book 201 (one unit: apple, happy, window) downloaded from
 * the stand-in server as MainActivity does it (postDownloadBook, DBHelper.addBook, the media files through
 * BackgroundDownloadService's task), the unit selected on the units screen and its vocabulary button tapped.
 * It also plays the system's part for AudioPlayerService: the intents the screens start go to one running
 * service.
 */
final class VocabFixture {

    static final int BOOK = 201;

    final Application app;
    private ServiceController<AudioPlayerService> service;

    VocabFixture(Application app) throws Exception {
        this.app = app;
        ServerReady.await();
        // Robolectric's media player plays any file; a clip ends when the test says so (finishClip).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // nanoTime makes the user address differ from one fixture to the next.
        downloadBook(app, BOOK, "vocab" + System.nanoTime() + "@mail.test", "");
    }

    /** Downloads a book as MainActivity does it: postDownloadBook, DBHelper.addBook, the media through BackgroundDownloadService. */
    static void downloadBook(Application app, int bookId, String user, String serial) throws Exception {
        BookModel[] book = new BookModel[1];
        // The request runs on its own thread and the callback stores the book in a one-element
        // array, since a lambda cannot assign a local; join gives up after 30 s, leaving null for
        // the assert below.
        Thread call = new Thread(() -> ApiManager.postDownloadBook(app, String.valueOf(bookId), user, serial, "", (ok, reason, b) -> book[0] = b));
        call.start();
        call.join(30_000);
        assertNotNull("book " + bookId + " downloads", book[0]);
        DBHelper.getInstance(app).addBook(book[0]);
        Singleton.getInstance(app).putDownloadTaskToQueue(book[0], "BOOK_DOWNLOAD_FINISH");
        BackgroundDownloadService downloader = Robolectric.setupService(BackgroundDownloadService.class);
        // The queued tasks are polled once and each DownloadTask's call runs on the test thread,
        // so every media file exists before this returns, and any failed file fails the test here.
        for (TaskModel task : Singleton.getInstance(app).getDownloadTaskQueue().poll()) {
            assertTrue(downloader.new DownloadTask(task).call().getDownloadSuccessful());
        }
    }

    /** The units screen of book 201, its unit selected, the vocabulary button tapped: the intent it starts. */
    Intent vocabularyFromUnitsScreen() {
        Intent units = new Intent(app, UnitsActivity.class).putExtra("BOOK_ID", BOOK);
        UnitsActivity activity = Robolectric.buildActivity(UnitsActivity.class, units).setup().get();
        idle(300);
        RecyclerView list = activity.findViewById(R.id.units_recycleview);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.btn_memory_vocab).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** Hands the intents the screens started to the running AudioPlayerService, as the system does. */
    AudioPlayerService deliverToService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services, or with no component, are taken off the queue and
            // dropped.
            if (intent.getComponent() == null || !AudioPlayerService.class.getName().equals(intent.getComponent().getClassName())) continue;
            // Only the first matching intent builds and creates the service; every intent, that
            // one included, reaches the same instance through onStartCommand, so its player and
            // state carry over between calls.
            if (service == null) service = Robolectric.buildService(AudioPlayerService.class, intent).create();
            service.get().onStartCommand(intent, 0, 1);
        }
        // Null if no intent for the service has been started yet.
        return service == null ? null : service.get();
    }

    /** Ends the test's service, as the system does when the app goes. */
    void tearDown() {
        if (service != null) service.destroy();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The clip the player plays comes to its end; the service then waits its second, the main thread free, and starts the next one. */
    void finishClip(MediaPlayer player) {
        shadowOf(player).invokeCompletionListener();
        deliverToService();
        // Right after completion the next clip must not be playing yet; the one-second idle then
        // runs the delayed start, and a shorter idle would leave the next assertPlaying seeing the
        // old clip.
        assertFalse("the next clip waits its second", player.isPlaying());
        idle(1000);
    }

    static View row(Activity activity, int recyclerId, int position) {
        RecyclerView list = activity.findViewById(recyclerId);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, and
        // this line then throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }


    static int prefInt(Application app, String key) {
        // A key that was never written reads as 0.
        return Singleton.getInstance(app).sharedPreferences.getInt(key, 0);
    }
}
