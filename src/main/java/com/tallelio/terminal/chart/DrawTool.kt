/*
 * Lists the chart drawing tools with a display title and the number of anchor points each needs.
 * Both properties use exhaustive when expressions without else, so a new constant won't compile
 * until it gets a title and a point count.
 */
package com.tallelio.terminal.chart

/** Chart drawing tools. */
enum class DrawTool {
    /**
     * Declaration order is the order entries returns.
     */
    CURSOR, MEASURE, TREND, RAY, ARROW, HORIZONTAL, VERTICAL,
    FIB, RECTANGLE, ELLIPSE, CHANNEL, FIBEXT, FIBFAN, FIBTZ, TEXT;

    val title: String
        get() = when (this) {
            CURSOR -> "Crosshair"
            MEASURE -> "Measure"
            TREND -> "Trend Line"
            RAY -> "Ray"
            ARROW -> "Arrow"
            HORIZONTAL -> "Horizontal"
            VERTICAL -> "Vertical"
            FIB -> "Fibonacci"
            RECTANGLE -> "Rectangle"
            ELLIPSE -> "Ellipse"
            CHANNEL -> "Channel"
            FIBEXT -> "Fib Extension"
            FIBFAN -> "Fib Fan"
            FIBTZ -> "Fib Time Zones"
            TEXT -> "Text"
        }

    /** Number of anchor points the tool takes. */
    val pointCount: Int
        get() = when (this) {
            // CURSOR is the only tool that takes no points.
            CURSOR -> 0
            MEASURE, TREND, RAY, ARROW, FIB, RECTANGLE, ELLIPSE, FIBFAN, FIBTZ -> 2
            HORIZONTAL, VERTICAL, TEXT -> 1
            // CHANNEL and FIBEXT are the only three-point tools.
            CHANNEL, FIBEXT -> 3
        }
}
