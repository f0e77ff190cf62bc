package com.tallelio.terminal.chart

import androidx.compose.runtime.DisposableEffectResult

/**
 * Flushes chart drawings when the owning DisposableEffect leaves composition or restarts.
 */
internal class DrawingsFlushOnDispose(private val vm: ChartViewModel) : DisposableEffectResult {
    override fun dispose() { vm.flushDrawings() }
}
