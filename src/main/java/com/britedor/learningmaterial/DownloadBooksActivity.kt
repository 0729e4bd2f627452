/*
 * Shows the books the server allows for download, lets the user select them, and returns the
 * choice to the calling activity as a result before finishing. onCreate fills mBooks and the
 * adapter from the view model's result. It then queues cover downloads and listens for a
 * COVER_DOWNLOAD_FINISH broadcast to refresh each cover's grid cell. Taps on a book go through the
 * adapter listener set in onResume. Books with serialAvailbale are verified with ApiManager before
 * they can be selected. The confirm button stays hidden until showPositiveButton counts at least
 * one selected book. The serial tab verifies a typed serial and downloads its book directly.
 */
package com.britedor.learningmaterial

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.GridLayoutManager

import com.google.android.material.tabs.TabLayout
import com.google.gson.GsonBuilder
import com.britedor.learningmaterial.Component.BooksAdapter
import com.britedor.learningmaterial.Component.DividerGridItemDecoration
import com.britedor.learningmaterial.Component.ItemAnimator
import com.britedor.learningmaterial.Component.jDialog
import com.britedor.learningmaterial.databinding.ActivityDownloadBooksBinding
import com.britedor.learningmaterial.ext.deselect
import com.britedor.learningmaterial.ext.isSelected
import com.britedor.learningmaterial.ext.lock
import com.britedor.learningmaterial.ext.putCustomFlags
import com.britedor.learningmaterial.ext.toggleSelection
import com.britedor.learningmaterial.model.BookDownloadModel
import com.britedor.learningmaterial.model.BookModel

import valmelio.core.StatefulResult

import java.util.Locale

import kotlin.concurrent.thread

import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

class DownloadBooksActivity : BaseActivity() {

    /**
     * Assigned in onCreate only after the view-model observer is registered, so every view access
     * in this class depends on setContentView having run.
     */
    private lateinit var binding: ActivityDownloadBooksBinding

    private val viewModel: DownloadBooksViewModel by viewModel()
    private val bookAdapter: BooksAdapter = BooksAdapter()

    /**
     * Starts empty and is replaced by the server list on each successful result. The confirm
     * handler, serialNumberVerify and the cover broadcast receiver all read this same list, and
     * the adapter is given it too, so indexes here match adapter positions.
     */
    private var mBooks: List<BookModel> = ArrayList()

    /**
     * Shared by the back button, the confirm text and the serial tab; the branch is picked by the
     * clicked view's id.
     */
    private val eventClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.ic_navigation_back_parent -> onBackPressed()
            R.id.navigation_txt_right -> {
                // Collects the selected books and calls lock on each as soon as confirm is tapped,
                // before either dialog is answered.
                val selectionBooks: List<BookModel> =
                    mBooks.filter { it.isSelected() }
                        .onEach { b ->
                            b.lock()
                        }
                if (selectionBooks.isNotEmpty()) {
                    // Builds the title from two string resources around the count, so with three
                    // selected books it reads head + "3" + rear.
                    val title =
                        getString(R.string.download_alert_confirm_head) +
                                "${selectionBooks.size}" +
                                getString(R.string.download_alert_confirm_rear)
                    // Cancelling this first dialog does nothing further; only the positive button
                    // leads to the second, non-cancelable dialog that actually sends the result.
                    AlertDialog.Builder(this@DownloadBooksActivity)
                        .setTitle(title)
                        .setPositiveButton(R.string.btn_text_ok_zh) { _, _ ->
                            showToast(getString(R.string.download_running_in_background))
                            AlertDialog.Builder(this@DownloadBooksActivity)
                                .setTitle(R.string.download_alert_title)
                                .setMessage(R.string.download_alert_message)
                                .setPositiveButton(R.string.btn_text_ok_zh) { _, _ ->
                                    val jsonDownloadBooks = mutableListOf<BookDownloadModel>()
                                    // addBook is called for each selected book, and its id and
                                    // serial number become one BookDownloadModel entry in the JSON
                                    // list.
                                    selectionBooks.forEach { b ->
                                        addBook(b)
                                        jsonDownloadBooks.add(BookDownloadModel(b.bookID.toString(), b.serialNumber))
                                    }
                                    // Only fields annotated with @Expose are written to the JSON,
                                    // so fields of BookDownloadModel without the annotation never
                                    // reach the caller.
                                    val gson = GsonBuilder()
                                        .excludeFieldsWithoutExposeAnnotation()
                                        .create()
                                    val msg = gson.toJson(jsonDownloadBooks)
                                    Singleton.Logcat.e(msg)
                                    val intent = Intent()
                                    // The caller reads the selection as a JSON string under the
                                    // DOWNLOAD_BOOK key; the custom flag distinguishes it from the
                                    // serial-download result.
                                    intent.putExtra("DOWNLOAD_BOOK", msg)
                                    intent.putCustomFlags(Constants.FLAG_DOWNLOAD_BOOK)
                                    // The result is set before onBackPressed, which finishes the
                                    // activity through beforeFinish, so the caller receives
                                    // RESULT_OK with this intent.
                                    setResult(RESULT_OK, intent)

                                    onBackPressed()
                                }
                                .setCancelable(false)
                                .show()
                        }
                        .setNegativeButton(R.string.btn_text_cancel_zh) { _, _ -> }
                        .show()
                }
            }
            R.id.tab_serial_group -> {
                jDialog(this@DownloadBooksActivity, 1)
                    .setTitleText(getString(R.string.download_book_dialog_title))
                    .setConfirmClickListener { sweetAlertDialog ->
                        if (sweetAlertDialog.getSerialBoxText().isNullOrEmpty()) {
                            showToast(getString(R.string.alert_serial_no_entering))
                        } else {
                            // Calls the two-argument overload with no book id, so the server
                            // identifies the book from the serial alone. The progress dialog shown
                            // next is hidden by that overload's callbacks.
                            serialNumberVerify(currentUser?.email, sweetAlertDialog.getSerialBoxText())
                            sweetAlertDialog.dismiss()
                            showProgressDialog(getString(R.string.serial_verifying), false)
                        }
                    }
                    .show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a network only the alert is shown and no observer is registered, so the grid
        // stays empty.
        if (!Singleton.getInstance(applicationContext).isNetworkAvailable) {
            showNetworkNotAvailableAlert()
        } else {
            /**
             * Get books from server.
             */
            showProgressDialog(false)
            // Every emission first toggles the progress dialog on its loading state, then acts on
            // success or error.
            viewModel.getBooksAllowDownloadResult.observe(this) { v ->
                if (v.isLoading()) {
                    showProgressDialog(false)
                } else {
                    hideProgressDialog()
                }
                when (v) {
                    is StatefulResult.Success -> {
                        // The receiver is registered only on success, which is why beforeFinish
                        // has to tolerate unregistering a receiver that was never registered.
                        this.registerReceiver(broadcastReceiver, IntentFilter("COVER_DOWNLOAD_FINISH"))
                        mBooks = v.data
                        bookAdapter.setItem(mBooks)
                        // Queues a cover download for every book, tagged with the same action name
                        // the receiver filters on, then starts the service that runs the queue.
                        Singleton.getInstance(this).putCoverDownloadTaskToQueue(mBooks, "COVER_DOWNLOAD_FINISH")
                        startService(Intent(this, BackgroundDownloadService::class.java))
                    }
                    is StatefulResult.Error -> {
                        // Only the exact message "Permissions Denied" leads to the forced logout.
                        // Every error, including that one, is also logged below.
                        if (v.localizedMessage == "Permissions Denied") {
                            AlertDialog.Builder(this@DownloadBooksActivity)
                                .setTitle(R.string.alert_permission_deny)
                                .setCancelable(false)
                                .setPositiveButton(R.string.btn_text_ok_zh) { _, _ ->
                                    logout { result, localizedMessage ->
                                        if (result) {
                                            hideProgressDialog()
                                            // The caller gets RESULT_CODE_DENY instead of a
                                            // download result, and the welcome screen is started
                                            // before this activity finishes.
                                            setResult(Constants.RESULT_CODE_DENY)
                                            startActivity(
                                                Intent(
                                                    this@DownloadBooksActivity,
                                                    WelcomeActivity::class.java
                                                )
                                            )
                                            finish()
                                        }
                                    }
                                }
                                .show()
                        }
                        Timber.e("getBooksAllowDownload fail: ${v.localizedMessage}")
                    }
                    else -> {}
                }
            }
        }
        binding = DataBindingUtil.setContentView(this, R.layout.activity_download_books)

        binding.tabLayout.let {
            // Each tab tag is the value given to viewModel.setBookType. Tags follow the order 1, 2,
            // 0, not the tab positions.
            it.addTab(it.newTab().setText("普高").setTag(1))
            it.addTab(it.newTab().setText("技高").setTag(2))
            it.addTab(it.newTab().setText("參考書").setTag(0))
            // The first tab added is selected while no listener exists yet, so that initial
            // selection never reaches setBookType. Reselecting a tab does nothing.
            it.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // The cast relies on every tab tag being an Int, as set just above.
                    viewModel.setBookType(tab.tag as Int)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        }
        initNavigationBar()
        initTabBar()
        // A two-column grid. The adapter is first given the still-empty mBooks and is refilled
        // when the server result arrives.
        binding.recyclerView.let {
            it.itemAnimator = ItemAnimator()
            it.layoutManager = GridLayoutManager(this, 2)
            it.addItemDecoration(DividerGridItemDecoration(this))
            bookAdapter.setItem(mBooks)
            it.adapter = bookAdapter
        }
        // Hides the home tab of the shared tab bar on this screen, while initTabBar shows the
        // serial tab.
        findViewById<View>(R.id.tab_home).visibility = View.GONE
    }

    private fun initNavigationBar() {
        findViewById<TextView>(R.id.navigation_title).let {
            it.text = getString(R.string.navigation_bar_title_download)
        }
        // The confirm text keeps its layout visibility here; showPositiveButton shows or hides it
        // as the selection changes.
        findViewById<TextView>(R.id.navigation_txt_right).let {
            it.text = getString(R.string.btn_text_ok_zh)
            it.setOnClickListener(eventClickListener)
        }

        findViewById<RelativeLayout>(R.id.ic_navigation_back_parent).let {
            it.visibility = View.VISIBLE
            it.setOnClickListener(eventClickListener)
        }
    }

    private fun initTabBar() {
        findViewById<View>(R.id.tab_serial_group).let {
            it.visibility = View.VISIBLE
            it.setOnClickListener(eventClickListener)
        }
    }

    override fun onResume() {
        super.onResume()

        // The mode and the click listener are set again on every resume, replacing any earlier
        // listener.
        bookAdapter.setBookMode(Constants.BOOK_MODE.DOWNLOAD)
        bookAdapter.setListener(
            object : BooksAdapter.Listener {
                override fun onClick(book: BookModel) {
                    Timber.d("book type: ${book.serialAvailbale}")
                    // Books flagged serialAvailbale need a server check before they can be
                    // selected; other books simply toggle.
                    if (book.serialAvailbale) {
                        // Deselecting needs no server call, but the button must be recounted
                        // because the selection may now be empty.
                        if (book.isSelected()) {
                            book.deselect()
                            bookAdapter.updateBook(book)
                            showPositiveButton()
                        } else {
                            val bookID = book.bookID.toString()
                            Timber.d("書本序號:%s", bookID)
                            // The first check sends empty user and serial strings, so a success
                            // means the book can be selected without a serial.
                            val uuid = this@DownloadBooksActivity.getStringSharedPreference(Constants.USER_UUID)
                            ApiManager.postVerifySerialNumber(this@DownloadBooksActivity.applicationContext, bookID, "", "", uuid) { result, localizedMessage ->
                                if (result) {
                                    book.bookSelected = true
                                    bookAdapter.updateBook(book)
                                    showPositiveButton()
                                } else if (!result && localizedMessage == "該教材需要序號，序號不可空白") {
                                    // This branch is taken when the server answers with its exact
                                    // message saying the material needs a serial. The dialog sends
                                    // the entered serial to the book-specific serialNumberVerify.
                                    jDialog(this@DownloadBooksActivity, 1)
                                        .setTitleText(getString(R.string.download_book_dialog_title))
                                        .setConfirmClickListener { sweetAlertDialog ->
                                            serialNumberVerify(book, currentUser?.email, sweetAlertDialog.getSerialBoxText())
                                            sweetAlertDialog.dismiss()
                                            showProgressDialog(getString(R.string.serial_verifying), false)
                                        }
                                        .show()
                                } else {
                                    // Any other refusal is shown first, and the serial dialog
                                    // opens only after the user presses OK.
                                    AlertDialog.Builder(this@DownloadBooksActivity)
                                        .setMessage(localizedMessage)
                                        .setPositiveButton(R.string.btn_text_ok) { _, _ ->
                                            jDialog(this@DownloadBooksActivity, 1)
                                                .setTitleText(getString(R.string.download_book_dialog_title))
                                                .setConfirmClickListener { sweetAlertDialog ->
                                                    serialNumberVerify(book, currentUser?.email, sweetAlertDialog.getSerialBoxText())
                                                    sweetAlertDialog.dismiss()
                                                    showProgressDialog(getString(R.string.serial_verifying), false)
                                                }
                                                .show()
                                        }
                                        .show()
                                }
                            }
                        }
                    } else {
                        // toggleSelection's return value is what the adapter updates, so the same
                        // book object is refreshed in place.
                        bookAdapter.updateBook(book.toggleSelection())
                        showPositiveButton()
                    }
                }

                override fun onLongClick(book: BookModel) {
                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        // beforeFinish runs from both onBackPressed and onDestroy, so the receiver can be
        // unregistered twice. The second attempt lands in its catch block.
        beforeFinish()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        beforeFinish()
    }

    fun serialNumberVerify(book: BookModel, userID: String?, serial: String) {
        thread {
            // A serial containing "@" is lowercased with the default locale, so "Ab@C" is sent as
            // "ab@c", while "AbC" is sent unchanged.
            val s = if (serial.contains("@")) serial.lowercase(Locale.getDefault()) else serial
            val bookID = book.bookID.toString()
            val uuid = this@DownloadBooksActivity.getStringSharedPreference(Constants.USER_UUID)
            // The network call starts on a worker thread, and its result is handled inside
            // runOnUiThread because it updates views.
            ApiManager.postVerifySerialNumber(this@DownloadBooksActivity.applicationContext, bookID, userID, s, uuid) { result, localizedMessage ->
                runOnUiThread {
                    if (result) {
                        // Stores the serial that was sent on the matching mBooks entry, which the
                        // confirm handler later puts into the JSON. The id goes from Int to String
                        // and back for this comparison.
                        mBooks.let { bList ->
                            for (b in bList) {
                                if (b.bookID == bookID.toInt()) {
                                    b.serialNumber = s
                                    break
                                }
                            }
                        }
                        // Flips the flag instead of setting it. Because this path is reached only
                        // from the unselected branch or the serial dialog, a verified book ends up
                        // selected.
                        book.bookSelected = !book.bookSelected
                        bookAdapter.updateBook(book)
                        showPositiveButton()
                        hideProgressDialog()
                    } else {
                        hideProgressDialog()
                        AlertDialog.Builder(this@DownloadBooksActivity)
                            .setTitle(localizedMessage)
                            .setPositiveButton(R.string.btn_text_ok_zh, null)
                            .show()
                    }
                }
            }
        }
    }

    /**
     * Verifies a serial that has no chosen book and, if it passes, downloads the book the server
     * links to it and finishes with FLAG_DOWNLOAD_SERIAL_BOOK. Failures at either step are shown
     * through showFailure, which switches to the UI thread itself so callbacks can call it
     * directly.
     */
    private fun serialNumberVerify(userID: String?, serial: String) {
        // A refused verify and a refused download both hide the dialog and show the message.
        fun showFailure(message: String?) = runOnUiThread {
            hideProgressDialog()
            AlertDialog.Builder(this@DownloadBooksActivity)
                .setTitle(message)
                .setPositiveButton(R.string.btn_text_ok_zh, null)
                .show()
        }
        thread {
            val s = if (serial.contains("@")) serial.lowercase(Locale.getDefault()) else serial
            // A null id is passed to both server calls, leaving the server to find the book from
            // the serial.
            val bookID = null
            val uuid = this@DownloadBooksActivity.getStringSharedPreference(Constants.USER_UUID)
            ApiManager.postVerifySerialNumber(this@DownloadBooksActivity.applicationContext, bookID, userID, s, uuid) { result, localizedMessage ->
                if (result) {
                    // The download runs only after the serial check succeeds, with the same
                    // lowercased serial and null id.
                    ApiManager.postDownloadBook(this@DownloadBooksActivity, bookID, userID, s, uuid) { result, localizedMessage, book ->
                        if (result) {
                            var exist = false
                            // Checks the inherited books list, not mBooks, so the duplicate check
                            // covers books already held rather than those offered on this screen.
                            for (b in this@DownloadBooksActivity.books) {
                                if (b.bookID == book.bookID) {
                                    exist = true
                                    break
                                }
                            }
                            // A new book is marked locked, added and recorded as the
                            // serial-downloaded book before the result is set.
                            if (!exist) {
                                book.isBookLock = true
                                this@DownloadBooksActivity.addBook(book)
                                this@DownloadBooksActivity.setDownloadSerialBook(book)
                                val intent = Intent().apply {
                                    putCustomFlags(Constants.FLAG_DOWNLOAD_SERIAL_BOOK)
                                }
                                // The result is set on the callback's thread, and the activity
                                // then finishes through onBackPressed on the UI thread, so the
                                // caller receives this intent.
                                setResult(RESULT_OK, intent)
                                runOnUiThread {
                                    showToast(getString(R.string.download_running_in_background))
                                    hideProgressDialog()
                                    onBackPressed()
                                }
                            } else {
                                runOnUiThread {
                                    hideProgressDialog()
                                    AlertDialog.Builder(this@DownloadBooksActivity)
                                        .setTitle(R.string.alert_book_already_exist)
                                        .setPositiveButton(R.string.btn_text_ok_zh, null)
                                        .show()
                                }
                            }
                        } else {
                            // As in onCreate, only the exact "Permissions Denied" message forces a
                            // logout. Here the activity finishes through beforeFinish without
                            // setting a deny result code.
                            if (localizedMessage == "Permissions Denied") {
                                runOnUiThread {
                                    AlertDialog.Builder(this@DownloadBooksActivity)
                                        .setTitle(R.string.alert_permission_deny)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.btn_text_ok_zh) { _, _ ->
                                            logout { result, localizedMessage ->
                                                if (result) {
                                                    hideProgressDialog()
                                                    startActivity(
                                                        Intent(
                                                            this@DownloadBooksActivity,
                                                            WelcomeActivity::class.java
                                                        )
                                                    )
                                                    beforeFinish()
                                                }
                                            }
                                        }
                                        .show()
                                }
                            } else {
                                showFailure(localizedMessage)
                            }
                        }
                    }
                } else {
                    // A refused serial check never reaches postDownloadBook and shows the server's
                    // message instead.
                    showFailure(localizedMessage)
                }
            }
        }
    }

    private fun showPositiveButton() {
        // Counts bookSelected over the adapter's items. For example, two selected books make the
        // confirm text visible, and zero hides it.
        findViewById<View>(R.id.navigation_txt_right).let { v ->
            val selectedBook =
                bookAdapter.getItems()
                    .count { it.bookSelected }
            v.visibility = if (selectedBook > 0) View.VISIBLE else View.GONE
        }
    }

    private fun beforeFinish() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That happens when the book list never loaded or this method already ran,
            // so the exception is caught and logged, and finish still runs.
            unregisterReceiver(broadcastReceiver)
        } catch (exception: Exception) {
            exception.printStackTrace()
            Timber.e(exception)
        }
        finish()
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "COVER_DOWNLOAD_FINISH" -> {
                    // A missing extra reads as 0. When no book in mBooks has that id, the loop
                    // ends without refreshing any cell.
                    val bookID = intent.getIntExtra("BOOK_ID", 0)
                    // The index in mBooks is used as the adapter position, which holds because the
                    // adapter was given this same list.
                    for ((i, b) in this@DownloadBooksActivity.mBooks.withIndex()) {
                        if (bookID == b.bookID) {
                            this@DownloadBooksActivity.bookAdapter.notifyItemChanged(i)
                            break
                        }
                    }
                }
            }
        }
    }
}
