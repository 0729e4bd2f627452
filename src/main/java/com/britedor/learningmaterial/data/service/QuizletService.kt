/*
 * Fetches a book's Quizlet and video URLs by calling the API with AuthUtil's header values and
 * splitting both comma-joined fields into lists.
 */
package com.britedor.learningmaterial.data.service

import android.content.Context

import com.britedor.learningmaterial.Singleton
import com.britedor.learningmaterial.Utils.AuthUtil
import com.britedor.learningmaterial.data.remote.QuizletServiceApi

class QuizletService(private val context: Context, private val api: QuizletServiceApi) {
    suspend fun getQuizlets(bookId: Int): Pair<List<String>, List<String>> {
        // The return value is discarded, and this runs before any header getter below is read.
        AuthUtil.encrypt(Singleton.getInstance(context).getAccessToken(), Singleton.getInstance(context).getUserKey())
        val responseBody = api.getQuizlet(
            AuthUtil.getAuthorization(),
            AuthUtil.getRequestTime(),
            AuthUtil.getUserAgent(),
            bookId
        )

        // split always yields at least one element, so an empty field gives a list holding one
        // empty string.
        return Pair(
            responseBody.body.quizletUrls.split(","),
            responseBody.body.videoUrls.split(",")
        )
    }
}
