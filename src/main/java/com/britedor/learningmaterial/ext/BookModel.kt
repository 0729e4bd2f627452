/*
 * Helpers that toggle, read or clear a book's selection flag and set its lock flag.
 */
package com.britedor.learningmaterial.ext

import com.britedor.learningmaterial.model.BookModel

fun BookModel.toggleSelection() = apply { bookSelected = !bookSelected }

fun BookModel.isSelected(): Boolean = bookSelected

fun BookModel.deselect() {
    bookSelected = false
}

fun BookModel.lock() {
    isBookLock = true
}
