/*
 * Binds one book card. bind clears the overlays left by an earlier book, shows the delete icon
 * only in delete mode, and shows either the cover image (when a cover file exists) or a
 * placeholder. Taps and long presses on the whole card go to the adapter's Listener with the bound
 * book, and do nothing before the first bind. BooksAdapter sets the public progress, dark-cover
 * and warning views directly after bind, and setBookSelectedWithCheckSign switches between the
 * dark cover and the check sign.
 */
package com.britedor.learningmaterial.Component

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.britedor.learningmaterial.R
import com.britedor.learningmaterial.ext.getBookCoverDrawable
import com.britedor.learningmaterial.ext.isBookCoverFileExist
import com.britedor.learningmaterial.model.BookModel

/**
 * The listener is fixed when the holder is created and may be null, in which case taps are
 * ignored.
 */
class BookViewHolder(itemView: View, private val listener: BooksAdapter.Listener?) :
    RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {

    private val imgBookCover: ImageView = itemView.findViewById(R.id.cover_books_cardview)
    private val debugView = itemView.findViewById<TextView>(R.id.debugView)
    private val placeHolderView = itemView.findViewById<View>(R.id.cover_books_placeholder)
    private val deleteIconView = itemView.findViewById<ImageView>(R.id.img_book_delete)
    val progressContainer: View = itemView.findViewById(R.id.progressContainer)
    val progressTextView: TextView = itemView.findViewById(R.id.book_download_progress)

    /**
     * Stays null until the first bind, and the click handlers check it, so an unbound card sends
     * nothing.
     */
    private var book: BookModel? = null
    var imgBookUnselectCover: ImageView = itemView.findViewById(R.id.cover_book_unselected)
    private var imgBookSelectedIcon: ImageView = itemView.findViewById(R.id.img_book_selected)
    var warningIconView: View = itemView.findViewById(R.id.warning_icon)

    init {
        // The debug view is always hidden.
        debugView.visibility = View.GONE

        itemView.setOnClickListener(this)
        itemView.setOnLongClickListener(this)
        warningIconView.visibility = View.GONE
    }

    /**
     * Holders are recycled, so bind first resets the warning icon, dark cover, check sign and
     * progress row.
     * BooksAdapter turns them back on after this call, so that order must stay.
     */
    fun bind(book: BookModel) {
        this.book = book

        // 先隱藏所有黃色驚嘆號
        warningIconView.visibility = View.GONE

        // 預設 ... 的黑色圖
        imgBookUnselectCover.visibility = View.GONE
        imgBookSelectedIcon.visibility = View.GONE
        progressContainer.visibility = View.GONE

        debugView.text = "${book.bookName} ${book.bookID}"

        // The delete icon's image is picked below only in delete mode, because outside it the icon
        // is hidden.
        deleteIconView.visibility = if (book.bookDeleteMode) {
            View.VISIBLE
        } else {
            View.GONE
        }

        if (book.bookDeleteMode) {
            if (book.isBookDelete) {
                deleteIconView.setImageResource(R.drawable.ic_delete_selected)
            } else {
                deleteIconView.setImageResource(R.drawable.ic_delete_normal)
            }
        }

        val context = itemView.context

        // Exactly one of the placeholder and the cover view is visible after this branch.
        if (context.isBookCoverFileExist(book)) {
            placeHolderView.visibility = View.GONE
            imgBookCover.visibility = View.VISIBLE

            context.getBookCoverDrawable(book)?.apply {
                imgBookCover.setImageDrawable(this)
            }
        } else {
            placeHolderView.visibility = View.VISIBLE
            imgBookCover.visibility = View.GONE
        }
    }

    override fun onClick(v: View) {
        book?.also {
            listener?.onClick(it)
        }
    }

    override fun onLongClick(v: View): Boolean {
        book?.also {
            listener?.onLongClick(it)
        }
        // Returning true marks the long press as handled, so Android does not also fire onClick
        // for it.
        return true
    }

    /**
     * Shows the check sign when selected and the dark cover otherwise, never both.
     */
    fun setBookSelectedWithCheckSign(selected: Boolean) {
        if (selected) {
            imgBookUnselectCover.visibility = View.GONE
            imgBookSelectedIcon.visibility = View.VISIBLE
        } else {
            imgBookUnselectCover.visibility = View.VISIBLE
            imgBookSelectedIcon.visibility = View.GONE
        }
    }
}
