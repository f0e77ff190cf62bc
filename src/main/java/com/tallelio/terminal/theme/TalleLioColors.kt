package com.tallelio.terminal.theme

import androidx.compose.ui.graphics.Color

/**
 * The terminal palette. Fixed accents are shared by both modes; every other
 * color picks its light or dark variant (and alpha) from [dark].
 */
data class TalleLioColors(val dark: Boolean) {

    /** Light or dark variant of a color, each with its own alpha. */
    private fun dyn(light: Long, darkC: Long, lightA: Float = 1f, darkA: Float = 1f): Color =
        if (dark) hexColor(darkC, darkA) else hexColor(light, lightA)

    /**
     * Fixed accents use the same value in both modes. The dyn calls below take the light value
     * first, then the dark one, with alphas in the same order.
     */
    val accent: Color = hexColor(0x2F6FEB)
    val up: Color = hexColor(0x16B877)
    val down: Color = hexColor(0xF0475A)
    val warn: Color = hexColor(0xE8912B)
    /**
     * Same value as warn.
     */
    val gold: Color = hexColor(0xE8912B)
    val textPrimary: Color = dyn(0x0B1020, 0xEEF1F8)
    val textSecondary: Color = dyn(0x5B6172, 0x9AA1B5)
    val textFaint: Color = dyn(0x8B90A0, 0x6F7690)
    /**
     * Light cards are white at 62% alpha, and dark cards are 0x1E2542 at 50%.
     */
    val cardFill: Color = dyn(0xFFFFFF, 0x1E2542, 0.62f, 0.5f)
    val cardBorder: Color = dyn(0xFFFFFF, 0xFFFFFF, 0.7f, 0.09f)
    val tileFill: Color = dyn(0xFFFFFF, 0x283050, 0.55f, 0.42f)
    val tileBorder: Color = dyn(0x7882A0, 0xFFFFFF, 0.16f, 0.07f)
    val line: Color = dyn(0x7882A0, 0xFFFFFF, 0.18f, 0.08f)
    val sheetFill: Color = dyn(0xEAF0FE, 0x0F1430)
    val barFill: Color = dyn(0xFAFBFE, 0x0E1224, 0.9f, 0.86f)
    val barBorder: Color = dyn(0x7882A0, 0xFFFFFF, 0.16f, 0.08f)
    val bg: Color = dyn(0xEDF1FB, 0x05070F)
    val chartBg: Color = dyn(0xE6EDFA, 0x0D1230, 0.32f, 0.5f)
    val chartGrid: Color = dyn(0x5B6172, 0xFFFFFF, 0.12f, 0.07f)
    val chartAxisText: Color = dyn(0x5B6172, 0x9AA1B5)
    val chartDivider: Color = dyn(0xC0C6D1, 0x353B4E)

    // ── Legacy aliases ──
    val card: Color get() = cardFill
    val cardHi: Color get() = tileFill
    val stroke: Color get() = line
    val strokeHi: Color get() = cardBorder

    val bgElevated: Color = dyn(0xF2F5FC, 0x0E1224)
    val accentDim: Color = hexColor(0x2F6FEB, 0.16f)

    /** green above zero, red below, neutral at exactly zero. */
    fun pnlColor(v: Double): Color = when {
        v > 0.0 -> up
        v < 0.0 -> down
        else -> textSecondary
    }
}
