/*
 * Finds the app's database files whose names end in ".db" and copies each one into a target
 * directory, logging each destination path.
 */
package valmelio.debug

import android.content.Context
import android.util.Log
import java.io.File
import org.apache.commons.io.FileUtils

class DebugUtils(private val context: Context) {

    fun getDatabaseFiles(): List<File> {
        // databaseList names every private database file, so the ".db" filter leaves out SQLite
        // companion files such as "-journal" or "-wal".
        return context.databaseList()
            .filter { it.endsWith(".db") }
            .map { context.getDatabasePath(it) }
    }

    fun copyDatabaseFiles(targetDirectory: File) {
        if (!targetDirectory.exists()) {
            targetDirectory.mkdir()
        }

        getDatabaseFiles().forEach {
            val destFile = File(targetDirectory, it.name)
            FileUtils.copyFile(it, destFile)
            Log.d(TAG, "複製資料庫 ${destFile.absolutePath} 完成")
        }
    }

    companion object {
        private const val TAG = "DebugUtils"
    }
}
