/*
 * Fetches the books the server allows for download and publishes the result as a LiveData of
 * loading, success or error states. Choosing a book type starts a fetch through ApiManager, whose
 * callback drops books already held in the application's book list and keeps only those matching
 * the chosen type. Because init selects type 1, a fetch starts as soon as the view model is
 * created.
 */
package com.britedor.learningmaterial

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.britedor.learningmaterial.model.BookModel

import valmelio.core.StatefulResult

import timber.log.Timber

class DownloadBooksViewModel(private val context: Context): ViewModel() {
    /**
     * Starting at -1 lets the init call setBookType(1) pass the equality check and fetch.
     */
    private var _bookType = -1

    private val _getBooksAllowDownloadResult = MutableLiveData<StatefulResult<List<BookModel>>>()

    val getBooksAllowDownloadResult: LiveData<StatefulResult<List<BookModel>>> = _getBooksAllowDownloadResult

    init {
        setBookType(1)
    }

    fun setBookType(bookType: Int) {
        if (_bookType == bookType)
            return
        _bookType = bookType
        Timber.d("setUserType = $bookType")
        refresh()
    }

    private fun refresh() {
        _getBooksAllowDownloadResult.postValue(StatefulResult.Loading)
        ApiManager.getBooksAllowDownload(context) { success, message, books ->
            if (success) {
                _getBooksAllowDownloadResult.postValue(StatefulResult.Success(filterBooks(books)))
            } else {
                _getBooksAllowDownloadResult.postValue(StatefulResult.Error(RuntimeException(message)))
            }
        }
    }

    private fun getRedeemedBooks(): List<BookModel> {
        return (context.applicationContext as GoGoGoApplication).books
    }

    // Drops books that are already redeemed and keeps only those of the selected type
    private fun filterBooks(books: List<BookModel>): List<BookModel> {
        val idSet = getRedeemedBooks().map { it.bookID }.toSet()
        // _bookType is read when the response arrives, so a type changed mid-request filters by
        // the newer type.
        return books.filter { !idSet.contains(it.bookID) }
                .filter { it.userType == _bookType }
    }
}
