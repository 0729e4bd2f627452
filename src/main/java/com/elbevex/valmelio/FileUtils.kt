/*
 * Writes a whole string to a file, and JvmStatic exposes it to Java as a static method.
 */
package com.elbevex.valmelio

import java.io.File
import java.io.IOException

object FileUtils {
    /**
     * Replaces the file's contents with fileContents in UTF-8; failures throw.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeStringAsFile(fileContents: String, file: File) {
        file.writeText(fileContents)
    }
}
