package valmelio.content

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.apache.commons.io.IOUtils

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.registerLocalReceiver(receiver: BroadcastReceiver, intentFilter: IntentFilter) {
    // LocalBroadcastManager delivers only within this process, never to other apps.
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter)
}

fun Context.unregisterLocalReceiver(receiver: BroadcastReceiver) {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
}

fun Context.sendLocalBroadcast(intent: Intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
}

/**
 *
 * Binds to a target Service specified by [intent].
 * Be sure to include Service in AndroidManifest.xml
 *
 * Example usage
 *
 *     lifeCycleScope.launch(Dispatchers.Main) {
 *         val (name, service, sc) = context.bindService(intent)
 *         Log.i(TAG, "bind service completed")
 *     }
 *
 */
suspend fun Context.bindService(intent: Intent, flags: Int = Context.BIND_AUTO_CREATE) = suspendCoroutine<BindServiceResult> { continuation ->
    val result = bindService(intent, object : ServiceConnection {
        private var resumed = false

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The ServiceConnection is handed back so the caller can later unbind with it. Only the
            // first connection resumes; the system connects again after the service's process died.
            if (!resumed) {
                resumed = true
                continuation.resume(BindServiceResult(name, service, this))
            }
        }

        // A disconnect neither resumes nor fails the coroutine; until onServiceConnected runs, the
        // call stays suspended.
        override fun onServiceDisconnected(name: ComponentName) {
            // NO OP
        }
    }, flags)

    // Throwing here propagates to the suspended caller, so a failed bind never leaves it waiting.
    if (!result) {
        throw RuntimeException("Failed to bindService. Did you forget declaring Service in AndroidManifest.xml?")
    }
}

/**
 * Copy contents of fileUri into cache folder with original filename.
 * @param fileUri Desired FileUri.
 * @return Uri for file in cache directory.
 */
fun Context.copyToCache(fileUri: Uri): Uri {
    // Read the file from content resolver
    val mInputPFD = contentResolver.openFileDescriptor(fileUri, "r", null)

    // Keep only the last path segment so the copy stays inside the cache directory
    val cacheFile = File(cacheDir, File(contentResolver.getFileName(fileUri)).name)
    // With a null descriptor nothing is copied, yet the cache file's Uri is still returned.
    if (mInputPFD != null) {
        // A later copy with the same display name overwrites the earlier cache file.
        mInputPFD.use { pfd ->
            FileInputStream(pfd.fileDescriptor).use { input -> FileOutputStream(cacheFile).use { IOUtils.copy(input, it) } }
        }
    }

    return Uri.fromFile(cacheFile)
}
