/*
 * Holds the book list behind a RecyclerView and decides, per mode, which overlays each card shows.
 * onBindViewHolder first calls holder.bind to reset the card. In NORMAL mode it then either flags
 * an update by comparing the book's contentVersion with the remote version for its bookID, or, for
 * locked books, shows the dark cover and download percentage. In every other mode it shows the
 * check sign from bookSelected. setBookMode sends no notification, so cards already on screen keep
 * their old look until they are rebound.
 */
package com.britedor.learningmaterial.Component

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.britedor.learningmaterial.ApiManager.OnItemClickListener
import com.britedor.learningmaterial.Constants.BOOK_MODE
import com.britedor.learningmaterial.R
import com.britedor.learningmaterial.model.BookModel

import timber.log.Timber

class BooksAdapter : RecyclerView.Adapter<BookViewHolder>() {

    /**
     * The backing list; every mutator below pairs its change with the matching notify call.
     */
    private val books: MutableList<BookModel> = mutableListOf()
    private var listener: Listener? = null
    private var mNewVersionAvailableListener: OnItemClickListener? = null
    private var mMode: BOOK_MODE = BOOK_MODE.NORMAL
    /**
     * Maps bookID to the remote content version string; it is empty until setRemoteContentVersions
     * is called, so no warnings show before then.
     */
    private var remoteVersions: Map<Int, String> = mapOf()

    init {
        mMode = BOOK_MODE.NORMAL
    }

    interface Listener {
        fun onClick(book: BookModel)

        fun onLongClick(book: BookModel)
    }

    /**
     * Rebinds every card so that the warnings are computed again against the new versions.
     */
    fun setRemoteContentVersions(remoteVersions: Map<Int, String>) {
        this.remoteVersions = remoteVersions
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cardview_books, parent, false)
        // The holder receives the listener set at this moment, so setListener affects only holders
        // created after it.
        val holder = BookViewHolder(view, this.listener)

        // bind resets this dark cover, and onBindViewHolder sets it again for non-NORMAL modes.
        if (mMode == BOOK_MODE.DOWNLOAD || mMode == BOOK_MODE.EXAM) {
            holder.setBookSelectedWithCheckSign(false)
        }

        return holder
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        val model = books[position]
        holder.bind(model)

        Timber.d("下載進度:%d, mode:%s", model.downloadProgress, mMode.toString())
        // 正常模式下才需要偵測檔案是否有更新
        if (mMode == BOOK_MODE.NORMAL) {
            // Only unlocked books outside delete mode are checked for updates; the else branch
            // handles the rest.
            if(!model.isBookLock && !model.bookDeleteMode) {
                // The tap handler is replaced on every bind and reports the position from this
                // bind.
                holder.warningIconView.setOnClickListener { v ->
                    if (mNewVersionAvailableListener != null) {
                        mNewVersionAvailableListener!!.onItemClick(v, holder, position)
                    }
                }

                // figure out if remoteVersion is available
                val remoteVersion = remoteVersions[model.bookID] ?: ""
                // A bookID with no remote entry maps to "", which skips the check entirely.
                if (remoteVersion.isEmpty().not()) {
                    Timber.d("遠端版號:%s", remoteVersion)
                    val localVersion = model.contentVersion
                    // A known remote version with no local version counts as an update.
                    if (TextUtils.isEmpty(localVersion)) {
                        holder.warningIconView.visibility = View.VISIBLE
                    }
                    else
                    {
                        // 遠端高於本地
                        Timber.d("本地版號:%s", localVersion)
                        // Compared part by part as numbers. For example, "10" against "9" and
                        // "1.10" against "1.9" compare greater, so the warning shows.
                        val remoteParts = remoteVersion.split('.').map { it.trim().toIntOrNull() ?: 0 }
                        val localParts = localVersion.split('.').map { it.trim().toIntOrNull() ?: 0 }
                        // Missing parts are padded with 0, and non-numbers count as 0. For
                        // example, remote "1.2" against local "1.2.1" gives [1,2,0] against
                        // [1,2,1], so order is -1 and no warning shows. "1.a" equals "1.0".
                        val order = (0 until maxOf(remoteParts.size, localParts.size))
                                .map { remoteParts.getOrElse(it) { 0 }.compareTo(localParts.getOrElse(it) { 0 }) }
                                .firstOrNull { it != 0 } ?: 0
                        if (order > 0) {
                            holder.warningIconView.visibility = View.VISIBLE
                        }
                    }
                }
            } else {
                // Reached for locked books, or unlocked ones in delete mode; only locked books get
                // the dark cover and a progress text such as "45%".
                if(model.isBookLock){
                    holder.imgBookUnselectCover.visibility = View.VISIBLE
                    holder.progressContainer.visibility = View.VISIBLE
                    holder.progressTextView.text = String.format("%d%%", model.downloadProgress)
                } else {
                    holder.imgBookUnselectCover.visibility = View.GONE
                    holder.progressContainer.visibility = View.GONE
                }
            }
        }

        if (mMode != BOOK_MODE.NORMAL) {
            holder.setBookSelectedWithCheckSign(books[position].bookSelected)
        }
    }

    override fun getItemCount(): Int = books.size

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setNewVersionAvailableListener(listener: OnItemClickListener?) {
        this.mNewVersionAvailableListener = listener
    }

    fun getItem(position: Int): BookModel {
        return books[position]
    }

    /**
     * Returns the live list itself, so changes made through it send no notifications.
     */
    fun getItems(): MutableList<BookModel> {
        return this.books
    }

    fun setBookMode(mode: BOOK_MODE) {
        this.mMode = mode
    }

    fun addItem(book: BookModel) {
        this.books.add(book)
        notifyItemInserted(this.books.size - 1)
    }

    /**
     * Each book is notified as its own insertion at the end of the list.
     */
    fun addItems(books: List<BookModel>) {
        for (book in books) {
            Timber.d("BookId = %d", book.bookID)
            this.books.add(book)
            notifyItemInserted(this.books.size - 1)
        }
    }

    /**
     * The clear is notified before the adds, so the view never refers to positions that no longer
     * exist.
     */
    fun setItem(books: List<BookModel>) {
        this.books.clear()
        notifyDataSetChanged()
        addItems(books)
    }

    fun updateBooks(books: List<BookModel>) {
        books.forEach { book -> updateBook(book) }
    }

    /**
     * Matches on bookID and replaces only the first match; a book not in the list is ignored.
     */
    fun updateBook(book: BookModel) {
        val index = books.indexOfFirst { it.bookID == book.bookID }
        if (index >= 0) {
            books[index] = book
            notifyItemChanged(index)
        }
    }

    fun removeAllItem() {
        this.books.clear()
        notifyDataSetChanged()
    }

    /**
     * Out-of-range positions are ignored rather than thrown.
     */
    fun setItemSelected(position: Int, selected: Boolean) {
        if (position >= 0 && position < books.size) {
            books[position].bookSelected = selected
            notifyItemChanged(position)
        }
    }

    /**
     * Any out-of-range position reads as not selected.
     */
    fun getItemSelected(position: Int): Boolean {
        return if (position >= 0 && position < books.size) {
            books[position].bookSelected
        } else false
    }
}
