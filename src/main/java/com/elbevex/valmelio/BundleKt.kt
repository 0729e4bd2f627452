/*
 * Stores a LocalDate in a Bundle as its ISO text under CYBundleKey.DATE and parses it back.
 */
@file:JvmName("BundleKt")

package com.elbevex.valmelio

import android.os.Bundle

import java.time.LocalDate

fun Bundle.putDate(date: LocalDate) {
    putString(CYBundleKey.DATE, date.toString())
}

fun Bundle.getDate(): LocalDate {
    return LocalDate.parse(getString(CYBundleKey.DATE))
}
