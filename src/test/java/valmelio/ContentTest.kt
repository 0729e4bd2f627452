/*
 * Tests the content helpers under Robolectric: reading a document's display name and copying it
 * into the cache, suspending until a service binds, toasts and local broadcasts, saving an OkHttp
 * body to a file, and fragment properties kept in the arguments Bundle. A small provider stands in
 * for a document picker, and idle() runs the main looper so posted callbacks and broadcasts happen
 * before the assertions.
 */
package valmelio

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import valmelio.content.BindServiceResult
import valmelio.content.bindService
import valmelio.content.copyToCache
import valmelio.content.getFileName
import valmelio.content.registerLocalReceiver
import valmelio.content.sendLocalBroadcast
import valmelio.content.toast
import valmelio.content.unregisterLocalReceiver
import valmelio.okhttp3.saveTo
import valmelio.os.put
import valmelio.properties.fragmentArg
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContentTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A document provider as a file picker offers: one document, its display name and bytes. */
    class Documents : ContentProvider() {
        // Set by openFile so the test can check afterwards that the copy closed the descriptor.
        companion object { var opened: ParcelFileDescriptor? = null }
        override fun onCreate() = true
        // "gone" yields no cursor and "empty" a cursor with no rows; any other document has one
        // row whose display name begins with a parent-directory step.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = when (uri.lastPathSegment) {
            "gone" -> null
            "empty" -> MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME))
            else -> MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("../lesson 1.mp3")) }
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.filesDir, "source.mp3"), ParcelFileDescriptor.MODE_READ_ONLY).also { opened = it }
        override fun getType(uri: Uri) = "audio/mpeg"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun copiesADocumentIntoTheCacheUnderItsOwnName() {
        // Registers the provider under the authority the test's uris use.
        Robolectric.setupContentProvider(Documents::class.java, "docs.test")
        File(app.filesDir, "source.mp3").writeBytes(byteArrayOf(1, 2, 3))
        val uri = Uri.parse("content://docs.test/1")
        assertEquals("../lesson 1.mp3", app.contentResolver.getFileName(uri))
        // A null cursor and a cursor with no rows both give an empty name, not null.
        assertEquals("", app.contentResolver.getFileName(Uri.parse("content://docs.test/gone")))
        assertEquals("", app.contentResolver.getFileName(Uri.parse("content://docs.test/empty")))
        val copy = app.copyToCache(uri)
        // Only the last part of the display name is kept: ../lesson 1.mp3 becomes lesson 1.mp3
        // directly in cacheDir.
        assertEquals(Uri.fromFile(File(app.cacheDir, "lesson 1.mp3")), copy)
        assertArrayEquals(byteArrayOf(1, 2, 3), File(copy.path!!).readBytes())
        // The descriptor opened for the copy is no longer valid, so copyToCache closed it.
        assertFalse(Documents.opened!!.fileDescriptor.valid())
    }

    @Test
    fun bindsAServiceOrFailsLoudly() {
        val name = ComponentName(app, "com.example.PlayerService")
        val binder = Binder()
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder)
        var bound: BindServiceResult? = null
        // Unconfined runs the coroutine until bindService suspends; idle() then delivers the
        // connection and resumes it.
        CoroutineScope(Dispatchers.Unconfined).launch { bound = app.bindService(Intent().setComponent(name)) }
        idle()
        assertEquals(name, bound!!.name)
        assertSame(binder, bound!!.service)
        // the system connects again after the service's process died
        bound!!.serviceConnection.onServiceConnected(name, binder)
        shadowOf(app).declareActionUnbindable("no.bind")
        // A service the system refuses to bind makes bindService throw RuntimeException.
        assertThrows(RuntimeException::class.java) { runBlocking { app.bindService(Intent("no.bind")) } }
    }

    @Test
    fun toastsAndLocalBroadcasts() {
        app.toast("已下載")
        assertEquals("已下載", ShadowToast.getTextOfLatestToast())
        val received = mutableListOf<String?>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent.getStringExtra("book") }
        }
        app.registerLocalReceiver(receiver, IntentFilter("download.progress"))
        app.sendLocalBroadcast(Intent("download.progress").putExtra("book", "B1"))
        // idle() lets any posted delivery run before the receiver is removed.
        idle()
        app.unregisterLocalReceiver(receiver)
        app.sendLocalBroadcast(Intent("download.progress").putExtra("book", "B2"))
        idle()
        // B2 was sent after unregistering, so only B1 arrives.
        assertEquals(listOf("B1"), received)
    }

    @Test
    fun responseBodyIsSavedWhole() {
        // The values cycle every 251 bytes, so a dropped or repeated chunk in the saved file would
        // change its content.
        val bytes = ByteArray(10_000) { (it % 251).toByte() }
        val file = File(app.cacheDir, "word.mp3")
        ResponseBody.create(MediaType.get("audio/mpeg"), bytes).saveTo(file)
        assertArrayEquals(bytes, file.readBytes())
    }

    class LessonFragment : Fragment() {
        /**
         * Each property is stored in the fragment's arguments under its own name, and the Bundle
         * is created when the fragment has none.
         */
        var unit: Int by fragmentArg()
        var title: String by fragmentArg()
    }

    @Test
    fun fragmentArgumentsLiveInTheArguments() {
        val fragment = LessonFragment()
        fragment.unit = 3
        fragment.title = "Unit 3"
        assertEquals(3, fragment.arguments!!.getInt("unit"))
        // A copy of the Bundle is all a recreated fragment needs to read the values back.
        val recreated = LessonFragment().apply { arguments = Bundle(fragment.arguments) }
        assertEquals("Unit 3", recreated.title)
        assertEquals(3, recreated.unit)
        // Reading a property that was never set throws IllegalStateException, and put rejects a
        // value type it cannot store in the Bundle the same way.
        assertThrows(IllegalStateException::class.java) { LessonFragment().title }
        assertThrows(IllegalStateException::class.java) { Bundle().put("x", Any()) }
    }
}
