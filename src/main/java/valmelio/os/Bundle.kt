/*
 * Adds a generic put to Bundle that chooses the typed putter from the value's runtime type;
 * JvmName gives Java callers the class BundleKt.
 */
@file:JvmName("BundleKt")

package valmelio.os

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/**
 * Puts a value of any type a Bundle can hold under key; other types throw.
 */
fun <T : Any> Bundle.put(key: String, value: T) {
    // Order matters where types overlap: String comes before CharSequence, Bundle before
    // Parcelable, and Serializable last. So a String goes through putString, and an ArrayList or
    // an enum reaches putSerializable only after no earlier type has matched.
    when (value) {
        is Boolean -> putBoolean(key, value)
        is Byte -> putByte(key, value)
        is Char -> putChar(key, value)
        is Short -> putShort(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Float -> putFloat(key, value)
        is Double -> putDouble(key, value)
        is String -> putString(key, value)
        is CharSequence -> putCharSequence(key, value)
        is Bundle -> putBundle(key, value)
        is Parcelable -> putParcelable(key, value)
        is BooleanArray -> putBooleanArray(key, value)
        is ByteArray -> putByteArray(key, value)
        is CharArray -> putCharArray(key, value)
        is ShortArray -> putShortArray(key, value)
        is IntArray -> putIntArray(key, value)
        is LongArray -> putLongArray(key, value)
        is FloatArray -> putFloatArray(key, value)
        is DoubleArray -> putDoubleArray(key, value)
        is Serializable -> putSerializable(key, value)
        else -> throw IllegalStateException("Type of property $key is not supported")
    }
}
