/*
 * Lists a unit's reading or conversation sentences and plays each sentence's audio in one of two
 * ways: through a local MediaPlayer for a tapped sentence (foreground), or by sending start, pause
 * and stop intents to AudioPlayerService (background). The two paths share state through the int
 * preferences "play_state" and "play_position". The service reports progress with "READING_PLAY"
 * broadcasts, and the receiver turns these into highlight, scroll and tab-bar changes. The
 * switchButtonState methods for stopping and pausing post their UI work to the main looper and
 * then fire a one-shot StopPlayingListener or PausePlayingListener, so follow-up steps run only
 * after the bar has switched. A combined view shows one sentence's English and Chinese text, and
 * the navigation bar toggles it against the full list.
 */
package com.britedor.learningmaterial

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.britedor.learningmaterial.Component.ItemAnimator
import com.britedor.learningmaterial.Component.ReadingAdapter
import com.britedor.learningmaterial.ext.getConversations
import com.britedor.learningmaterial.ext.getReadings
import com.britedor.learningmaterial.ext.getSelectedUnit
import com.britedor.learningmaterial.model.ReadingModel
import com.britedor.learningmaterial.model.VoiceModel
import timber.log.Timber

class ReadingOrConversationActivity : BaseActivity() {

    /**
     * Local player for foreground playback. initPlayer creates it on first use and resets it for
     * each new source; beforeFinish releases it and sets it to null. Many branches test it for
     * null to tell whether foreground playback has ever been set up.
     */
    private var mPlayer: MediaPlayer? = null
    /**
     * Read from the "BOOK_ID" extra in onResume, defaulting to 0. It names the audio folder under
     * filesDir and is sent to the service.
     */
    private var bookID = 0
    /**
     * Chooses sentenceMP3 or sentenceSlowMP3 in setDataSource, and is sent to the service as the
     * "speed" extra.
     */
    private var isNormalSpeed = true
    /**
     * Assigned in initTabBar and dereferenced with !! by the speed toggle, so initTabBar must run
     * before any tab click.
     */
    private var imgSpeed: View? = null
    private var imgHalfSpeed: View? = null
    /**
     * Absent extra means false, which selects reading mode.
     */
    private val isConversation: Boolean by lazy {
        intent.getBooleanExtra(kConversation, false)
    }
    private val recyclerView: RecyclerView by lazy {
        findViewById(R.id.reading_recycleview)
    }
    private val searchBox: SearchBox by lazy {
        findViewById(R.id.etxt_dictionary_input)
    }
    private val btnCancel: View by lazy {
        findViewById(R.id.img_dictionary_cancel_parent)
    }
    private val txtReadingEn: TextView by lazy {
        findViewById(R.id.txt_reading_en)
    }
    private val txtReadingTw: TextView by lazy {
        findViewById(R.id.txt_reading_tw)
    }
    /**
     * Loaded once for the selected unit. Every position in this class indexes into it, and entries
     * with isTitle set have no playback of their own.
     */
    private val readingList: List<ReadingModel> by lazy {
        if (isConversation) {
            getConversations(getSelectedUnit())
        } else {
            getReadings(getSelectedUnit())
        }
    }
    private val readingAdapter: ReadingAdapter by lazy {
        ReadingAdapter(readingList)
    }
    /**
     * True while the local player owns playback. Tab actions use it to choose between the local
     * player and the service. Playback sets it true, and the posted block in
     * switchButtonStateInStopping sets it false.
     */
    internal var isForegroundPlay = false
    /**
     * Sentence index that setDataSource loads and newForegroundPlay highlights and saves to
     * "play_position".
     */
    internal var mCurrentForegroundPosition = 0

    /**
     * One-shot callback run at the end of switchButtonStateInStopping's posted block. Each
     * implementation clears the field itself, so the callback runs once.
     */
    interface StopPlayingListener {
        fun onFinish()
    }

    /**
     * One-shot callback run at the end of switchButtonStateInPausing's posted block.
     * Implementations clear the field so it fires once.
     */
    interface PausePlayingListener {
        fun onFinish()
    }

    internal var stopPlayingListener: StopPlayingListener? = null
    /**
     * Clears the search text and hides the cancel button. The text watcher would also hide it once
     * the text is empty.
     */
    private val eventButtonClickListener = View.OnClickListener { view ->
        searchBox.text.clear()
        view.visibility = View.GONE
    }
    internal var pausePlayingListener: PausePlayingListener? = null
    /**
     * Single handler for every tab-bar group; the branch is chosen by the clicked view's id.
     */
    private val eventTabBarClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.tab_play_group -> {
                Timber.d("isForegroundPlay: $isForegroundPlay")
                // Shows and highlights the current sentence first. newForegroundPlay then starts
                // whatever source the local player already holds, without loading a new one.
                setCombineView(mCurrentForegroundPosition)
                setCombineHighlightText(true)
                if (isForegroundPlay) {
                    newForegroundPlay()
                } else {
                    newBackgroundPlay()
                }
            }
            R.id.tab_pause_group -> {
                Timber.d("isForegroundPlay: $isForegroundPlay")
                setCombineHighlightText(false)
                if (isForegroundPlay) {
                    newForegroundPause()
                } else {
                    newBackgroundPause()
                }
            }
            // Flips the speed and swaps the two speed icons.
            R.id.tab_speed_group -> {
                isNormalSpeed = !isNormalSpeed
                if (isNormalSpeed) {
                    imgSpeed!!.visibility = View.VISIBLE
                    imgHalfSpeed!!.visibility = View.GONE
                } else {
                    imgSpeed!!.visibility = View.GONE
                    imgHalfSpeed!!.visibility = View.VISIBLE
                }
                // If the local player is running, the sentence is reloaded at the new speed and
                // restarts from its beginning. Otherwise, if the service recorded START, a fresh
                // start intent carries the new speed.
                if (mPlayer != null && mPlayer!!.isPlaying) {
                    if (setDataSource()) {
                        newForegroundPlay()
                    }
                } else if (getIntSharedPreference("play_state") ==
                    Constants.AUDIO_STATE.START.ordinal
                ) {
                    newBackgroundPlay()
                }
            }
            R.id.tab_stop_playing_group -> {
                setCombineHighlightText(false)
                // Stops both sides, because either may be active, the local player also when
                // paused. The background stop is skipped when preferences already record STOP.
                if (mPlayer != null && isForegroundPlay) {
                    newForegroundStop()
                }
                if (getIntSharedPreference("play_state") !=
                    Constants.AUDIO_STATE.STOP.ordinal
                ) {
                    newBackgroundStop()
                }
            }
            // Steps back one sentence, skipping one title. Example: saved position 5 gives 4, and
            // 3 if item 4 is a title. Saved position 1 gives 0, which takes the else branch: 1
            // when item 0 is a title, otherwise 0.
            R.id.tab_rw_group -> {
                var previousPosition =
                    getIntSharedPreference("play_position") - 1
                if (previousPosition > 0) {
                    if (readingList[previousPosition].isTitle) {
                        previousPosition--
                    }
                } else {
                    previousPosition = if (readingList[0].isTitle) {
                        1
                    } else {
                        0
                    }
                }
                mCurrentForegroundPosition = previousPosition
                setCombineView(previousPosition)
                // Defers loading the new sentence until the pausing UI has been posted. That
                // listener fires only from switchButtonStateInPausing, which newForegroundPause
                // reaches only while the player is playing.
                if (isForegroundPlay) {
                    pausePlayingListener = object : PausePlayingListener {
                        override fun onFinish() {
                            pausePlayingListener = null
                            if (setDataSource()) {
                                newForegroundPlay()
                            }
                        }
                    }
                    newForegroundPause()
                } else {
                    // The new position is stored before the start intent, because
                    // newBackgroundPlay reads "play_position" for the button state.
                    putIntSharedPreference("play_position", previousPosition)
                    newBackgroundPlay()
                }
            }
            // Steps forward one sentence, skipping one title, and clamps to the last index.
            // Example with 10 items: saved 7 gives 8, and 9 if item 8 is a title. Saved 8 gives 9,
            // which is at least 9, so it stays 9.
            R.id.tab_fw_group -> {
                var newPosition =
                    getIntSharedPreference("play_position") + 1
                if (newPosition >= readingList.size - 1) {
                    newPosition = readingList.size - 1
                } else {
                    if (readingList[newPosition].isTitle) {
                        newPosition++
                    }
                }
                mCurrentForegroundPosition = newPosition
                setCombineView(newPosition)
                Singleton.Logcat.d("isForegroundPlay: $isForegroundPlay")
                if (isForegroundPlay) {
                    pausePlayingListener = object : PausePlayingListener {
                        override fun onFinish() {
                            pausePlayingListener = null
                            if (setDataSource()) {
                                newForegroundPlay()
                            }
                        }
                    }
                    newForegroundPause()
                } else {
                    putIntSharedPreference("play_position", newPosition)
                    newBackgroundPlay()
                }
            }
        }
    }
    /**
     * Only afterTextChanged does work: the cancel button is visible exactly while the box holds
     * text.
     */
    private val eventTextChangedListener: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

        override fun afterTextChanged(s: Editable) {
            btnCancel.visibility =
                if (s.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }
    /**
     * Receives progress from the background service. The sentence index comes from the shared
     * "play_position" preference, not from the intent.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("READING_PLAY" == intent.action) {
                val playPosition = getIntSharedPreference("play_position")
                // A missing extra yields -1, which matches neither branch, so only the combined
                // view is updated.
                val state = intent.extras?.getInt("play_state", -1) ?: -1
                setCombineView(playPosition)
                // START: scrolls to the playing sentence, highlights it and enables the rewind,
                // forward and stop buttons for that position.
                if (state == Constants.AUDIO_STATE.START.ordinal) {
                    recyclerView.smoothScrollToPosition(playPosition)
                    recyclerView.scrollToPosition(playPosition)
                    readingAdapter.setHighLightWord(playPosition)
                    switchButtonStateInPlaying(playPosition)
                } else if (state == Constants.AUDIO_STATE.STOP.ordinal) {
                    Timber.d("STOP")
                    mCurrentForegroundPosition = playPosition
                    setCombineHighlightText(false)
                    stopPlayingListener = object : StopPlayingListener {
                        override fun onFinish() {
                            stopPlayingListener = null
                            putIntSharedPreference("play_position", 0)
                            mCurrentForegroundPosition = 0
                        }
                    }
                    switchButtonStateInStopping(playPosition)
                }
            }
        }
    }

    /**
     * Both openers build the same intent and differ only in the conversation flag.
     */
    companion object {
        private const val kConversation = "conversation"
        fun openReading(context: Context, bookId: Int) {
            val intent = Intent(context, ReadingOrConversationActivity::class.java)
            intent.putExtra(kConversation, false)
            intent.putExtra("BOOK_ID", bookId)
            context.startActivity(intent)
        }

        fun openConversation(context: Context, bookId: Int) {
            val intent = Intent(context, ReadingOrConversationActivity::class.java)
            intent.putExtra(kConversation, true)
            intent.putExtra("BOOK_ID", bookId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reading)
        setDebugText(
            """
            ReadingOrConversationActivity
            對話模式:$isConversation
        """.trimIndent()
        )
        initNavigationBar()
        initTabBar()
        // The adapter and readingList are created lazily here, on first access, so the selected
        // unit is read at this point.
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.itemAnimator = ItemAnimator()
        recyclerView.adapter = readingAdapter
        readingAdapter.setOnItemClickListener(object :
            ApiManager.OnItemClickListener {
            override fun onItemClick(
                v: View,
                holder: RecyclerView.ViewHolder,
                position: Int
            ) {
                // Click title
                if (readingList[position].isTitle) {
                    return
                }
                // Shows and highlights the tapped sentence before its audio loads.
                mCurrentForegroundPosition = position
                setCombineView(mCurrentForegroundPosition)
                setCombineHighlightText(true)
                // An existing player is stopped first, and the new sentence loads in the stop
                // callback. The posted stopping block sets isForegroundPlay to false and only then
                // calls the listener, so setting it back to true there keeps the final value true.
                if (mPlayer != null) {
                    stopPlayingListener = object : StopPlayingListener {
                        override fun onFinish() {
                            stopPlayingListener = null
                            isForegroundPlay = true
                            if (setDataSource()) {
                                newForegroundPlay()
                            }
                        }
                    }
                    newForegroundStop()
                } else {
                    // Playback has never run locally, so the first source is loaded immediately.
                    isForegroundPlay = true
                    if (setDataSource()) {
                        newForegroundPlay()
                    }
                }
            }

            override fun onItemLongClick(
                v: View,
                holder: RecyclerView.ViewHolder,
                position: Int
            ) {
            }
        })
        // Starts on index 0, or on index 1 when index 0 is a title.
        setCombineView(mCurrentForegroundPosition)
        searchBox.addTextChangedListener(eventTextChangedListener)
        searchBox.setOnBackKeyPressedListener { _, _ ->
            searchBox.clearFocus()
            hideKeyboard()
        }
        // Handles every editor action, but only IME_ACTION_SEARCH runs the search and returns
        // true. Other actions return false and keep their default handling.
        searchBox.setOnEditorActionListener { _, actionId, _ ->
            var returnValue = false
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Trims every character at or below the space character, which includes control
                // characters.
                val now = searchBox.text.toString().trim { it <= ' ' }
                if (now.isNotEmpty()) {
                    val context = this
                    // Only the first match is passed on. No match opens an alert instead of a new
                    // screen.
                    val vocabularies =
                        DBHelper.getInstance(context).searchSimpleVocab(now, true)
                    if (vocabularies.size == 0) {
                        val dialog = AlertDialog.Builder(context)
                        dialog.setTitle(R.string.alert_reading_vocab_search_no_match)
                        dialog.setPositiveButton(
                            R.string.btn_text_ok_zh,
                            null
                        )
                        dialog.show()
                    } else {
                        val intent =
                            Intent(context, DictionaryResultActivity::class.java)
                        intent.putExtra("search_vocab", vocabularies[0])
                        startActivity(intent)
                    }
                }
                returnValue = true
            }
            // After any editor action, both playback paths are stopped and the local player is
            // reset. Any error from reset is ignored.
            hideKeyboard()
            newForegroundStop()
            newBackgroundStop()
            try {
                mPlayer?.reset()
            } catch (ignore: Exception) {
            }
            searchBox.clearFocus()
            returnValue
        }
        btnCancel.setOnClickListener(eventButtonClickListener)
        // The receiver is registered once, and beforeFinish unregisters it, so the service's
        // reports also reach the screen while it is in the background.
        registerReceiver(broadcastReceiver, IntentFilter("READING_PLAY"))

        // Each new screen starts from STOP at position 0. Checks that read these preferences see
        // no playback until this screen or the service records it.
        putIntSharedPreference("play_state", Constants.AUDIO_STATE.STOP.ordinal)
        putIntSharedPreference("media_action_state", Constants.MEDIA_ACTION.STOP.ordinal)
        putIntSharedPreference("play_position", 0)
    }

    /**
     * Skips the default handling; beforeFinish calls finish itself after cleaning up.
     */
    override fun onBackPressed() {
        beforeFinish()
    }

    /**
     * If the service still records START, the play-state buttons and scroll position are restored.
     * Otherwise the saved position is cleared and rewind and forward show their disabled variants.
     */
    override fun onResume() {
        super.onResume()
        bookID = intent.getIntExtra("BOOK_ID", 0)
        val playPosition = getIntSharedPreference("play_position")
        val state = getIntSharedPreference("play_state")
        if (state == Constants.AUDIO_STATE.START.ordinal) {
            switchButtonStateInPlaying(playPosition)
            recyclerView.smoothScrollToPosition(playPosition)
        } else {
            putIntSharedPreference("play_position", 0)
            findViewById<View>(R.id.tab_rw_disable_group).visibility =
                View.VISIBLE
            findViewById<View>(R.id.tab_fw_disable_group).visibility =
                View.VISIBLE
            findViewById<View>(R.id.tab_rw_group).visibility = View.GONE
            findViewById<View>(R.id.tab_fw_group).visibility = View.GONE
        }
    }

    /**
     * beforeFinish may already have run from the back button. In that case its try blocks absorb
     * the repeated unregister and release, and another stop intent is sent.
     */
    override fun onDestroy() {
        super.onDestroy()
        beforeFinish()
    }

    /**
     * The right-hand button toggles between the single-sentence combined layout and the full list.
     * It decides which way to toggle by comparing its current text with the all-English string.
     */
    private fun initNavigationBar() {
        val navigationBarTitle =
            findViewById<TextView>(R.id.navigation_title)
        if (navigationBarTitle != null) {
            if (isConversation) {
                navigationBarTitle.text = "對話"
            } else {
                navigationBarTitle.text =
                    getString(R.string.navigation_bar_title_reading)
            }
        }
        val navigationBack = findViewById<View>(R.id.ic_navigation_back_parent)
        if (navigationBack != null) {
            navigationBack.visibility = View.VISIBLE
            navigationBack.setOnClickListener { beforeFinish() }
        }
        val navigationEnglish =
            findViewById<TextView>(R.id.navigation_txt_right)
        navigationEnglish.visibility = View.VISIBLE
        navigationEnglish.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.sunYellow
            )
        )
        navigationEnglish.setText(R.string.navigation_bar_btn_allenglish)
        navigationEnglish.setOnClickListener { view ->
            val button = view as TextView
            if (button.text == getString(R.string.navigation_bar_btn_allenglish)) {
                button.setText(R.string.navigation_bar_btn_combine)
                findViewById<View>(R.id.layout_combine).visibility =
                    View.VISIBLE
                findViewById<View>(R.id.reading_recycleview).visibility =
                    View.GONE
            } else {
                button.setText(R.string.navigation_bar_btn_allenglish)
                findViewById<View>(R.id.layout_combine).visibility =
                    View.GONE
                findViewById<View>(R.id.reading_recycleview).visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * The local imgSpeed is the tappable tab group, while this.imgSpeed holds the normal-speed
     * icon. The speed tab is hidden in conversation mode. The bar starts with play enabled and the
     * disabled variants of rewind, forward and stop shown.
     */
    private fun initTabBar() {
        val imgPlay = findViewById<View>(R.id.tab_play_group)
        val imgRW = findViewById<View>(R.id.tab_rw_group)
        val imgRWDisable = findViewById<View>(R.id.tab_rw_disable_group)
        val imgFW = findViewById<View>(R.id.tab_fw_group)
        val imgFWDisable = findViewById<View>(R.id.tab_fw_disable_group)
        val imgSpeed = findViewById<View>(R.id.tab_speed_group)
        imgSpeed?.visibility =
            if (isConversation) View.GONE else View.VISIBLE
        imgSpeed?.setOnClickListener(eventTabBarClickListener)
        val imgStopPlayingDisable =
            findViewById<View>(R.id.tab_stop_playing_disable_group)
        val imgStopPlaying = findViewById<View>(R.id.tab_stop_playing_group)
        val imgPause = findViewById<View>(R.id.tab_pause_group)
        this.imgSpeed = findViewById(R.id.tab_img_speed)
        imgHalfSpeed = findViewById(R.id.tab_img_half_speed)
        imgPlay.visibility = View.VISIBLE
        imgRWDisable.visibility = View.VISIBLE
        imgFWDisable.visibility = View.VISIBLE
        imgStopPlayingDisable.visibility = View.VISIBLE
        imgPlay.setOnClickListener(eventTabBarClickListener)
        imgRW.setOnClickListener(eventTabBarClickListener)
        imgFW.setOnClickListener(eventTabBarClickListener)
        imgPause.setOnClickListener(eventTabBarClickListener)
        imgStopPlaying.setOnClickListener(eventTabBarClickListener)
    }

    /**
     * Posting to the main looper lets player completion callbacks, broadcasts and clicks all call
     * this. The stop listener runs only after the bar shows play, with rewind, forward and stop
     * disabled.
     */
    private fun switchButtonStateInStopping(highlightPosition: Int) {
        Handler(Looper.getMainLooper()).post {
            readingAdapter.setHighLightWord(highlightPosition, false)
            isForegroundPlay = false
            findViewById<View>(R.id.tab_pause_group).visibility =
                View.GONE
            findViewById<View>(R.id.tab_play_group).visibility =
                View.VISIBLE
            findViewById<View>(R.id.tab_rw_disable_group).visibility =
                View.VISIBLE
            findViewById<View>(R.id.tab_fw_disable_group).visibility =
                View.VISIBLE
            findViewById<View>(R.id.tab_rw_group).visibility = View.GONE
            findViewById<View>(R.id.tab_fw_group).visibility = View.GONE
            findViewById<View>(R.id.tab_stop_playing_disable_group).visibility =
                View.VISIBLE
            findViewById<View>(R.id.tab_stop_playing_group).visibility =
                View.GONE
            val tabBarPlayText = findViewById<TextView>(R.id.tab_text_play)
            tabBarPlayText.setText(R.string.tab_bar_play)
            if (stopPlayingListener != null) {
                stopPlayingListener!!.onFinish()
            }
        }
    }

    /**
     * Like the stopping switch, but stop stays enabled and the play label reads continue. The
     * pause listener runs last.
     */
    private fun switchButtonStateInPausing(highlightPosition: Int) {
        Handler(Looper.getMainLooper()).post {
            readingAdapter.setHighLightWord(highlightPosition, false)
            findViewById<View>(R.id.tab_pause_group).visibility =
                View.GONE
            findViewById<View>(R.id.tab_play_group).visibility =
                View.VISIBLE
            findViewById<View>(R.id.tab_rw_disable_group).visibility =
                View.VISIBLE
            findViewById<View>(R.id.tab_fw_disable_group).visibility =
                View.VISIBLE
            findViewById<View>(R.id.tab_rw_group).visibility = View.GONE
            findViewById<View>(R.id.tab_fw_group).visibility = View.GONE
            findViewById<View>(R.id.tab_stop_playing_disable_group).visibility =
                View.GONE
            findViewById<View>(R.id.tab_stop_playing_group).visibility =
                View.VISIBLE
            val tabBarPlayText = findViewById<TextView>(R.id.tab_text_play)
            tabBarPlayText.setText(R.string.tab_bar_continue_play)
            if (pausePlayingListener != null) {
                pausePlayingListener!!.onFinish()
            }
        }
    }

    /**
     * Runs synchronously, unlike the stop and pause switches. Position 1 disables rewind and the
     * last index disables forward; any other position, 0 included, enables both. Example with 10
     * items: position 9 disables forward. Stop is enabled in every case.
     */
    private fun switchButtonStateInPlaying(highlightPosition: Int) {
        if (highlightPosition == 1) {
            findViewById<View>(R.id.tab_rw_disable_group).visibility =
                View.VISIBLE
            findViewById<View>(R.id.tab_fw_disable_group).visibility =
                View.GONE
            findViewById<View>(R.id.tab_rw_group).visibility = View.GONE
            findViewById<View>(R.id.tab_fw_group).visibility = View.VISIBLE
        } else if (highlightPosition == readingList.size - 1) {
            findViewById<View>(R.id.tab_rw_disable_group).visibility =
                View.GONE
            findViewById<View>(R.id.tab_fw_disable_group).visibility =
                View.VISIBLE
            findViewById<View>(R.id.tab_rw_group).visibility = View.VISIBLE
            findViewById<View>(R.id.tab_fw_group).visibility = View.GONE
        } else {
            findViewById<View>(R.id.tab_rw_disable_group).visibility =
                View.GONE
            findViewById<View>(R.id.tab_fw_disable_group).visibility =
                View.GONE
            findViewById<View>(R.id.tab_rw_group).visibility = View.VISIBLE
            findViewById<View>(R.id.tab_fw_group).visibility = View.VISIBLE
        }
        findViewById<View>(R.id.tab_stop_playing_disable_group).visibility =
            View.GONE
        findViewById<View>(R.id.tab_stop_playing_group).visibility =
            View.VISIBLE
    }

    /**
     * The player is reused, and reset returns it to idle so a new data source can be set.
     */
    private fun initPlayer() {
        if (mPlayer == null) {
            mPlayer = MediaPlayer()
        } else {
            mPlayer!!.reset()
        }
    }

    /**
     * prepare() is synchronous, so the player is ready for start() when this returns true. Errors
     * are logged and return false.
     */
    private fun prepare(): Boolean {
        try {
            // When a sentence ends, the player rewinds to 0 and the bar switches to stopped, so
            // play can restart the same sentence.
            mPlayer?.setOnCompletionListener {
                mPlayer?.seekTo(0)
                switchButtonStateInStopping(mCurrentForegroundPosition)
                setCombineHighlightText(false)
            }
            mPlayer?.prepare()
            mPlayer?.setOnPreparedListener {}
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
            Timber.e(ex.toString())
            return false
        }
    }

    /**
     * Loads the first VoiceModel of the current sentence at the current speed, from
     * filesDir/bookID/name (for example, book 3 reads from the folder "3"). A missing list or file
     * shows a toast, switches the bar to stopped and returns false. Any exception, such as a bad
     * index, returns false with no UI change. Every caller starts playback only on true.
     */
    internal fun setDataSource(): Boolean {
        initPlayer()
        try {
            val audioList: List<VoiceModel>? = if (isNormalSpeed) {
                readingList[mCurrentForegroundPosition].sentenceMP3
            } else {
                readingList[mCurrentForegroundPosition].sentenceSlowMP3
            }
            if (audioList == null || audioList.isEmpty()) {
                showToast(getString(R.string.alert_audio_no_file))
                switchButtonStateInStopping(mCurrentForegroundPosition)
                return false
            }
            val bookFile = Singleton.getInstance(this)
                .isFileExist(bookID, audioList[0].name)
            if (bookFile) {
                mPlayer!!.setDataSource(
                    "$filesDir/$bookID/${audioList[0].name}"
                )
                return prepare()
            } else {
                showToast(getString(R.string.alert_audio_no_file))
                switchButtonStateInStopping(mCurrentForegroundPosition)
                return false
            }
        } catch (e: Exception) {
            Timber.e(e)
            return false
        }
    }

    /**
     * If the service recorded START, the service is paused first and the local start waits in the
     * pause listener. That listener runs after the pausing UI has been posted, so the bar ends in
     * the playing state. Both branches save the position so rewind and forward step from it.
     */
    internal fun newForegroundPlay() {
        if (getIntSharedPreference("play_state") == Constants.AUDIO_STATE.START.ordinal) {
            pausePlayingListener = object : PausePlayingListener {
                override fun onFinish() {
                    if (mPlayer != null) {
                        pausePlayingListener = null
                        putIntSharedPreference("play_position", mCurrentForegroundPosition)
                        readingAdapter.setHighLightWord(mCurrentForegroundPosition)
                        recyclerView.smoothScrollToPosition(mCurrentForegroundPosition)
                        recyclerView.scrollToPosition(mCurrentForegroundPosition)
                        findViewById<View>(R.id.tab_pause_group).visibility =
                            View.VISIBLE
                        findViewById<View>(R.id.tab_play_group).visibility =
                            View.GONE
                        switchButtonStateInPlaying(mCurrentForegroundPosition)
                        isForegroundPlay = true
                        mPlayer!!.start()
                    }
                }
            }
            newBackgroundPause()
        } else {
            if (mPlayer != null) {
                putIntSharedPreference("play_position", mCurrentForegroundPosition)
                readingAdapter.setHighLightWord(mCurrentForegroundPosition)
                recyclerView.smoothScrollToPosition(mCurrentForegroundPosition)
                recyclerView.scrollToPosition(mCurrentForegroundPosition)
                findViewById<View>(R.id.tab_pause_group).visibility =
                    View.VISIBLE
                findViewById<View>(R.id.tab_play_group).visibility =
                    View.GONE
                switchButtonStateInPlaying(mCurrentForegroundPosition)
                isForegroundPlay = true
                mPlayer?.start()
            }
        }
    }

    /**
     * Does nothing unless the player is actually playing, so no pause switch or pause listener
     * follows.
     */
    private fun newForegroundPause() {
        if (mPlayer != null) {
            if (mPlayer!!.isPlaying) {
                mPlayer!!.pause()
                switchButtonStateInPausing(mCurrentForegroundPosition)
            }
        }
    }

    /**
     * Uses pause and seekTo(0) rather than stop(), so the player stays prepared and play can
     * restart it without a new prepare. The bar switches to stopped whenever a player exists.
     */
    private fun newForegroundStop() {
        if (mPlayer != null) {
            switchButtonStateInStopping(mCurrentForegroundPosition)
            mPlayer?.pause()
            mPlayer?.seekTo(0)
        }
    }

    /**
     * The intent carries the type, book, start state and speed. The button state is taken from the
     * saved position, and START is recorded before the service is started.
     */
    private fun newBackgroundPlay() {
        val playIntent =
            Intent(this, AudioPlayerService::class.java)
        putAudioType(playIntent)
        playIntent.putExtra("BOOK_ID", bookID)
        playIntent.putExtra("play_state", Constants.AUDIO_STATE.START.ordinal)
        playIntent.putExtra("speed", isNormalSpeed)
        findViewById<View>(R.id.tab_pause_group).visibility = View.VISIBLE
        findViewById<View>(R.id.tab_play_group).visibility = View.GONE
        switchButtonStateInPlaying(getIntSharedPreference("play_position"))
        putIntSharedPreference("play_state", Constants.AUDIO_STATE.START.ordinal)
        startService(playIntent)
    }

    /**
     * Tells the service which sentence set to play.
     */
    private fun putAudioType(playIntent: Intent) {
        if (isConversation) {
            playIntent.putExtra("play_type", "play_conversation")
        } else {
            playIntent.putExtra("play_type", "play_reading")
        }
    }

    /**
     * Acts only when START is recorded, so a second pause sends nothing.
     */
    private fun newBackgroundPause() {
        if (getIntSharedPreference("play_state") == Constants.AUDIO_STATE.START.ordinal) {
            val playIntent =
                Intent(this, AudioPlayerService::class.java)
            putAudioType(playIntent)
            playIntent.putExtra("BOOK_ID", bookID)
            playIntent.putExtra("play_state", Constants.AUDIO_STATE.PAUSE.ordinal)
            playIntent.putExtra("speed", isNormalSpeed)
            switchButtonStateInPausing(getIntSharedPreference("play_position"))
            putIntSharedPreference("play_state", Constants.AUDIO_STATE.PAUSE.ordinal)
            startService(playIntent)
        }
    }

    /**
     * Unconditional: records STOP, resets the saved position to 0 and sends the stop intent,
     * whatever the current state.
     */
    private fun newBackgroundStop() {
        val playIntent =
            Intent(this, AudioPlayerService::class.java)
        putAudioType(playIntent)
        playIntent.putExtra("BOOK_ID", bookID)
        playIntent.putExtra("play_state", Constants.AUDIO_STATE.STOP.ordinal)
        playIntent.putExtra("speed", isNormalSpeed)
        switchButtonStateInStopping(getIntSharedPreference("play_position"))
        putIntSharedPreference("play_state", Constants.AUDIO_STATE.STOP.ordinal)
        putIntSharedPreference("play_position", 0)
        startService(playIntent)
    }

    /**
     * An empty list or an out-of-range index leaves the text unchanged. A title entry shows the
     * next entry, clamped to the last index. Example: index 0 as a title shows entry 1. Literal
     * "[c]" markers are removed from both languages.
     */
    private fun setCombineView(index: Int) {
        var i = index
        val listSize = readingList.size
        if (listSize == 0 || i < 0 || i >= listSize) {
            return
        }
        if (readingList[i].isTitle) {
            if (++i < 0) {
                i = 0
            } else if (i >= listSize) {
                i = listSize - 1
            }
        }
        txtReadingEn.text = readingList[i]
            .englishSentence.replace("[c]", "")
        txtReadingTw.text = readingList[i]
            .chineseSentence.replace("[c]", "")
    }

    /**
     * Only the English line changes colour: the focus colour while playing, white otherwise.
     */
    private fun setCombineHighlightText(isHighlight: Boolean) {
        if (isHighlight) {
            txtReadingEn.setTextColor(
                ContextCompat.getColor(this, R.color.reading_focus_text_color)
            )
        } else {
            txtReadingEn.setTextColor(Color.WHITE)
        }
    }

    /**
     * Order: unregister the receiver, release the player and set it to null, stop the service,
     * then finish. The first two steps log and continue on errors, so later steps still run.
     */
    private fun beforeFinish() {
        try {
            unregisterReceiver(broadcastReceiver)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        try {
            mPlayer?.reset()
            mPlayer?.release()
            mPlayer = null
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        newBackgroundStop()
        finish()
    }
}
