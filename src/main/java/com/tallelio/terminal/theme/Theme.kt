package com.tallelio.terminal.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Theme-aware color accessors. Each property pulls from the
 * [LocalTalleLioColors] snapshot, so it rebinds to whichever palette is
 * currently provided.
 *
 * These are read at composition time (i.e. inside a @Composable scope)
 * because the underlying `LocalTalleLioColors.current` is a composition
 * local.
 */
object Theme {
    /**
     * A getter rather than a stored value: every access re-reads the composition local, so callers
     * get the palette provided nearest their call site, and nothing here can be read outside
     * composition.
     */
    @get:Composable val current: TalleLioColors get() = LocalTalleLioColors.current

    @get:Composable val bg: Color get() = current.bg
    @get:Composable val bgElevated: Color get() = current.bgElevated
    @get:Composable val sheetFill: Color get() = current.sheetFill

    @get:Composable val cardFill: Color get() = current.cardFill
    @get:Composable val cardBorder: Color get() = current.cardBorder
    @get:Composable val tileFill: Color get() = current.tileFill
    @get:Composable val tileBorder: Color get() = current.tileBorder
    @get:Composable val barFill: Color get() = current.barFill
    @get:Composable val barBorder: Color get() = current.barBorder
    @get:Composable val line: Color get() = current.line

    @get:Composable val chartBg: Color get() = current.chartBg
    @get:Composable val chartGrid: Color get() = current.chartGrid
    @get:Composable val chartAxisText: Color get() = current.chartAxisText

    @get:Composable val textPrimary: Color get() = current.textPrimary
    @get:Composable val textSecondary: Color get() = current.textSecondary
    @get:Composable val textFaint: Color get() = current.textFaint

    @get:Composable val up: Color get() = current.up
    @get:Composable val down: Color get() = current.down
    @get:Composable val warn: Color get() = current.warn
    @get:Composable val gold: Color get() = current.gold

    @get:Composable val accent: Color get() = current.accent
    @get:Composable val accentDim: Color get() = current.accentDim
    @Composable fun pnlColor(v: Double): Color = current.pnlColor(v)

    // ─── Compatibility aliases ──────
    //
    // These map to the closest theme-aware equivalent.
    @get:Composable val card: Color get() = current.cardFill
    /**
     * cardHi resolves to tileFill, so changing a palette's tileFill also changes every cardHi use.
     */
    @get:Composable val cardHi: Color get() = current.tileFill
    @get:Composable val stroke: Color get() = current.line
    /**
     * strokeHi reads cardBorder, not line, so it differs from stroke only where the palette makes
     * them differ.
     */
    @get:Composable val strokeHi: Color get() = current.cardBorder
}
