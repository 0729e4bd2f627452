/*
 * Tests the byte and bitmap encoding helpers, the Rx writer that saves a string to a file, and the
 * Timber tree that logs to a file. The bitmap test runs in native graphics mode so pixels survive
 * PNG compression and decoding, and the logging test plants the tree and uproots it in finally so
 * it stops receiving other tests' logs.
 */
package com.elbevex.valmelio

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import com.elbevex.valmelio.utils.SimpleFileLoggingTree
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import timber.log.Timber
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EncodingTest {

    @Test
    fun base64HexAndChecksums() {
        // The expected text ends in a newline, so the Base64 encoder appends one.
        assertEquals("aGk=\n", "hi".toByteArray().toBase64())
        // Each byte becomes two lowercase hex digits, read unsigned: -1 is ff and -128 is 80.
        assertEquals("0aff80", byteArrayOf(0x0A, -1, -128).toHex())
        // 0xCBF43926 is the standard CRC-32 check value for the ASCII digits 1 to 9.
        assertEquals(0xCBF43926L, "123456789".toByteArray().checkSum())
        assertEquals(255, (-1).toByte().toPositiveInt())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun bitmapSurvivesBase64RoundTrip() {
        val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val base64 = bitmap.toRxBase64(Bitmap.CompressFormat.PNG).blockingGet()
        assertEquals(bitmap.toBase64(Bitmap.CompressFormat.PNG), base64)
        val back = BitmapUtil.rxFromBase64(base64).blockingGet()
        assertEquals(4, back.width)
        assertEquals(3, back.height)
        assertEquals(Color.RED, back.getPixel(2, 1))
        // Text that is not Base64 ends the Single with IllegalArgumentException instead of
        // yielding a bitmap.
        BitmapUtil.rxFromBase64("!!not base64!!").test().assertError(IllegalArgumentException::class.java)
    }

    @Test
    fun writesStringAsFile() {
        val file = File.createTempFile("single", ".txt")
        SingleFileUtils.writeStringAsFile("第一課", file).test().assertComplete()
        assertEquals("第一課", file.readText())
        // A path below a regular file cannot be created, so the Completable errors and never
        // completes.
        SingleFileUtils.writeStringAsFile("x", File(file, "not/a/dir")).test().assertNotComplete().assertError(Exception::class.java)
    }

    @Test
    fun fileLoggingTreeWritesTheLogFile() {
        val context = RuntimeEnvironment.getApplication()
        val tree = SimpleFileLoggingTree("lesson", context)
        Timber.plant(tree)
        try {
            Timber.tag("Vocab").d("played word %d", 7)
            Timber.tag("Vocab").v("verbose is filtered")
        } finally {
            Timber.uproot(tree)
        }
        // The tree writes to <name>-latest.txt in the app's external "log" directory; the verbose
        // line never arrives there, so that level is dropped.
        val log = File(context.getExternalFilesDir("log"), "lesson-latest.txt").readText()
        assertTrue(log, log.contains("DEBUG") && log.contains("Vocab played word 7"))
        assertTrue(log, !log.contains("verbose is filtered"))
    }
}
