package com.tallelio.terminal.chart

import com.tallelio.terminal.core.AppModel

/** Cancels a pending order and applies the returned account state; failures are ignored. */
internal suspend fun cancelPendingAndApply(model: AppModel, id: Int) {
    val state = runCatching { model.api.cancelPending(id) }.getOrNull()
    // On failure state is null and local account state stays unchanged.
    if (state != null) model.apply(state)
}
