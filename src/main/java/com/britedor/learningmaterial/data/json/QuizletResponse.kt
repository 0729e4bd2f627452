/*
 * Moshi maps the JSON object under "Body" into a book ID and two URL fields, each held as one
 * comma-joined string.
 */
package com.britedor.learningmaterial.data.json

import com.squareup.moshi.Json

data class QuizletResponse(
    @Json(name = "Body")
    val body: Body
) {
    data class Body(
        @Json(name = "Book_ID")
        val bookId: String,
        @Json(name = "Quizlet_URL")
        val quizletUrls: String,
        @Json(name = "Video_URL")
        val videoUrls: String
    )
}
