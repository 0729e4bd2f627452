/*
 * Robolectric tests of the coroutine helpers on CYCompatActivity. One test suspends
 * startActivityForResult until the shadow delivers a result. The other checks that an intent
 * nobody handles completes at once with null, and that destroying the activity cancels a coroutine
 * still waiting for a result.
 */
package valmelio

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import com.elbevex.valmelio.tests.TestVoiceCallActivity
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import valmelio.app.ActivityResult
import valmelio.app.CYCompatActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoroutineActivityTest {
    class Host : CYCompatActivity()

    private val controller = Robolectric.buildActivity(Host::class.java).setup()
    private val activity = controller.get()
    /**
     * The launched coroutines move only when this runs the queued main-looper work, so each test
     * calls it after launching and after delivering a result.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun awaitsTheStartedActivitysResult() {
        var result: ActivityResult? = null
        activity.launch { result = activity.startActivityForResult(Intent(activity, TestVoiceCallActivity::class.java)) }
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TestVoiceCallActivity::class.java.name, started.intent.component!!.className)
        /**
         * Still null, because the coroutine stays suspended until receiveResult below hands back a
         * result.
         */
        assertNull(result)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("unit", 4))
        idle()
        assertEquals(Activity.RESULT_OK, result!!.resultCode)
        assertEquals(4, result!!.data!!.getIntExtra("unit", 0))
    }

    @Test
    fun intentNobodyHandlesGivesNullAndDestroyCancelsWaiting() {
        val none = activity.launchIntentAsync(Intent("no.such.ACTION"))
        // No activity resolves this action, so the deferred is already complete without any looper
        // idling.
        assertTrue(none.isCompleted)
        assertNull(none.getCompleted())
        val waiting = activity.launch { activity.startActivityForResult(Intent(activity, TestVoiceCallActivity::class.java)) }
        idle()
        controller.pause().stop().destroy()
        assertTrue(waiting.isCancelled)
    }
}
