/*
 * Keeps a chart drawing style as plain serializable numbers and derives Compose colors from them
 * when read. Stroke and fill each pair a hex value with its own opacity.
 */
package com.tallelio.terminal.chart

import androidx.compose.ui.graphics.Color
import com.tallelio.terminal.theme.hexColor
import kotlinx.serialization.Serializable

/**
 * Serializable drawing style — converts to Compose [Color] for rendering, persists as hex.
 */
@Serializable
data class DrawStyle(
    var colorHex: Long = 0x2F6FEBL,
    var lineWidth: Double = 1.6,
    var dashed: Boolean = false,
    var opacity: Double = 1.0,
    var fillColorHex: Long = 0x2F6FEBL,
    var fillOpacity: Double = 0.12,
    var fontSize: Float? = null,
) {
    /**
     * Recomputed on each read, so edits to the var fields show at once.
     */
    val color: Color get() = hexColor(colorHex, opacity.toFloat())
    val fill: Color get() = hexColor(fillColorHex, fillOpacity.toFloat())

    companion object {
        val palette: List<Long> = listOf(
            0x2F6FEBL, 0x16C784L, 0xF6465DL, 0xE6B23AL,
            0x8E7BFFL, 0xFFFFFFL, 0x0B1020L,
        )
    }
}
