/*
 * A serializable, mutable point in time and price space.
 */
package com.tallelio.terminal.chart

import kotlinx.serialization.Serializable

@Serializable
data class DataPoint(var t: Double, var price: Double)
