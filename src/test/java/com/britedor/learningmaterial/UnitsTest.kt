/*
 * Tests the units, reading and conversation screens on book 102, downloaded through the real
 * ApiManager calls, DBHelper and BackgroundDownloadService tasks. Callbacks from the API run on a
 * worker thread and are joined, so they turn into return values. The main looper is advanced by
 * hand, so UI posts, media completions and delays happen only when a test idles it. Rows are read
 * by laying out each RecyclerView at a fixed size. What plays is read from the shadow of the
 * private player of the screen or the service. All tests in this class share one email and wait
 * for the server before the first one runs.
 */
package com.britedor.learningmaterial

import android.content.Intent
import android.os.Looper
import android.view.View
import android.graphics.drawable.GradientDrawable
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.britedor.learningmaterial.model.BookModel
import com.britedor.learningmaterial.model.UserModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import kotlin.concurrent.thread

/**
 * The units screen, reading and conversation, on books downloaded from the stand-in server as the
 * app downloads them (ApiManager, DBHelper.addBook, BackgroundDownloadService's tasks).
 */
@RunWith(RobolectricTestRunner::class)
class UnitsTest {

    /**
     * A getter, so each use sees the Application of the current test and never one kept from an
     * earlier boot.
     */
    private val app get() = RuntimeEnvironment.getApplication() as GoGoGoApplication

    /**
     * Set before every test: with each clip 500 ms long, idling 600 ms is enough for one sentence
     * to end and the next step to happen.
     */
    @Before
    fun mediaPlayer() {
        // Robolectric's media player stands in for the device's: every file plays for 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
    }

    /**
     * Gives the request a callback that stores its value, runs the request on a new thread and
     * waits up to 30 seconds; join makes the stored value visible to this thread. If the callback
     * never ran, or passed null, this throws AssertionError, so for BookModel? a null book fails
     * here as well.
     */
    private fun <T> call(request: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        thread { request { result = it } }.join(30_000)
        return result ?: throw AssertionError("the callback was not called")
    }

    /** Signs in, downloads the book with its media into the database and files, as the bookshelf does. */
    private fun downloadBook(bookId: Int, serial: String): BookModel {
        // Token and key are blanked first, so authorization starts with no saved session. The pair
        // it returns is then stored before the download request is made.
        val prefs = Singleton.getInstance(app)
        prefs.putStringSharedPreference("AccessToken", "")
        prefs.putStringSharedPreference("UserKey", "")
        val user = UserModel().apply { setEmail(userEmail); setName("Amy"); setMemberType(Constants.MemberType.VHS) }
        // The auth callback's third and fourth arguments are taken as the token and the key.
        val (token, key) = call<Pair<String, String>> { done ->
            ApiManager.postUserAuthorization(app, user) { _, _, t, k, _ -> done(t to k) }
        }
        prefs.putStringSharedPreference("AccessToken", token)
        prefs.putStringSharedPreference("UserKey", key)
        val book = call<BookModel?> { done ->
            ApiManager.postDownloadBook(app, "$bookId", "", serial, "") { _, _, b -> done(b) }
        }!!
        // The book's rows go into the database before its media are fetched.
        DBHelper.getInstance(app).addBook(book)
        val service = Robolectric.setupService(BackgroundDownloadService::class.java)
        // Each item that putDownloadTaskToQueue returns becomes a DownloadTask run at once on this
        // thread with call(), not through the service's own scheduling. Every one of them must
        // report downloadSuccessful.
        assertTrue(prefs.putDownloadTaskToQueue(book, "BOOK_DOWNLOAD_FINISH").all { service.DownloadTask(it).call().downloadSuccessful })
        return book
    }

    /**
     * The first call in this class's run passes one serial and sets owns102; every later call
     * passes the other serial, because the account is the same.
     */
    private fun book102() = downloadBook(102, if (owns102) "book@102" else "VS102-0002-FFFF").also { owns102 = true }

    /**
     * Advances the paused main looper by ms of virtual time and runs everything due by then; with
     * 0 it runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls for up to 60 real seconds, because the awaited work runs on other threads. Each round
     * runs 50 ms of looper time, then sleeps 20 ms so those threads can move on.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle(50)
            Thread.sleep(20)
        }
    }

    /**
     * RecyclerView creates view holders only during layout, so the list is measured and laid out
     * at 1080 by 4000 px on every call. That also picks up any visibility change made since the
     * last call. A position that still has no holder fails on the !!.
     */
    private fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun visible(activity: android.app.Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** The units screen as the bookshelf opens it. */
    private fun openUnits(bookId: Int) = Robolectric.buildActivity(UnitsActivity::class.java,
            Intent(app, UnitsActivity::class.java).putExtra("BOOK_ID", bookId)).setup().get().also { idle() }

    /**
     * Clicks the row's whole item view, then drains the looper so the selection and the button
     * states are applied before the next check.
     */
    private fun tapUnit(units: UnitsActivity, position: Int) {
        row(units.findViewById(R.id.units_recycleview), position).performClick()
        idle()
    }

    /** Selects units of book 102 and opens the reading or conversation screen through its button. */
    private fun openReading(button: Int, vararg unitPositions: Int): ReadingOrConversationActivity {
        // Units are tapped in the order given. The button's click only queues an intent, because
        // Robolectric does not start activities by itself, so the reading screen is built from
        // that intent.
        book102()
        val units = openUnits(102)
        unitPositions.forEach { tapUnit(units, it) }
        units.findViewById<View>(button).performClick()
        val reading = Robolectric.buildActivity(ReadingOrConversationActivity::class.java, shadowOf(units).nextStartedActivity).setup().get()
        idle()
        return reading
    }

    /**
     * One entry per adapter item, unit title rows included, read from each row's English text.
     */
    private fun sentences(reading: ReadingOrConversationActivity): List<String> {
        val list = reading.findViewById<RecyclerView>(R.id.reading_recycleview)
        return (0 until list.adapter!!.itemCount).map { text(row(list, it), R.id.txt_reading_en) }
    }

    /**
     * A row counts as highlighted when its English text has the reading_focus_text_color colour.
     */
    private fun highlighted(reading: ReadingOrConversationActivity, position: Int): Boolean {
        val row = row(reading.findViewById(R.id.reading_recycleview), position)
        return row.findViewById<TextView>(R.id.txt_reading_en).currentTextColor == reading.getColor(R.color.reading_focus_text_color)
    }

    /**
     * getDeclaredField looks only in the object's own class, not its superclasses, so the screen
     * or service class itself must declare mPlayer.
     */
    private fun playerOf(owner: Any) = owner.javaClass.getDeclaredField("mPlayer").apply { isAccessible = true }.get(owner) as android.media.MediaPlayer

    /**
     * Pairs whether the shadow player is in the STARTED state with its data source, so one
     * assertEquals checks both, for example true to bookFile("102-1-r2.wav").
     */
    private fun playing(owner: Any) = shadowOf(playerOf(owner)).let { (it.state == ShadowMediaPlayer.State.STARTED) to it.dataSource }

    /** What the screen last told AudioPlayerService (other services the libraries start are passed over). */
    private fun audioIntent(): Intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == AudioPlayerService::class.java.name }

    /**
     * Media are stored under filesDir/102, so "102-1-r1.wav" gives the same data source that the
     * player was handed.
     */
    private fun bookFile(name: String) = DataSource.toDataSource("${app.filesDir}/102/$name")

    @Test
    fun bookshelfOpensTheUnitsOfTheBookWithCoversAndLinks() {
        // Book 102 becomes the only book on the shelf, so it is row 0.
        book102()
        val launch = Robolectric.buildActivity(LaunchViewActivity::class.java).setup().get()
        // A second of looper time lets the launch screen start the bookshelf, whose intent is then
        // built by hand.
        idle(1000)
        val shelf = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        idle()
        row(shelf.findViewById(R.id.books_recycleview), 0).performClick()
        val opened = shadowOf(shelf).nextStartedActivity
        assertEquals(UnitsActivity::class.java.name, opened.component!!.className)
        val units = Robolectric.buildActivity(UnitsActivity::class.java, opened).setup().get()
        val list = units.findViewById<RecyclerView>(R.id.units_recycleview)
        // The units' buttons are filled in only after work that runs off the main thread finishes,
        // so the test polls until the first row's quizlet button shows.
        waitUntil { row(list, 0).findViewById<View>(R.id.quizletButton).visibility == View.VISIBLE }

        assertEquals(listOf("Unit 1 At the Office", "Unit 2 On the Phone", "Unit 3 Review"), (0..2).map { text(row(list, it), R.id.text_unit_name) })
        assertNotNull(row(list, 0).findViewById<ImageView>(R.id.cover_unit_cardview).drawable)
        // unit 2 has a video and no quizlet page: its quizlet button is gone
        assertEquals(View.GONE, row(list, 1).findViewById<View>(R.id.quizletButton).visibility)
        assertEquals(View.VISIBLE, row(list, 1).findViewById<View>(R.id.videoButton).visibility)
        // a unit without a video: its quizlet button keeps to the row's end, clear of the unit's name
        row(list, 0).findViewById<View>(R.id.videoButton).visibility = View.GONE
        val quizlet = row(list, 0).findViewById<View>(R.id.quizletButton)
        // right is measured within the parent, so a value equal to the parent's width means the
        // button sits flush at the end.
        assertEquals((quizlet.parent as View).width, quizlet.right)
        assertTrue(row(list, 0).findViewById<View>(R.id.text_unit_name).right <= quizlet.left)

        // Each unit button opens an ACTION_VIEW intent on a page under BASE_URL.
        row(list, 0).findViewById<View>(R.id.quizletButton).performClick()
        val link = shadowOf(units).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(Constants.BASE_URL + "media/practice.html", link.dataString)
        row(list, 1).findViewById<View>(R.id.videoButton).performClick()
        assertEquals(Constants.BASE_URL + "media/video.html", shadowOf(units).nextStartedActivity.dataString)
    }

    @Test
    fun tappedUnitsAreSelectedAndTheButtonsOpenTheirScreensForThem() {
        book102()
        val units = openUnits(102)
        // book 102 is for User_Type 2: it has the conversation button
        assertTrue(visible(units, R.id.conversationButtonContainer))
        // performClick runs the listener even on a disabled view, so the disabled reading button
        // still answers with a toast.
        assertFalse(units.findViewById<View>(R.id.btn_reading).isEnabled)
        units.findViewById<View>(R.id.btn_reading).performClick()
        assertEquals(app.getString(R.string.alert_no_unit_selected), ShadowToast.getTextOfLatestToast())

        tapUnit(units, 0)
        val overlay = row(units.findViewById(R.id.units_recycleview), 0).findViewById<View>(R.id.btn_unit_name_overlay)
        // A selected row's overlay is a GradientDrawable filled with lesson_overlay_selected.
        assertEquals(app.getColor(R.color.lesson_overlay_selected), (overlay.background as GradientDrawable).color!!.defaultColor)
        assertTrue(listOf(R.id.btn_memory_vocab, R.id.btn_reading, R.id.btn_conversation).all { units.findViewById<View>(it).isEnabled })

        units.findViewById<View>(R.id.btn_conversation).performClick()
        val conversation = shadowOf(units).nextStartedActivity
        assertEquals(ReadingOrConversationActivity::class.java.name, conversation.component!!.className)
        assertTrue(conversation.getBooleanExtra("conversation", false))
        assertEquals(102, conversation.getIntExtra("BOOK_ID", 0))
        // The selection is held on the Application's selectedUnit, which here holds unit 1 only.
        assertEquals(listOf("Unit 1 At the Office"), app.selectedUnit.map { it.unitName })

        units.findViewById<View>(R.id.btn_memory_vocab).performClick()
        val vocab = shadowOf(units).nextStartedActivity
        assertEquals(VocabListActivity::class.java.name, vocab.component!!.className)
        assertEquals(102, vocab.getIntExtra("BOOK_ID", 0))

        // unit 3 has words but no reading: only the vocabulary button is enabled, and reading says so
        tapUnit(units, 0)
        tapUnit(units, 2)
        assertTrue(units.findViewById<View>(R.id.btn_memory_vocab).isEnabled)
        assertFalse(units.findViewById<View>(R.id.btn_reading).isEnabled || units.findViewById<View>(R.id.btn_conversation).isEnabled)
        units.findViewById<View>(R.id.btn_reading).performClick()
        assertEquals(app.getString(R.string.alert_no_reading), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The alert takes the place of a start: no intent is queued.
        assertEquals(null, shadowOf(units).nextStartedActivity)
    }

    @Test
    fun aUnitsScreenUnderAnotherStillSelectsItsOwnUnits() {
        book102()
        val first = openUnits(102)
        openUnits(102)   // a second units screen on top of the first
        // Each screen must keep its own selection: a tap on the lower screen, after the upper one
        // was created, still enables the lower screen's reading button.
        tapUnit(first, 0)
        assertTrue(first.findViewById<View>(R.id.btn_reading).isEnabled)
    }

    @Test
    fun withoutABookTheButtonsSayThereAreNoUnits() {
        // The intent has no BOOK_ID extra, so the screen has no units, hides the conversation
        // container and answers a button with alert_empty_unit.
        val units = Robolectric.buildActivity(UnitsActivity::class.java, Intent(app, UnitsActivity::class.java)).setup().get()
        idle()
        assertFalse(visible(units, R.id.conversationButtonContainer))
        units.findViewById<View>(R.id.btn_memory_vocab).performClick()
        assertEquals(app.getString(R.string.alert_empty_unit), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun readingListsTheSentencesAndPlaysTheTappedOne() {
        // Units 1 and 2 together give five rows, each unit title followed by that unit's
        // sentences.
        val reading = openReading(R.id.btn_reading, 0, 1)
        assertEquals(listOf("Unit 1 At the Office", "Lisa works in a small office.", "Every Monday she has a meeting with her team.",
                "Unit 2 On the Phone", "Phone calls are part of office work."), sentences(reading))

        // the combined view shows the English and Chinese of one sentence (a title shows the next one)
        reading.findViewById<View>(R.id.navigation_txt_right).performClick()
        assertTrue(visible(reading, R.id.layout_combine) && !visible(reading, R.id.reading_recycleview))
        assertEquals("莉莎在一間小辦公室工作。", reading.findViewById<TextView>(R.id.txt_reading_tw).text.toString())
        // A second tap on the same control goes back to the list.
        reading.findViewById<View>(R.id.navigation_txt_right).performClick()

        // Tapping a row plays that sentence's own file on the screen's own player, not through the
        // service.
        row(reading.findViewById(R.id.reading_recycleview), 2).performClick()
        idle()
        assertEquals(true to bookFile("102-1-r2.wav"), playing(reading))
        assertTrue(highlighted(reading, 2) && visible(reading, R.id.tab_pause_group))
        assertEquals("Every Monday she has a meeting with her team.", reading.findViewById<TextView>(R.id.txt_reading_en).text.toString())
        idle(600)   // the sentence ends
        assertFalse(playing(reading).first || highlighted(reading, 2))
        assertTrue(visible(reading, R.id.tab_play_group))

        // paused, then stopped: the bar is back to play
        row(reading.findViewById(R.id.reading_recycleview), 2).performClick()
        idle()
        reading.findViewById<View>(R.id.tab_pause_group).performClick()
        idle()
        reading.findViewById<View>(R.id.tab_stop_playing_group).performClick()
        idle()
        assertEquals(app.getString(R.string.tab_bar_play), reading.findViewById<TextView>(R.id.tab_text_play).text.toString())
        assertTrue(visible(reading, R.id.tab_stop_playing_disable_group))
    }

    @Test
    fun playPauseAndTheNextSentenceGoThroughTheAudioService() {
        // Here the screen only sends intents. The service is built by hand and each step's intent
        // is fed to it, with start ids 1 to 5 in the order sent, before idling lets it act.
        val reading = openReading(R.id.btn_reading, 0)
        reading.findViewById<View>(R.id.tab_play_group).performClick()
        val play = audioIntent()
        assertEquals("play_reading", play.getStringExtra("play_type"))
        val controller = Robolectric.buildService(AudioPlayerService::class.java, play).create().startCommand(0, 1)
        val audio = controller.get()
        idle()
        // the title row has no audio: the service starts at the first sentence and tells the screen
        assertEquals(true to bookFile("102-1-r1.wav"), playing(audio))
        // At the first sentence there is a forward control and no rewind control.
        assertTrue(highlighted(reading, 1) && visible(reading, R.id.tab_fw_group) && !visible(reading, R.id.tab_rw_group))

        idle(600)   // the sentence ends: the next one plays
        assertEquals(true to bookFile("102-1-r2.wav"), playing(audio))
        // Row 2 is unit 1's last sentence, so the forward control is hidden there.
        assertTrue(highlighted(reading, 2) && !highlighted(reading, 1) && !visible(reading, R.id.tab_fw_group))

        reading.findViewById<View>(R.id.tab_pause_group).performClick()
        audio.onStartCommand(audioIntent(), 0, 2)
        // A whole second passes after the pause, so a paused clip must not resume or move on by
        // itself.
        idle(1000)
        assertFalse(playing(audio).first)
        assertEquals(app.getString(R.string.tab_bar_continue_play), reading.findViewById<TextView>(R.id.tab_text_play).text.toString())

        // back one sentence, at half speed
        reading.findViewById<View>(R.id.tab_rw_group).performClick()
        audio.onStartCommand(audioIntent(), 0, 3)
        reading.findViewById<View>(R.id.tab_speed_group).performClick()
        audio.onStartCommand(audioIntent(), 0, 4)
        idle()
        assertEquals(true to bookFile("102-1-r1-slow.wav"), playing(audio))
        assertTrue(highlighted(reading, 1) && visible(reading, R.id.tab_img_half_speed))

        reading.findViewById<View>(R.id.tab_stop_playing_group).performClick()
        audio.onStartCommand(audioIntent(), 0, 5)
        idle()
        assertFalse(playing(audio).first || highlighted(reading, 1))
        assertTrue(visible(reading, R.id.tab_play_group))

        // The player is taken before destroy, so its state can still be read once the service is
        // gone.
        val player = playerOf(audio)
        controller.destroy()   // the service ends: its player is released
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun aSentenceWithoutItsAudioFileIsPassedOverOnce() {
        val reading = openReading(R.id.btn_reading, 0, 1)
        // The file is removed after the screen is open, so the sentence is still listed but
        // playback has no file for it.
        assertTrue(java.io.File(app.filesDir, "102/102-1-r2.wav").delete())
        reading.findViewById<View>(R.id.tab_play_group).performClick()
        val audio = Robolectric.buildService(AudioPlayerService::class.java, audioIntent()).create().startCommand(0, 1).get()
        // as on a device: start() on a player that is not prepared is an error that ends the clip
        shadowOf(playerOf(audio)).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        idle()
        assertEquals(true to bookFile("102-1-r1.wav"), playing(audio))
        idle(600)   // the first sentence ends; the second has no file: the next unit's sentence plays
        assertEquals(true to bookFile("102-2-r1.wav"), playing(audio))
    }

    @Test
    fun conversationListsTheMarkedLinesWithoutTheMark() {
        // Only unit 2's conversation is selected; the speed control is hidden and the tapped line
        // plays its own c-numbered file.
        val conversation = openReading(R.id.btn_conversation, 1)
        assertEquals(listOf("Unit 2 On the Phone", "Lisa: Hello, this is Lisa. May I speak to Mr. Lin?",
                "Mark: Sorry, he is not available. Can I take a message?"), sentences(conversation))
        assertFalse(visible(conversation, R.id.tab_speed_group))
        row(conversation.findViewById(R.id.reading_recycleview), 2).performClick()
        idle()
        assertEquals(true to bookFile("102-2-c2.wav"), playing(conversation))
    }

    @Test
    fun searchingAWordOpensTheDictionaryOrSaysThereIsNoMatch() {
        val reading = openReading(R.id.btn_reading, 0)
        val search = reading.findViewById<SearchBox>(R.id.etxt_dictionary_input)
        search.setText("meeting")
        assertTrue(visible(reading, R.id.img_dictionary_cancel_parent))
        // A matching word opens DictionaryResultActivity with the word; a word with no match shows
        // an alert instead and starts nothing.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val opened = shadowOf(reading).nextStartedActivity
        assertEquals(DictionaryResultActivity::class.java.name, opened.component!!.className)
        assertEquals("meeting", opened.getStringExtra("search_vocab"))

        search.setText("zebra")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(app.getString(R.string.alert_reading_vocab_search_no_match), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(null, shadowOf(reading).nextStartedActivity)
    }

    companion object {
        /**
         * One email per class load, made unique with nanoTime so that repeated runs against the
         * same server never reuse an account. owns102 records that book 102 has already been
         * downloaded for it.
         */
        private val userEmail = "units${System.nanoTime()}@mail.test"
        private var owns102 = false

        /**
         * Runs once before the first test, so every download and authorization call finds the
         * server up.
         */
        @BeforeClass
        @JvmStatic
        fun serverUp() = ServerReady.await()
    }
}
