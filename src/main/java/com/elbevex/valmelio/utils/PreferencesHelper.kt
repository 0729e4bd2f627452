/*
 * Wraps one private SharedPreferences file, opened once at construction, with typed get and put
 * pairs for String, Int, Boolean and Long. Each put opens a new editor and calls apply(), which
 * updates memory at once and writes to disk in the background, so a get on this instance sees the
 * value immediately. A get returns the caller's default when the key is absent.
 */
package com.elbevex.valmelio.utils

import android.content.Context
import android.content.SharedPreferences

@Deprecated("移到其他package，新專案才可以用cykit.preference.PreferencesHelper", ReplaceWith("PreferencesHelper(context)", "valmelio.preference.PreferencesHelper"), DeprecationLevel.WARNING)
open class PreferencesHelper(context: Context, name: String = "default") {

    /**
     * The name defaults to "default", so every helper built without a name reads and writes the
     * same file.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    /**
     * With the null default, a missing key gives null rather than an empty string.
     */
    fun getString(key: String, defValue: String? = null): String? {
        return preferences.getString(key, defValue)
    }

    fun getInt(key: String, defValue: Int = 0): Int {
        return preferences.getInt(key, defValue)
    }

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun getBoolean(key: String, defValue: Boolean = false): Boolean {
        return preferences.getBoolean(key, defValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    //一個Long  This value will substitute for a default.
    fun getLong(key: String, defValue: Long = 0): Long {
        return preferences.getLong(key, defValue)
    }

    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }
}
