/*
 * Logs the app's private storage directory paths at debug level through Timber.
 */
package com.elbevex.valmelio

import android.content.Context
import android.os.Build
import timber.log.Timber

class ScopedStorage(private val context: Context) {
    fun dumpDirectoryPaths() {
        // Context.dataDir exists only from API 24 (N), so older devices skip that line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Timber.d("context.dataDir:" + context.dataDir.absolutePath)
        }
        Timber.d("context.filesDir:" + context.filesDir.absolutePath)
        Timber.d("context.cacheDir:" + context.cacheDir.absolutePath)
        Timber.d("context.getExternalFilesDir:" + context.getExternalFilesDir(null)!!.absolutePath)

    }
}
