/*
 * Bundles a book list with a success flag and message as one immutable value.
 */
package com.britedor.learningmaterial

import com.britedor.learningmaterial.model.BookModel

data class GetBooksAllowDownloadResult(val books: List<BookModel>,
                                       val success: Boolean,
                                       val message: String)
