/*
 * Converts a byte array to Base64 text, lowercase hex, or a CRC32 checksum.
 */
@file:JvmName("ByteArrayKt")

package com.elbevex.valmelio

import android.util.Base64

import java.util.zip.CRC32

fun ByteArray.toBase64(): String {
    return Base64.encodeToString(this, Base64.DEFAULT)
}

fun ByteArray.toHex(): String {
    return joinToString("") {
        // With a Byte, %02x prints two digits with no sign, so -1 becomes ff.
        String.format("%02x", it)
    }
}

fun ByteArray.checkSum(): Long {
    val crc = CRC32()
    crc.update(this)
    return crc.value
}
