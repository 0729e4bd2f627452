/*
 * A base activity that turns startActivityForResult into a suspending call. launchIntentAsync
 * assigns a fresh request code and stores a CompletableDeferred under it. onActivityResult
 * completes that deferred and removes its entry. The activity is its own MainScope, which is
 * cancelled in onDestroy.
 */
package valmelio.app

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

abstract class CYCompatActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    private var currentCode = 0
    /**
     * Holds pending results keyed by request code; a code not found here falls through to the
     * superclass.
     */
    private val resultByCode = linkedMapOf<Int, CompletableDeferred<ActivityResult?>>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = resultByCode[requestCode]
        if (result != null) {
            result.complete(ActivityResult(resultCode, data))
            // The method returns only after removing the entry, so the super call is skipped for
            // codes this class issued.
            if (resultByCode.remove(requestCode) != null) return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    suspend fun startActivityForResult(intent: Intent) = launchIntentAsync(intent).await()

    fun launchIntentAsync(intent: Intent): Deferred<ActivityResult?> {
        val result = CompletableDeferred<ActivityResult?>()
        // If no activity can handle the intent, the deferred completes with null at once instead
        // of launching.
        if (intent.resolveActivity(packageManager) != null) {
            // Codes start at 0 and rise by one per launch.
            val code = currentCode++
            resultByCode[code] = result
            startActivityForResult(intent, code)
        } else {
            result.complete(null)
        }

        return result
    }
}
