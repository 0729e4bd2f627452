/*
 * Wraps FileUtils.writeStringAsFile in a Completable that writes on each subscription, completing
 * on success and passing any thrown Throwable to onError.
 */
package com.elbevex.valmelio

import io.reactivex.Completable
import java.io.File

object SingleFileUtils {
    fun writeStringAsFile(fileContents: String, file: File): Completable {
        return Completable.create { emitter ->
            try {
                FileUtils.writeStringAsFile(fileContents, file)
                emitter.onComplete()
            } catch (e: Throwable) {
                emitter.onError(e)
            }
        }
    }
}
