package valmelio.content

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Get the filename of a FileUri.
 * @param fileUri Desired FileUri.
 * @return Filename of desired fileUri
 */
fun ContentResolver.getFileName(fileUri: Uri): String {
    var name: String
    // A null projection asks for all columns; only the first row's DISPLAY_NAME is read.
    val returnCursor = query(fileUri, null, null, null, null)
    if (returnCursor != null) {
        name = returnCursor.use {
            val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // An empty cursor or one without DISPLAY_NAME gives an empty name too.
            if (nameIndex >= 0 && it.moveToFirst()) it.getString(nameIndex) else ""
        }
    } else {
        // A null cursor gives an empty name.
        name = ""
    }
    return name
}
