/*
 * Shows the units of the book named by the BOOK_ID intent extra as a selectable list, and opens
 * vocabulary, reading or conversation screens for the selected units. onCreate copies the book's
 * units into bookUnits, gives that list to UnitsAdapter, and fetches quizlets for the book into
 * the adapter in a coroutine. Tapping a row flips that unit's unitSelected flag. updateButtonState
 * then enables each action button only when some selected unit has matching DBHelper rows.
 */
package com.britedor.learningmaterial

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.britedor.learningmaterial.Component.UnitsAdapter
import com.britedor.learningmaterial.data.service.QuizletService
import com.britedor.learningmaterial.model.ReadingModel
import com.britedor.learningmaterial.model.UnitModel
import com.britedor.learningmaterial.model.VocabModel
import com.elbevex.valmelio.openHttp
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import timber.log.Timber

class UnitsActivity : BaseActivity() {
    private lateinit var unitsAdapter: UnitsAdapter
    private val btnMemoryVocab: View by lazy { findViewById(R.id.btn_memory_vocab) }
    private val btnReading: View by lazy { findViewById(R.id.btn_reading) }
    private val btnConversation: View by lazy { findViewById(R.id.btn_conversation) }
    private val conversationButtonContainer by lazy { findViewById<View>(R.id.conversationButtonContainer) }
    private val recyclerView: RecyclerView by lazy { findViewById(R.id.units_recycleview) }
    private val bookUnits = mutableListOf<UnitModel>()
    /**
     * Defaults to 0 when the extra is missing; onCreate then leaves bookUnits empty, so every
     * button tap ends in the empty-unit toast.
     */
    private val bookID: Int by lazy { intent.getIntExtra("BOOK_ID", 0) }
    private val quizletService: QuizletService by inject()

    /**
     * The checks run in order: an empty adapter gives one toast and no selected unit gives
     * another. Only otherwise are the selected units passed to setSelectedUnit and the tapped
     * button's screen opened.
     */
    private val eventButtonClickListener = View.OnClickListener { view ->
        if (unitsAdapter.itemCount != 0) {
            val selectedUnits = bookUnits.filter { it.unitSelected }
            if (selectedUnits.isNotEmpty()) {
                setSelectedUnit(selectedUnits)
                when (view.id) {
                    R.id.btn_memory_vocab -> {
                        // Reuses this activity's own intent, so its extras, including BOOK_ID,
                        // carry over to VocabListActivity.
                        intent.setClass(this, VocabListActivity::class.java)
                        startActivity(intent)
                    }
                    R.id.btn_reading -> {
                        // Reading opens only when getReading() returns a non-empty list; otherwise
                        // a dialog with a single OK button is shown.
                        if (getReading().size == 0) {
                            AlertDialog.Builder(this)
                                .setTitle(R.string.alert_no_reading)
                                .setPositiveButton(R.string.btn_text_ok_zh, null)
                                .show()
                        } else {
                            ReadingOrConversationActivity.openReading(this, bookID)
                        }
                    }
                    R.id.btn_conversation -> ReadingOrConversationActivity.openConversation(this, bookID)
                }
            } else {
                showToast(getString(R.string.alert_no_unit_selected))
            }
        } else {
            showToast(getString(R.string.alert_empty_unit))
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_units)
        initNavigationBar()

        btnMemoryVocab.setOnClickListener(eventButtonClickListener)
        btnReading.setOnClickListener(eventButtonClickListener)
        btnConversation.setOnClickListener(eventButtonClickListener)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)

        setDebugText("""
            UnitsActivity
            UserType:${getBook(bookID).userType}
        """.trimIndent())

        // Resets the FavoriteOnly preference to false each time this screen is created.
        putBoolSharedPreference("FavoriteOnly", false)

        val book = getBook(bookID)
        bookUnits.clear()
        if (bookID != 0 && book != null) {
            bookUnits.addAll(book.units)
        }

        unitsAdapter = UnitsAdapter(bookID, bookUnits) { openHttp(it) }
        recyclerView.adapter = unitsAdapter
        unitsAdapter.setOnItemClickListener(object : ApiManager.OnItemClickListener {
            override fun onItemLongClick(v: View, holder: RecyclerView.ViewHolder, position: Int) {
            }

            // The flag lives on the UnitModel in bookUnits, which the button listener and
            // updateButtonState both filter, so toggling it here keeps the buttons in step with
            // the list.
            override fun onItemClick(v: View, holder: RecyclerView.ViewHolder, position: Int) {
                bookUnits[position].unitSelected = !bookUnits[position].unitSelected
                unitsAdapter.notifyItemChanged(position)
                // Update status of buttons
                updateButtonState()
            }
        })

        // The finally block hides the progress dialog even when the fetch throws; a failure is
        // only logged, and the adapter then gets no quizlet data.
        launch {
            try {
                showProgressDialog(false)
                quizletService.getQuizlets(bookID).let { unitsAdapter.setQuizlets(it.first, it.second) }
            } catch (error: Throwable) {
                Timber.e(error)
                error.printStackTrace()
            } finally {
                hideProgressDialog()
            }
        }
    }

    /**
     * Recomputes the button states on every resume, so returning from a child screen shows the
     * current selection.
     */
    override fun onResume() {
        super.onResume()
        updateButtonState()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * any on an empty selection is false, so with no unit selected all three buttons are disabled.
     * One selected unit with vocab rows but no reading rows enables only the vocab button.
     */
    private fun updateButtonState() {
        val book = getBook(bookID)
        conversationButtonContainer.visibility = if (book.userType == 2) View.VISIBLE else View.GONE

        val selectedUnits = bookUnits.filter { it.unitSelected }
        val dbHelper = DBHelper.getInstance(this)
        btnReading.isEnabled = selectedUnits.any { hasReading(dbHelper, it) }
        btnMemoryVocab.isEnabled = selectedUnits.any { hasVocab(dbHelper, it) }
        btnConversation.isEnabled = selectedUnits.any { hasConversation(dbHelper, it) }
    }

    private fun hasReading(dbHelper: DBHelper, unit: UnitModel): Boolean {
        val reading: List<ReadingModel> = dbHelper.getReading(unit.databaseID)
        return reading.isNotEmpty()
    }

    private fun hasVocab(dbHelper: DBHelper, unit: UnitModel): Boolean {
        val vocab: List<VocabModel> = dbHelper.getVocab(unit.databaseID)
        return vocab.isNotEmpty()
    }

    /**
     * Conversation has no separate table here: a unit counts as having one when any of its reading
     * rows carries the conversation marker.
     */
    private fun hasConversation(dbHelper: DBHelper, unit: UnitModel): Boolean {
        val reading: List<ReadingModel> = dbHelper.getReading(unit.databaseID)
        return reading.any { hasConversation(it) }
    }

    // Conversation sentences are marked with a leading "[c]"
    private fun hasConversation(readingModel: ReadingModel): Boolean {
        return readingModel.englishSentence.startsWith("[c]")
    }

    /**
     * The back icon may be absent from the layout; when present, it is made visible and finishes
     * the activity on tap.
     */
    private fun initNavigationBar() {
        findViewById<TextView>(R.id.navigation_title).text = getString(R.string.navigation_bar_title_unit_select)
        findViewById<View>(R.id.ic_navigation_back_parent)?.let {
            it.visibility = View.VISIBLE
            it.setOnClickListener { finish() }
        }
    }
}
