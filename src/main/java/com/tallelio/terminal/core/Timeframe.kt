/*
 * Chart timeframes defined by their length in minutes; id reuses that same count.
 */
package com.tallelio.terminal.core

enum class Timeframe(val minutes: Int) {
    M1(1), M5(5), M15(15), M30(30), H1(60), H4(240), D1(1440);

    val id: Int get() = minutes
    val label: String get() = when (this) {
        M1 -> "M1"; M5 -> "M5"; M15 -> "M15"; M30 -> "M30"
        H1 -> "H1"; H4 -> "H4"; D1 -> "D1"
    }
    /**
     * Double result; for example, H4 gives 240 * 60.0 = 14400.0.
     */
    val seconds: Double get() = minutes * 60.0
}
