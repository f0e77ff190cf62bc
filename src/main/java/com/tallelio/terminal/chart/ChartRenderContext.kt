/*
 * Gathers the state one chart draw needs into a single object passed to the drawing code: the view
 * model, theme colours, text measurer, price digits, the symbol's trading data, latest quote,
 * market state, server clock offset and currency. Background and grid colours are worked out again
 * on each read from the view model's style, so a style change takes effect without building a new
 * context.
 */
package com.tallelio.terminal.chart

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import com.tallelio.terminal.core.Alert
import com.tallelio.terminal.core.PendingOrder
import com.tallelio.terminal.core.Position
import com.tallelio.terminal.core.Quote
import com.tallelio.terminal.theme.TalleLioColors
import com.tallelio.terminal.theme.hexColor

class ChartRenderContext(
    val vm: ChartViewModel,
    val colors: TalleLioColors,
    val tm: TextMeasurer,
    val digits: Int,
    val symbolName: String,
    val positions: List<Position>,
    val pending: List<PendingOrder>,
    val alerts: List<Alert>,
    val quote: Quote?,
    val marketOpen: Boolean,
    val serverOffsetMs: Double,
    val currency: String,
) {
    // The chart style's custom colour when set, otherwise the theme colour.
    val bgColor: Color
        get() {
            // Read into a local so the null check and the hexColor call use the same value.
            val background = vm.style.background
            return if (background != null) hexColor(background) else colors.chartBg
        }

    /**
     * Same fallback rule as bgColor, applied to the grid.
     */
    val gridColor: Color
        get() {
            val grid = vm.style.grid
            return if (grid != null) hexColor(grid) else colors.chartGrid
        }
}
