/*
 * A serializable chart drawing whose id comes from a counter shared by the whole process.
 */
package com.tallelio.terminal.chart

import kotlinx.serialization.Serializable

@Serializable
data class Drawing(
    val tool: DrawTool,
    var points: List<DataPoint>,
    var style: DrawStyle = DrawStyle(),
    var text: String = "",
    val id: Long = nextId(),
) {
    companion object {
        private var counter = 0L
        /**
         * The counter is incremented before it is returned, so the first id is 1. After
         * ensureIdsAbove(7), the next id is 8.
         */
        private fun nextId(): Long = ++counter
        /** Keeps the id generator at or above [maxId]. */
        fun ensureIdsAbove(maxId: Long) { if (maxId > counter) counter = maxId }
    }
}
