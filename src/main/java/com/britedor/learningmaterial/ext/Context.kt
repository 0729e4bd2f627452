/*
 * Finds book files on disk under filesDir/<bookId>/ and builds flat reading lists for units. Each
 * unit's readings are loaded from the database on first use. The lists put one title entry per
 * unit before that unit's conversation or non-conversation items.
 */
package com.britedor.learningmaterial.ext

import android.content.Context
import android.graphics.drawable.Drawable

import com.britedor.learningmaterial.DBHelper
import com.britedor.learningmaterial.GoGoGoApplication
import com.britedor.learningmaterial.model.BookModel
import com.britedor.learningmaterial.model.ReadingModel
import com.britedor.learningmaterial.model.UnitModel

import java.io.File

fun Context.getSelectedUnit(): List<UnitModel> =
    (applicationContext as GoGoGoApplication).getSelectedUnit()

fun Context.isBookFileExist(bookId: Int, name: String): Boolean {
    // /data/user/0/com.britedor.learningmaterial/files/18/1bookcover.png
    val path = "${filesDir}/${bookId}"
    return File(path, name).exists()
}

fun Context.isBookCoverFileExist(book: BookModel): Boolean =
    isBookFileExist(book.bookID, book.bookCoverImgName)

fun Context.getBookCoverPath(book: BookModel): String =
    "${filesDir}/${book.bookID}/${book.bookCoverImgName}"

/**
 * Returns null when the file cannot be decoded, for example when it does not exist.
 */
fun Context.getBookCoverDrawable(book: BookModel): Drawable? = Drawable.createFromPath(
    getBookCoverPath(
        book
    )
)

fun Context.getReadings(units: List<UnitModel>) = getReadingsOrConversations(units, false)

fun Context.getConversations(units: List<UnitModel>) =
    getReadingsOrConversations(units, true)

/**
 * Output follows unit order. For units A (with readings) and B (none in the database), the result
 * is [title A, A's matching items], and B is skipped. A title is still added when none of a unit's
 * readings pass the filter.
 */
fun Context.getReadingsOrConversations(
    units: List<UnitModel>,
    isConversation: Boolean
): List<ReadingModel> {
    val readings = mutableListOf<ReadingModel>()
    val dbHelper = DBHelper.getInstance(this)
    val size = units.size
    for (q in 0 until size) {
        val unit = units[q]
        if (unit.readings.isEmpty()) {
            // Stores the loaded readings on the unit, so later calls reuse them. A unit whose
            // query returns empty is queried again on the next call.
            unit.readings = dbHelper.getReading(unit.databaseID)
            if (unit.readings.isEmpty()) {
                continue
            }
        }

        // Add a title
        val titleModel = ReadingModel().apply {
            englishSentence = unit.unitName
            setIsTitle(true)
        }
        readings.add(titleModel)

        if (isConversation) {
            readings.addAll(unit.readings.filter { it.isConversation() })
        } else {
            readings.addAll(unit.readings.filter { it.isNotConversation() })
        }
    }
    return readings
}
