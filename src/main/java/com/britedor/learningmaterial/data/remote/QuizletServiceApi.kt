/*
 * Retrofit declares one suspending GET that puts the book ID into the path and sends three auth
 * headers, with Moshi turning the reply into QuizletResponse.
 */
package com.britedor.learningmaterial.data.remote

import com.britedor.learningmaterial.data.json.QuizletResponse

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface QuizletServiceApi {

    @GET("api/book/quizlet_url/{bookId}")
    suspend fun getQuizlet(
        @Header("X-Authorization") authorization: String,
        @Header("X-Request-Time") requestTime: String,
        @Header("X-User-Agent") userAgent: String,
        @Path("bookId") bookId: Int
    ): QuizletResponse
}
