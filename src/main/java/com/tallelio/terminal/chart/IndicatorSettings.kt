package com.tallelio.terminal.chart

import kotlinx.serialization.Serializable

/**
 * One mutable settings object for every chart overlay / sub-pane.
 */
@Serializable
data class IndicatorSettings(
    // Overlays — SMA
    var smaOn: Boolean = false,
    var smaPeriod: Int = 20,
    // EMA
    var emaOn: Boolean = false,
    var emaPeriod: Int = 50,
    // Bollinger
    var bbOn: Boolean = false,
    var bbPeriod: Int = 20,
    var bbMult: Double = 2.0,
    // Parabolic SAR
    var psarOn: Boolean = false,
    var psarStep: Double = 0.02,
    var psarMax: Double = 0.2,
    // Donchian
    var donchianOn: Boolean = false,
    var donchianPeriod: Int = 20,
    // Keltner
    var keltnerOn: Boolean = false,
    var keltnerPeriod: Int = 20,
    var keltnerAtr: Int = 10,
    var keltnerMult: Double = 2.0,
    // Envelope
    var envOn: Boolean = false,
    var envPeriod: Int = 20,
    var envPct: Double = 1.0,
    // SuperTrend
    var superOn: Boolean = false,
    var superAtr: Int = 10,
    var superMult: Double = 3.0,
    // Ichimoku cloud
    var ichimokuOn: Boolean = false,
    // RSI (lower pane)
    var rsiOn: Boolean = false,
    var rsiPeriod: Int = 14,
    // MACD (lower pane)
    var macdOn: Boolean = false,
    var macdFast: Int = 12,
    var macdSlow: Int = 26,
    var macdSignal: Int = 9,
    // Stochastic (lower pane)
    var stochOn: Boolean = false,
    var stochK: Int = 14,
    var stochD: Int = 3,
    // ATR (lower pane)
    var atrOn: Boolean = false,
    var atrPeriod: Int = 14,
    // CCI (lower pane)
    var cciOn: Boolean = false,
    var cciPeriod: Int = 20,
    // Williams %R (lower pane)
    var williamsOn: Boolean = false,
    var williamsPeriod: Int = 14,
    // Rate of Change (lower pane)
    var rocOn: Boolean = false,
    var rocPeriod: Int = 10,
    // Volume (lower pane)
    var volOn: Boolean = false,
) {
    /** IDs of the enabled lower panes, in fixed order. */
    val lowerPaneIDs: List<String>
        get() = buildList {
            // The order of these checks fixes the pane order, not the order of enabling: with
            // volume and RSI both on, the list is always ["rsi", "vol"].
            if (rsiOn) add("rsi")
            if (macdOn) add("macd")
            if (stochOn) add("stoch")
            if (atrOn) add("atr")
            if (cciOn) add("cci")
            if (williamsOn) add("williams")
            if (rocOn) add("roc")
            if (volOn) add("vol")
        }

    /**
     * Rebuilds the ID list on every read, so it always reflects the current flags.
     */
    val lowerPaneCount: Int get() = lowerPaneIDs.size

    /** Cap = 2 sub-panes. */
    val lowerPanesFull: Boolean get() = lowerPaneCount >= maxLowerPanes

    /**
     * Only overlay flags count here; the lower-pane flags have no effect on this value.
     */
    val anyOverlay: Boolean
        get() = smaOn || emaOn || bbOn || psarOn || donchianOn || keltnerOn || envOn || superOn || ichimokuOn

    companion object {
        /**
         * lowerPanesFull compares with >=, so it is already true once two panes are on.
         */
        const val maxLowerPanes = 2
    }
}
