package com.tallelio.terminal.ui

import androidx.compose.material3.DatePickerState
import java.util.Calendar
import java.util.TimeZone

/** Применить дату из DatePicker к левой (active=0) или правой границе
 *  диапазона, приведя её к началу дня. */
suspend fun applyPickedDate(
    state: DatePickerState,
    active: Int,
    onFrom: (Long) -> Unit,
    onTo: (Long) -> Unit,
) {
    // With no date selected, neither callback runs and both bounds stay unchanged.
    state.selectedDateMillis?.let { millis ->
        if (active == 0) {
            onFrom(localDayOf(millis))
        } else {
            onTo(localDayOf(millis))
        }
    }
}

// DatePicker counts its dates as UTC midnights, the range bounds as local midnights: a date keeps
// its day, month and year when it passes between the two.

/** A bound (local millis) → the picker's millis for the same date. */
internal fun pickerDate(localMs: Long): Long = sameDate(localMs, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"))

/** The picker's millis → local midnight of the same date. */
private fun localDayOf(pickerMs: Long): Long = sameDate(pickerMs, TimeZone.getTimeZone("UTC"), TimeZone.getDefault())

private fun sameDate(ms: Long, from: TimeZone, to: TimeZone): Long {
    val c = Calendar.getInstance(from).apply { timeInMillis = ms }
    return Calendar.getInstance(to).run {
        clear(); set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)); timeInMillis
    }
}
