/*
 * Shows a bottom sheet that edits one DrawStyle for the given tool and previews it as it changes.
 * The incoming style seeds local state once. Each control builds a copy of that state with one
 * field changed and passes it to push, which redraws the preview and forwards the copy to
 * onChange. The label text is not held here: it is read from text and sent out through
 * onTextChange, so the caller has to pass the new value back in for the field and preview to
 * update. Which cards appear depends on the tool: TEXT, RECTANGLE or any other tool.
 */
package com.tallelio.terminal.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tallelio.terminal.theme.LocalTalleLioColors
import com.tallelio.terminal.theme.MSheetShape
import com.tallelio.terminal.theme.hexColor
import com.tallelio.terminal.theme.mCard
import com.tallelio.terminal.ui.PlainField
import com.tallelio.terminal.ui.clickableNoRipple

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Drawing / text style editor: a bottom sheet with a live preview, swatch
 * palettes, thickness / dashed / font-size sliders, and fill / opacity for
 * rectangles. The text tool adds a label field.
 * Changes apply live through the callbacks.
 */
@Composable
fun DrawStyleSheet(
    tool: DrawTool,
    style: DrawStyle,
    onChange: (DrawStyle) -> Unit,
    text: String = "",
    onTextChange: (String) -> Unit = {},
    onDismiss: () -> Unit,
) {
    val colors = LocalTalleLioColors.current
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-expanded state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Local copy of the style; push updates it and reports the change.
    var s by remember { mutableStateOf(style) }
    // remember has no key, so a new style argument passed while the sheet is shown is ignored.
    // From then on s is the only source of truth, and each control must copy from s, not from
    // style, or it would undo earlier edits.
    fun push(next: DrawStyle) { s = next; onChange(next) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = MSheetShape,
        containerColor = colors.sheetFill,
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the title changes with the tool. The layout below branches on the tool card
                // by card.
                Text(if (tool == DrawTool.TEXT) "Text Style" else "Drawing Style",
                    color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.weight(1f))
                // Done only dismisses the sheet. Every edit has already gone out through onChange,
                // so there is nothing left to apply or undo.
                Text("Done", Modifier.clickableNoRipple { onDismiss() },
                    color = colors.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }

            // Preview strip.
            Box(
                Modifier.fillMaxWidth().mCard(padding = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (tool == DrawTool.TEXT) {
                    // An empty label previews as the word "Text". Opacity goes into the colour's
                    // alpha, and a missing fontSize falls back to 12, the same default the
                    // font-size card uses.
                    Text(text.ifEmpty { "Text" },
                        Modifier.height(44.dp).wrapContentHeight(),
                        color = s.color.copy(alpha = s.opacity.toFloat()),
                        fontSize = (s.fontSize ?: 12f).sp,
                        maxLines = 1)
                } else {
                    // Draws a horizontal line at mid-height, inset 16 px from each side, using the
                    // current width. When dashed is on, the dashes are 6 px on and 4 px off.
                    Canvas(Modifier.fillMaxWidth().height(44.dp)) {
                        drawLine(color = s.color,
                            start = Offset(16f, size.height / 2f),
                            end = Offset(size.width - 16f, size.height / 2f),
                            strokeWidth = s.lineWidth.toFloat(), cap = StrokeCap.Round,
                            pathEffect = if (s.dashed) PathEffect.dashPathEffect(
                                floatArrayOf(6f, 4f), 0f) else null)
                    }
                }
            }

            // Text field (text tool only): label with a maximum of 60 characters.
            if (tool == DrawTool.TEXT) {
                Column(Modifier.fillMaxWidth().mCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Label", color = colors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // Input is cut to its first 60 characters before it reaches the caller, so
                    // pasting 75 characters keeps only the first 60.
                    PlainField(text, { onTextChange(it.take(60)) }, "Text", 15.sp)
                }
            }

            // Colour swatches.
            Column(Modifier.fillMaxWidth().mCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Colour", color = colors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Tapping a swatch replaces only colorHex. All other style fields carry over from
                // s.
                Swatches(DrawStyle.palette, s.colorHex) { push(s.copy(colorHex = it)) }
            }

            // Line controls + opacity.
            Column(Modifier.fillMaxWidth().mCard(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                if (tool != DrawTool.TEXT) {
                    // Locale.US keeps the decimal point as "." on any device, so a width of 2.5
                    // shows as "2.5" rather than "2,5".
                    LabeledValue("Thickness", "%.1f".format(Locale.US, s.lineWidth))
                    // Seven steps across 1 to 5 give nine stops, 0.5 apart. roundHalf snaps the
                    // slider's float to the nearest half, so 2.4999 is stored as 2.5.
                    Slider(
                        value = s.lineWidth.toFloat(),
                        onValueChange = { v -> push(s.copy(lineWidth = roundHalf(v))) },
                        valueRange = 1f..5f, steps = 7,
                        colors = SliderDefaults.colors(thumbColor = colors.accent, activeTrackColor = colors.accent),
                    )
                    // This divider and the one below frame the Dashed row. Neither is drawn for
                    // the text tool.
                    Box(Modifier.fillMaxWidth().height(1.dp).background(colors.line))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Dashed", Modifier.weight(1f), color = colors.textPrimary, fontSize = 15.sp)
                        Switch(s.dashed, { push(s.copy(dashed = it)) }, colors = SwitchDefaults.colors(checkedTrackColor = colors.accent))
                    }
                    Box(Modifier.fillMaxWidth().height(1.dp).background(colors.line))
                }
                // Fifteen steps across 0.2 to 1.0 give seventeen stops, 0.05 apart. The label
                // rounds to a whole percent, so 0.75 reads "75%".
                LabeledValue("Opacity", "${(s.opacity * 100).roundToInt()}%")
                Slider(
                    value = s.opacity.toFloat(),
                    onValueChange = { v -> push(s.copy(opacity = v.toDouble())) },
                    valueRange = 0.2f..1.0f, steps = 15,
                    colors = SliderDefaults.colors(thumbColor = colors.accent, activeTrackColor = colors.accent),
                )
            }

            // Font size (text tool only).
            if (tool == DrawTool.TEXT) {
                Column(Modifier.fillMaxWidth().mCard(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // A null fontSize shows as 12, matching the preview's fallback.
                    LabeledValue("Font Size", "${(s.fontSize ?: 12f).toInt()} px")
                    // Twenty-one steps across 10 to 32 give stops one unit apart. toInt truncates
                    // any fraction before storing, so the stored size is always a whole number.
                    Slider(
                        value = s.fontSize ?: 12f,
                        onValueChange = { v -> push(s.copy(fontSize = v.toInt().toFloat())) },
                        valueRange = 10f..32f, steps = 21,
                        colors = SliderDefaults.colors(thumbColor = colors.accent, activeTrackColor = colors.accent),
                    )
                }
            }

            // Fill (rectangle tool only).
            if (tool == DrawTool.RECTANGLE) {
                Column(Modifier.fillMaxWidth().mCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Fill", color = colors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // Uses the same palette as the stroke colour but writes fillColorHex, so the
                    // fill and outline colours are chosen separately.
                    Swatches(DrawStyle.palette, s.fillColorHex) { push(s.copy(fillColorHex = it)) }
                    // toInt truncates toward zero here, while the opacity label above rounds to
                    // the nearest percent.
                    LabeledValue("Fill Opacity", "${(s.fillOpacity * 100).toInt()}%")
                    // Twenty-nine steps across 0 to 0.6 give thirty-one stops, 0.02 apart.
                    Slider(
                        value = s.fillOpacity.toFloat(),
                        onValueChange = { v -> push(s.copy(fillOpacity = v.toDouble())) },
                        valueRange = 0f..0.6f, steps = 29,
                        colors = SliderDefaults.colors(thumbColor = colors.accent, activeTrackColor = colors.accent),
                    )
                }
            }

            Text("Saved as the default for this tool.",
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                color = colors.textFaint, fontSize = 12.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Lays out one row with the label taking all spare width, which pushes the value text to the right
 * edge.
 */
@Composable
private fun LabeledValue(label: String, value: String) {
    val colors = LocalTalleLioColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = colors.textPrimary, fontSize = 15.sp)
        Text(value, color = colors.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Draws each palette entry as a 32 dp tappable circle and calls onPick with that entry's value.
 * Selection is plain equality on the Long, so a selected value that is not in the palette rings no
 * swatch.
 */
@Composable
fun Swatches(palette: List<Long>, selected: Long, onPick: (Long) -> Unit) {
    val colors = LocalTalleLioColors.current
    // Scrolls sideways: the chart palette's ten swatches are wider than a phone's sheet.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        // Every swatch is clipped to a circle before its fill. The white entry also gets a faint
        // half-alpha white outline. The selected entry gets a 3 dp accent ring, added after that
        // outline so both are drawn on a selected white swatch.
        palette.forEach { v ->
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(hexColor(v))
                    .then(if (v == 0xFFFFFFL) Modifier.border(1.dp, Color.White.copy(alpha = 0.5f), CircleShape) else Modifier)
                    .then(if (selected == v) Modifier.border(3.dp, colors.accent, CircleShape) else Modifier)
                    .clickableNoRipple { onPick(v) },
            )
        }
    }
}

// Rounds to the nearest 0.5.
private fun roundHalf(v: Float): Double = Math.round(v * 2f) / 2.0
