/*
 * Crosshair position as a candle index and a price.
 */
package com.tallelio.terminal.chart

data class CrosshairInfo(val index: Int, val price: Double)
