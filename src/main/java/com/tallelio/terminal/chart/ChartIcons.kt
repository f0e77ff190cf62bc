/*
 * Supplies the images for chart drawing tools and chart types. Each DrawTool maps to a 24-by-24
 * vector icon made of white round-capped strokes and filled dots, and each ChartType maps to a
 * drawable resource id. The tool icons are built once into a lazily created map, so drawToolIcon
 * only does a lookup. icon sets up the builder and viewport, stroke adds one outlined path, line
 * starts a separate segment inside that path, and dot adds a filled circle.
 */
package com.tallelio.terminal.chart

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import com.tallelio.terminal.R

/** Vector icon for a drawing tool. */
fun drawToolIcon(tool: DrawTool): ImageVector = toolIcons.getValue(tool)

// Built once, on first use.
private val toolIcons: Map<DrawTool, ImageVector> by lazy {
    // getValue throws for a tool with no entry, so every DrawTool passed to drawToolIcon needs a
    // key here; all coordinates are in the 24-unit viewport.
    mapOf(
        DrawTool.CURSOR to icon("ToolCursor") {
            stroke(1.6f) {
                line(12f, 2f, 12f, 9f); line(12f, 15f, 12f, 22f)
                line(2f, 12f, 9f, 12f); line(15f, 12f, 22f, 12f)
            }
        },
        DrawTool.TREND to icon("ToolTrend") {
            stroke(2f) { line(5f, 19f, 19f, 5f) }
            dot(5f, 19f, 1.6f); dot(19f, 5f, 1.6f)
        },
        DrawTool.RAY to icon("ToolRay") {
            stroke(2f) { line(4f, 19f, 22f, 5f) }
            dot(4f, 19f, 1.8f)
        },
        DrawTool.ARROW to icon("ToolArrow") {
            stroke(2f) {
                line(4f, 20f, 18f, 6f)
                // The arrowhead is an open corner from (11,5) right to (19,5) and down to (19,13),
                // placed around the shaft's tip at (18,6).
                moveTo(11f, 5f); lineTo(19f, 5f); lineTo(19f, 13f)
            }
        },
        DrawTool.FIB to icon("ToolFib") {
            stroke(1.7f) {
                line(4f, 5f, 20f, 5f); line(4f, 10f, 20f, 10f)
                line(4f, 14f, 20f, 14f); line(4f, 19f, 20f, 19f)
            }
        },
        DrawTool.HORIZONTAL to icon("ToolHorizontal") {
            stroke(2f) { line(4f, 12f, 20f, 12f) }
        },
        DrawTool.VERTICAL to icon("ToolVertical") {
            stroke(2f) { line(12f, 4f, 12f, 20f) }
        },
        DrawTool.RECTANGLE to icon("ToolRectangle") {
            stroke(2f) {
                // Each corner is a quarter arc of radius 1, e.g. (18.5,6) to (19.5,7), so the
                // straight edges stop one unit short of the box corners.
                moveTo(5.5f, 6f); horizontalLineTo(18.5f); arcTo(1f, 1f, 0f, false, true, 19.5f, 7f)
                verticalLineTo(17f); arcTo(1f, 1f, 0f, false, true, 18.5f, 18f)
                horizontalLineTo(5.5f); arcTo(1f, 1f, 0f, false, true, 4.5f, 17f)
                verticalLineTo(7f); arcTo(1f, 1f, 0f, false, true, 5.5f, 6f); close()
            }
        },
        DrawTool.ELLIPSE to icon("ToolEllipse") {
            // The ellipse is drawn as two large-arc halves, (3,12) to (21,12) and back, because an
            // arc that ends where it starts draws nothing.
            stroke(1.9f) { moveTo(3f, 12f); arcTo(9f, 6f, 0f, true, false, 21f, 12f); arcTo(9f, 6f, 0f, true, false, 3f, 12f); close() }
        },
        DrawTool.CHANNEL to icon("ToolChannel") {
            stroke(1.9f) { line(4f, 15f, 20f, 6f); line(4f, 19f, 20f, 10f) }
        },
        DrawTool.FIBEXT to icon("ToolFibExt") {
            stroke(1.7f) {
                line(3f, 6f, 21f, 6f); line(3f, 12f, 21f, 12f); line(3f, 18f, 21f, 18f)
                line(4f, 20f, 11f, 13f)
            }
        },
        DrawTool.FIBFAN to icon("ToolFibFan") {
            stroke(1.7f) { line(4f, 20f, 21f, 4f); line(4f, 20f, 21f, 12f); line(4f, 20f, 21f, 18f) }
        },
        DrawTool.FIBTZ to icon("ToolFibTz") {
            stroke(1.7f) {
                line(4f, 4f, 4f, 20f); line(8f, 4f, 8f, 20f)
                line(14f, 4f, 14f, 20f); line(21f, 4f, 21f, 20f)
            }
        },
        DrawTool.MEASURE to icon("ToolMeasure") {
            stroke(1.7f) {
                moveTo(3.5f, 8f); horizontalLineTo(20.5f); arcTo(1.5f, 1.5f, 0f, false, true, 22f, 9.5f)
                verticalLineTo(14.5f); arcTo(1.5f, 1.5f, 0f, false, true, 20.5f, 16f)
                horizontalLineTo(3.5f); arcTo(1.5f, 1.5f, 0f, false, true, 2f, 14.5f)
                verticalLineTo(9.5f); arcTo(1.5f, 1.5f, 0f, false, true, 3.5f, 8f); close()
                // The ticks run from the top edge at y 8 down to y 12, the middle of the body,
                // which spans y 8 to 16.
                line(7f, 8f, 7f, 12f); line(12f, 8f, 12f, 12f); line(17f, 8f, 17f, 12f)
            }
        },
        DrawTool.TEXT to icon("ToolText") {
            stroke(2f) { line(5f, 6f, 19f, 6f); line(12f, 6f, 12f, 19f) }
        },
    )
}

/**
 * The size and the viewport are both 24, so one path unit equals one dp at the default size.
 */
private fun icon(name: String, build: ImageVector.Builder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply(build).build()

/**
 * The path has no fill, so closed shapes such as the rectangle show only their outline; w is the
 * stroke width in viewport units.
 */
private fun ImageVector.Builder.stroke(w: Float, d: PathBuilder.() -> Unit) {
    addPath(
        PathBuilder().apply(d).nodes,
        fill = null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = w,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    )
}

private fun PathBuilder.line(x1: Float, y1: Float, x2: Float, y2: Float) {
    // The moveTo starts a new subpath, so consecutive calls draw separate segments and do not form
    // a joined polyline.
    moveTo(x1, y1); lineTo(x2, y2)
}

private fun ImageVector.Builder.dot(cx: Float, cy: Float, r: Float) {
    addPath(
        PathBuilder().apply {
            // Two half arcs go from the left edge to the right edge and back; e.g. dot(5,19,1.6)
            // spans x from 3.4 to 6.6.
            moveTo(cx - r, cy); arcTo(r, r, 0f, true, false, cx + r, cy)
            arcTo(r, r, 0f, true, false, cx - r, cy); close()
        }.nodes,
        fill = SolidColor(Color.White),
        stroke = null,
    )
}

/** Drawable resource for a [ChartType]. */
fun chartTypeDrawable(t: ChartType): Int = when (t) {
    // The when has no else branch, so a new ChartType value will not compile until it has a branch
    // here.
    ChartType.CANDLES -> R.drawable.chart_candles
    ChartType.HEIKIN -> R.drawable.chart_heikin
    ChartType.BARS -> R.drawable.chart_bars
    ChartType.LINE -> R.drawable.chart_line_type
    ChartType.AREA -> R.drawable.chart_area
}
