package com.elbevex.valmelio.time

import android.app.DatePickerDialog
import android.content.Context

import java.time.LocalDate
import java.time.ZoneId

fun LocalDate.yesterday(): LocalDate = minusDays(1)

/**
 * This is midnight UTC of the date. The 60L widens the product to Long before it can overflow Int;
 * epoch day 2 gives 172,800,000 ms.
 */
fun LocalDate.toEpochMilliSeconds () = toEpochDay() * 24 * 60L * 60 * 1000

fun Context.pickDate(initSelected: LocalDate = LocalDate.now(),
                     minDate: LocalDate? = null,
                     maxDate: LocalDate? = null,
                     onDateSet: (ld: LocalDate) -> Unit) {
    // DatePicker months are zero-based, LocalDate months are one-based
    val dialog = DatePickerDialog(this, { _, year, month, dayOfMonth ->
        LocalDate.of(year, month + 1, dayOfMonth).also { date ->
            onDateSet(date)
        }
    },  initSelected.year, initSelected.monthValue - 1, initSelected.dayOfMonth)
    // A bound is set only when one is given, in epoch milliseconds of the date's local midnight,
    // as the picker reads them in the default time zone.
    minDate?.let { dialog.datePicker.minDate = it.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() }
    maxDate?.let { dialog.datePicker.maxDate = it.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() }
    dialog.show()
}
