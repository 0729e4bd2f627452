/*
 * Compresses a Bitmap with the given format and quality, then Base64-encodes the bytes. It can do
 * this directly or lazily inside a Single whose subscriber gets any failure through onError.
 */
@file:JvmName("BitmapUtilKt")

package com.elbevex.valmelio

import android.graphics.Bitmap
import android.util.Base64

import io.reactivex.Single

import java.io.ByteArrayOutputStream
import java.io.IOException

import timber.log.Timber

/**
 * 将位图压缩（默认JPG格式，质量为80%），并异步转为对应Base64字符串
 */
fun Bitmap.toRxBase64(
    compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
    quality: Int = 80,
    flags: Int = Base64.DEFAULT
): Single<String> {
    // Nothing is compressed until subscription, and the work runs on whichever thread the
    // subscription uses.
    return Single.create {
        try {
            it.onSuccess(toBase64(compressFormat, quality, flags))
        } catch (e: Throwable) {
            it.onError(e)
        }
    }
}

/**
 * 将Bitmap按compressFormat压缩，并转为对应Base64字符串
 */
fun Bitmap.toBase64(
    compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
    quality: Int = 80,
    flags: Int = Base64.DEFAULT
): String {
    val os = ByteArrayOutputStream()
    return try {
        Timber.d("bitmapToJPGBase64, bitmap.dimension = (${width}x${height})")
        // compress reports failure by returning false rather than throwing, so the result is
        // checked and turned into an exception the Single can forward.
        if (!compress(compressFormat, quality, os)) throw RuntimeException("Failed to compress bitmap")
        Base64.encodeToString(os.toByteArray(), flags)
    } finally {
        try {
            os.flush()
            os.close()
        } catch (e: IOException) {
            e.printStackTrace()
            Timber.e(e)
        }
    }
}
