/*
 * Tests the date helpers: storing a LocalDate in a Bundle and reading it back, the day-before and
 * epoch-millisecond conversions, and the date picker dialog that calls back with the chosen day.
 * The picker test swaps the JVM default time zone and restores it in a finally block, because the
 * picker's bounds are read in that zone and every later test would otherwise run in it.
 */
package com.elbevex.valmelio

import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import com.elbevex.valmelio.time.pickDate
import com.elbevex.valmelio.time.toEpochMilliSeconds
import com.elbevex.valmelio.time.yesterday
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatesTest {

    @Test
    fun bundleKeepsOneDate() {
        val bundle = Bundle().apply { putDate(LocalDate.of(2024, 2, 29)) }
        assertEquals(LocalDate.of(2024, 2, 29), bundle.getDate())
        // Overwriting the same key with day/month/year text makes getDate fail to parse, so the
        // date lives under that key as a string that getDate parses; an empty Bundle gives
        // NullPointerException instead of null.
        bundle.putString(CYBundleKey.DATE, "29/02/2024")
        assertThrows<DateTimeParseException> { bundle.getDate() }
        assertThrows<NullPointerException> { Bundle().getDate() }
    }

    @Test
    fun localDateHelpers() {
        assertEquals(LocalDate.of(2023, 12, 31), LocalDate.of(2024, 1, 1).yesterday())
        // Epoch day 2 is 2 × 86,400,000 = 172,800,000 ms, and 2024-01-01 is epoch day 19,723,
        // giving 1,704,067,200,000; both are midnight UTC whatever the default zone.
        assertEquals(172_800_000L, LocalDate.ofEpochDay(2).toEpochMilliSeconds())
        assertEquals(1_704_067_200_000L, LocalDate.of(2024, 1, 1).toEpochMilliSeconds())
    }

    @Test
    fun pickDateShowsTheDateAndReturnsThePickedOne() {
        val zone = TimeZone.getDefault()
        // A zone west of UTC, so a bound taken as UTC midnight but read here would fall on the
        // previous day.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
            var picked: LocalDate? = null
            activity.pickDate(LocalDate.of(2024, 3, 15), minDate = LocalDate.of(2024, 1, 1), maxDate = LocalDate.of(2024, 12, 25)) { picked = it }
            val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
            // DatePicker months are zero-based, so 2 is March.
            assertEquals(2, dialog.datePicker.month)
            // the picker reads its bounds in the device's time zone
            assertEquals(LocalDate.of(2024, 1, 1), Instant.ofEpochMilli(dialog.datePicker.minDate).atZone(ZoneId.systemDefault()).toLocalDate())
            assertEquals(LocalDate.of(2024, 12, 25), Instant.ofEpochMilli(dialog.datePicker.maxDate).atZone(ZoneId.systemDefault()).toLocalDate())
            // Month 11, day 25 is 25 December, the max date itself, so the upper bound can be
            // picked.
            dialog.datePicker.updateDate(2024, 11, 25)
            dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            assertEquals(LocalDate.of(2024, 12, 25), picked)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
