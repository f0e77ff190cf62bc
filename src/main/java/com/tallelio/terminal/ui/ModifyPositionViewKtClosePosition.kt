package com.tallelio.terminal.ui

import androidx.compose.runtime.MutableState

import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.Position

internal suspend fun closePositionPartial(
    model: AppModel,
    position: Position,
    onDismiss: () -> Unit,
    fail: (String) -> Unit,
    partial: MutableState<Float>,
    busy: MutableState<Boolean>,
) {
    try {
        // The partial amount is widened from Float to Double for the call.
        val state = model.api.closePosition(position.id, partial.value.toDouble())
        model.apply(state)
        onDismiss()
    } catch (e: Exception) {
        fail(e.localizedMessage)
    }
    // Clears the busy flag whether closing succeeded or failed.
    busy.value = false
}
