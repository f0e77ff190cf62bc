/*
 * Holds mutable, serializable chart colors and display flags, each with a default, so ChartStyle()
 * needs no arguments.
 */
package com.tallelio.terminal.chart

import kotlinx.serialization.Serializable

/**
 * Colors are six-digit hex Long literals with no alpha byte; kotlinx.serialization fills any field
 * missing from decoded input with its default, which is null for the four nullable colors.
 */
@Serializable
data class ChartStyle(
    var candleUpBody: Long = 0x16B877L,
    var candleDownBody: Long = 0xF0475AL,
    var candleUpWick: Long = 0x16B877L,
    var candleDownWick: Long = 0xF0475AL,
    var candleHollowUp: Boolean = false,

    var haUp: Long = 0x16B877L,
    var haDown: Long = 0xF0475AL,

    var barUp: Long = 0x16B877L,
    var barDown: Long = 0xF0475AL,

    var lineColor: Long = 0x2F6FEBL,
    var areaColor: Long = 0x2F6FEBL,

    var background: Long? = null,
    var grid: Long? = null,
    var bidLine: Long? = null,
    var askLine: Long? = null,

    var showGrid: Boolean = true,
)
