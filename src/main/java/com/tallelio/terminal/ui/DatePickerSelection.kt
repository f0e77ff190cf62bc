package com.tallelio.terminal.ui

import androidx.compose.material3.DatePickerState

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
            onFrom(startOfDay(millis))
        } else {
            onTo(startOfDay(millis))
        }
    }
}
