/*
 * Reads a signed byte as unsigned 0–255, so -1 becomes 255.
 */
@file:JvmName("ByteKt")

package com.elbevex.valmelio

fun Byte.toPositiveInt(): Int {
    return toInt() and 0xff
}
