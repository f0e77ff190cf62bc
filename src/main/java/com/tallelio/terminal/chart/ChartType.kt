/*
 * Chart drawing styles, each with a display label.
 */
package com.tallelio.terminal.chart

enum class ChartType {
    CANDLES, HEIKIN, BARS, LINE, AREA;
    val label: String get() = when (this) {
        CANDLES -> "Candlesticks"; HEIKIN -> "Heikin-Ashi"; BARS -> "Bars"; LINE -> "Line"; AREA -> "Area"
    }
}
