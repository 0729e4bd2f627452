/*
 * Streams a response body into a file in 4 KiB chunks.
 */
package valmelio.okhttp3

import java.io.File
import java.io.IOException
import okhttp3.ResponseBody

/**
 * 將response body保存到檔案中，response.body會在函式執行後被關閉。
 */
@Throws(IOException::class)
fun ResponseBody.saveTo(file: File) {
    byteStream().use { inputStream ->
        file.outputStream().use { fileOut ->
            val buffer = ByteArray(4 * 1024)
            var read: Int
            // read gives -1 at end of stream; only the read count is written, since a fill may be
            // partial.
            while (inputStream.read(buffer).also { read = it } != -1) {
                fileOut.write(buffer, 0, read)
            }
            fileOut.flush()
        }
    }
}
