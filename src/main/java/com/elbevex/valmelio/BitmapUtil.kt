/*
 * Decodes Base64 text into a Bitmap, either directly or inside a Single that passes any failure to
 * onError.
 */
package com.elbevex.valmelio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import io.reactivex.Single

object BitmapUtil {
    fun rxFromBase64(base64: String): Single<Bitmap> {
        return Single.create {
            try {
                it.onSuccess(fromBase64(base64))
            } catch (e: Throwable) {
                it.onError(e)
            }
        }
    }

    fun fromBase64(base64: String): Bitmap {
        // Base64.decode throws IllegalArgumentException on malformed text, and rxFromBase64 hands
        // that to its subscriber.
        val decode = Base64.decode(base64, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decode, 0, decode.size)
    }
}
