/*
 * Tests book downloads from the bookshelf's download tab under Robolectric. The flow runs through
 * the catalogue screen, free picks and serial checks, and ends with the books, their units and
 * their media on the shelf. Before each test a new user signs in through ApiManager on a plain
 * thread, with the token, key and UUID stored in the preferences and the user set on the
 * application. Screens links the shelf, the catalogue it started and the request code, which
 * backToShelf needs to pass the catalogue's result into the shelf's onActivityResult.
 * runDownloadService then runs each recorded BackgroundDownloadService start, and landsWithMedia
 * checks what that left in the database and on disk.
 */
package com.britedor.learningmaterial

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.britedor.learningmaterial.Component.BooksAdapter
import com.britedor.learningmaterial.Component.jDialog
import com.britedor.learningmaterial.model.BookModel
import com.britedor.learningmaterial.model.UserModel
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.concurrent.thread

/**
 * Download books as a user does it, from the shelf, against the stand-in server that mvn test
 * starts: the catalogue, free and serial books, the serial tab, and the books landing on the shelf
 * with their media. Robolectric records started services without running them: the test runs
 * BackgroundDownloadService for each start, as Android would.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadBooksTest {

    private val app = RuntimeEnvironment.getApplication() as GoGoGoApplication
    /**
     * A getter, so each use calls Singleton.getInstance again instead of keeping one instance for
     * the whole test.
     */
    private val prefs get() = Singleton.getInstance(app)
    /**
     * nanoTime makes the address new on each run, so every test signs up a user no earlier run has
     * used.
     */
    private val mail = "download${System.nanoTime()}@mail.test"

    @Before
    fun signIn() {
        ServerReady.await()
        val user = UserModel().apply { setEmail(mail); setName("Dee"); setMemberType(Constants.MemberType.HS) }
        // signedIn is written on the request thread and read after join, and join makes that write
        // visible to the test thread.
        var signedIn = false
        thread {
            // signedIn becomes true only if the callback runs with ok true before the thread ends
            // or the 30 seconds pass.
            ApiManager.postUserAuthorization(app, user) { ok, _, token, key, uuid ->
                prefs.putStringSharedPreference("AccessToken", token)
                prefs.putStringSharedPreference("UserKey", key)
                prefs.putStringSharedPreference(Constants.USER_UUID, uuid)
                signedIn = ok
            }
        }.join(30_000)
        assertTrue(signedIn)
        // setUser runs only after the sign-in has been asserted, so no test starts with a user
        // whose token was not stored.
        app.setUser(user)
    }

    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            // The looper is idled before each check, so a condition that only needs posted work
            // passes in the first round. After 60 seconds the failure names what was awaited.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * Keeps the shelf, the catalogue it started and the request code together, because backToShelf
     * needs all three to deliver the result.
     */
    private class Screens(val shelf: MainActivity, val download: DownloadBooksActivity, val requestCode: Int)

    /** The shelf's download tab opens the catalogue for a result; the catalogue's first tab loads. */
    private fun openCatalogue(): Screens {
        val shelf = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shelf.findViewById<View>(R.id.tab_add_group).performClick()
        /**
         * The catalogue is started for a result. Its recorded intent builds the catalogue, and its
         * request code is kept for the result.
         */
        val started = shadowOf(shelf).nextStartedActivityForResult
        assertEquals(DownloadBooksActivity::class.java.name, started.intent.component!!.className)
        val download = Robolectric.buildActivity(DownloadBooksActivity::class.java, started.intent).setup().get()
        /**
         * The catalogue has loaded once its progress dialog is no longer showing.
         */
        until("the catalogue") { !download.isShowingProgressDialog }
        return Screens(shelf, download, started.requestCode)
    }

    private fun adapter(d: DownloadBooksActivity) =
        d.findViewById<RecyclerView>(R.id.recyclerView).adapter as BooksAdapter

    /**
     * Gives the book IDs in the adapter's current order, which tapBook uses as positions.
     */
    private fun shown(d: DownloadBooksActivity) = adapter(d).getItems().map { it.bookID }

    private fun selectTab(d: DownloadBooksActivity, text: String): List<Int> {
        // The tab is picked by its text, and first throws if no tab has that text. The catalogue
        // counts as loaded when the progress dialog is gone.
        val tabs = d.findViewById<TabLayout>(R.id.tabLayout)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == text }.select()
        until("the $text tab") { !d.isShowingProgressDialog }
        return shown(d)
    }

    private fun tapBook(d: DownloadBooksActivity, bookId: Int) {
        val list = d.findViewById<RecyclerView>(R.id.recyclerView)
        // An exact 1080 by 1920 measure and layout lets the RecyclerView bind its rows, so a
        // holder exists for the tapped position. A book that is not shown gives index -1 and a
        // null holder, which fails at !!.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(shown(d).indexOf(bookId))!!.itemView.performClick()
    }

    /** Runs the download service for each start the app asked for so far, as Android would. */
    private fun runDownloadService() {
        // runs counts the download service runs and also gives each startCommand its own start ID,
        // starting at 1.
        var runs = 0
        while (true) {
            val start = shadowOf(app).nextStartedService ?: break
            // Starts of other services are skipped, and the loop ends once no recorded start is
            // left.
            if (start.component?.className != BackgroundDownloadService::class.java.name) continue
            Robolectric.buildService(BackgroundDownloadService::class.java, start).create().startCommand(0, ++runs)
        }
        // At least one download service start must have been recorded.
        assertTrue(runs > 0)
    }

    private fun latestAlert() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * The serial prompt is the app's jDialog, and the cast fails if some other dialog is the
     * latest.
     */
    private fun latestSerialDialog(): jDialog = ShadowDialog.getLatestDialog() as jDialog

    private fun enterSerial(dialog: jDialog, serial: String) {
        dialog.findViewById<EditText>(R.id.j_dialog_serial_box).setText(serial)
        dialog.findViewById<View>(R.id.j_dialog_confirm).performClick()
    }

    /** The catalogue's result goes back to the shelf, which downloads the books it names. */
    private fun backToShelf(s: Screens) {
        until("the catalogue to close") { s.download.isFinishing }
        // The catalogue must finish with RESULT_OK. Its result intent is then passed to the shelf
        // by hand, because Robolectric does not deliver a finished activity's result itself.
        assertEquals(Activity.RESULT_OK, shadowOf(s.download).resultCode)
        shadowOf(s.shelf).callOnActivityResult(s.requestCode, Activity.RESULT_OK, shadowOf(s.download).resultIntent)
    }

    private fun shelfBook(id: Int): BookModel? = app.books.firstOrNull { it.bookID == id }

    /** The shelf's book gets its units from the server, its media are fetched, and it unlocks. */
    private fun landsWithMedia(id: Int) {
        // Units on the shelf's copy of the book show the server data has arrived. The book must
        // still be locked at that point, before its media are fetched.
        until("book $id from the server") { shelfBook(id)?.units?.isNotEmpty() == true }
        assertTrue(shelfBook(id)!!.isBookLock)
        runDownloadService()
        until("book $id to unlock") { shelfBook(id)?.isBookLock == false }
        val db = DBHelper.getInstance(app)
        val units = db.getUnit(id)
        // Every unit has words, and every word has a sentence and non-empty English and Chinese
        // audio under the book's ID folder.
        assertTrue(units.isNotEmpty() && units.all { it.vocabs.isNotEmpty() })
        for (vocab in units.flatMap { it.vocabs }) {
            assertTrue(vocab.englishVocab, vocab.englishSentence.isNotEmpty())
            for (audio in listOf(vocab.englishVocabMP3.name, vocab.chineseVocabMP3.name)) {
                assertTrue(audio, File(app.filesDir, "$id/$audio").length() > 0)
            }
        }
        val readings = units.flatMap { it.readings }
        assertTrue(readings.isNotEmpty())
        // For each reading only the first sentence audio is checked, and only that the file
        // exists.
        assertTrue(readings.all { File(app.filesDir, "$id/${it.sentenceMP3[0].name}").exists() })
    }

    @Test
    fun catalogueShowsEachTabsBooksNotOnTheShelfWithTheirCovers() {
        // Book 102 is put on the shelf before the catalogue opens, so the catalogue must leave it
        // out and the first tab shows only 101.
        app.books.add(BookModel().apply { bookID = 102 })
        val s = openCatalogue()
        assertEquals(listOf(101), shown(s.download))
        // The download service is run before waiting, so the cover download it was asked for can
        // complete.
        runDownloadService()
        until("the cover to show") {
            s.download.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)
                ?.itemView?.findViewById<View>(R.id.cover_books_cardview)?.visibility == View.VISIBLE
        }
        assertTrue(File(app.filesDir, "101/cover-101.png").length() > 0)
        // One of the other tabs lists no books, and the last lists only the free book 201.
        assertEquals(listOf<Int>(), selectTab(s.download, "技高"))
        assertEquals(listOf(201), selectTab(s.download, "參考書"))
    }

    @Test
    fun freeBookLandsOnTheShelfWithItsMedia() {
        val s = openCatalogue()
        assertEquals(listOf(201), selectTab(s.download, "參考書"))
        tapBook(s.download, 201)
        // Tapping a free book selects it at once, without any serial prompt.
        assertTrue(adapter(s.download).getItems()[0].bookSelected)
        s.download.findViewById<View>(R.id.navigation_txt_right).performClick()
        // The first alert's OK confirms the download, the looper runs what that click posted, and
        // a second alert's OK lets the catalogue finish, which backToShelf waits for.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        backToShelf(s)
        landsWithMedia(201)
    }

    @Test
    fun serialBookAsksForItsSerialRefusesAWrongOneAndDownloadsWithTheRightOne() {
        val s = openCatalogue()
        tapBook(s.download, 101)
        until("the serial prompt") { ShadowDialog.getLatestDialog() is jDialog }
        // The server refuses this serial: an alert with the refusal title appears and the book
        // stays unselected.
        enterSerial(latestSerialDialog(), "HS101-9999-ZZZZ")
        until("the refusal") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("序號錯誤，請重新輸入", shadowOf(latestAlert()).title)
        assertFalse(adapter(s.download).getItems()[0].bookSelected)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        tapBook(s.download, 101)
        // The prompt must be showing again, not just be the jDialog left over from the first try.
        until("the serial prompt again") { ShadowDialog.getLatestDialog().let { it is jDialog && it.isShowing } }
        enterSerial(latestSerialDialog(), "HS101-0001-AAAA")
        // With the right serial the book is selected once the server check has ended.
        until("the book to be picked") { adapter(s.download).getItems()[0].bookSelected && !s.download.isShowingProgressDialog }
        s.download.findViewById<View>(R.id.navigation_txt_right).performClick()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        backToShelf(s)
        // The result passed to the shelf carries the serial inside its DOWNLOAD_BOOK extra.
        assertTrue(shadowOf(s.download).resultIntent.getStringExtra("DOWNLOAD_BOOK")!!.contains("HS101-0001-AAAA"))
        landsWithMedia(101)
    }

    @Test
    fun serialTabDownloadsTheBookItsSerialBelongsTo() {
        val s = openCatalogue()
        s.download.findViewById<View>(R.id.tab_serial_group).performClick()
        val prompt = latestSerialDialog()
        enterSerial(prompt, "")
        // An empty serial shows a toast and keeps the prompt open.
        assertEquals(app.getString(R.string.alert_serial_no_entering), ShadowToast.getTextOfLatestToast())
        assertTrue(prompt.isShowing)
        enterSerial(prompt, "VS102-0001-EEEE")
        // A serial entered on the serial tab closes the prompt and goes straight to the shelf,
        // with no catalogue pick in between.
        assertFalse(prompt.isShowing)
        backToShelf(s)
        // Only book 102 is on the shelf after the serial is used.
        assertEquals(listOf(102), app.books.map { it.bookID })
        landsWithMedia(102)
    }

    @Test
    fun serialTabWorksForAUserSignedInWithoutAStoredModel() {
        val s = openCatalogue()
        // The application's user is cleared after the catalogue has loaded, so only the stored
        // token and key remain, and the serial tab must still work with them.
        app.setUser(null)
        s.download.findViewById<View>(R.id.tab_serial_group).performClick()
        enterSerial(latestSerialDialog(), "book@201")
        backToShelf(s)
        // The serial entered here must put book 201 on the shelf.
        assertEquals(listOf(201), app.books.map { it.bookID })
    }

    @Test
    fun permissionsDeniedSignsTheUserOutToTheWelcomeScreen() {
        // The server does not accept this token, so the catalogue shows the permission alert. Its
        // OK signs the user out to the welcome screen and clears the current user.
        prefs.putStringSharedPreference("AccessToken", "forged")
        val download = Robolectric.buildActivity(DownloadBooksActivity::class.java).setup().get()
        until("the refusal") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.alert_permission_deny), shadowOf(latestAlert()).title)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("the sign-out") { download.isFinishing }
        assertEquals(WelcomeActivity::class.java.name, shadowOf(download).nextStartedActivity.component!!.className)
        assertEquals(null, app.currentUser)
    }
}
