/*
 * Shows a modal bottom sheet of chart colour and toggle rows and pushes every edit to the host as
 * a whole new ChartStyle. ChartStyleSheet keeps a local copy of the style. Each row's callback
 * builds an updated copy with one field changed, stores it, then passes it to onChange, so the
 * host and the sheet stay in step without an Apply step. SwatchRow and OverrideSwatchRow both draw
 * their choices from the shared CHART_PALETTE through Swatches. OverrideSwatchRow also allows
 * null, which clears that colour back to the theme.
 */
package com.tallelio.terminal.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tallelio.terminal.theme.LocalTalleLioColors
import com.tallelio.terminal.theme.MSheetShape
import com.tallelio.terminal.ui.clickableNoRipple

/** Curated swatch palette shared by every colour row, as 0xRRGGBB values. */
private val CHART_PALETTE = listOf(
    0x16B877L, // green
    0xF0475AL, // red
    0x2F6FEBL, // blue
    0xE6B23AL, // amber
    0x8E7BFFL, // violet
    0x16C784L, // green
    0xF6465DL, // red
    0xF5C542L, // yellow
    0xFFFFFFL, // white
    0x0B1020L, // navy
)

/**
 * In-app chart customisation in a modal bottom sheet. It reshapes the chart's colours through the
 * existing [onChange]/[ChartStyle] pipeline.
 *
 * Two row kinds drive the model: concrete Longs (candles / HA / bars / line+area) and nullable
 * "override" rows (background / grid / bid / ask) where `null` means "follow the theme". Every
 * pick updates the local mirror and is pushed to [onChange] right away.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChartStyleSheet(
    style: ChartStyle,
    onChange: (ChartStyle) -> Unit,
    onDismiss: () -> Unit,
) {
    // Theme colours for the sheet; the same lookup is repeated in each helper because every
    // composable reads the composition local on its own.
    val c = LocalTalleLioColors.current
    // Skipping the partial state opens the sheet fully expanded, so the long, scrolling list
    // starts at its header rather than at a half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Local mirror so the swatches reflect picks immediately (onChange also reshapes the host).
    var s by remember { mutableStateOf(style) }

    // The mirror `s` is seeded from `style` only on first composition because remember has no key;
    // later `style` values from the host are not read while the sheet stays composed.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = MSheetShape,
        containerColor = c.sheetFill,
    ) {
        // The rows are taller than most screens, so the column scrolls inside the sheet; the
        // scroll position resets whenever this column leaves composition.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            // Header + Done.
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Chart Colours", color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The weighted spacer takes all free width, pushing Done to the trailing edge.
                Spacer(Modifier.weight(1f))
                // Done only dismisses; nothing needs saving here because every pick has already
                // been sent through onChange.
                Text(
                    "Done",
                    color = c.accent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickableNoRipple(onDismiss),
                )
            }

            Section("Candlesticks")
            // Assigning `s` before calling onChange matters: the host receives the updated copy.
            // Swapping the two steps would send the previous style and leave the host one edit
            // behind the swatches.
            SwatchRow("Up Body", s.candleUpBody) { s = s.copy(candleUpBody = it); onChange(s) }
            SwatchRow("Up Contour & Wick", s.candleUpWick) { s = s.copy(candleUpWick = it); onChange(s) }
            SwatchRow("Down Body", s.candleDownBody) { s = s.copy(candleDownBody = it); onChange(s) }
            SwatchRow("Down Contour & Wick", s.candleDownWick) { s = s.copy(candleDownWick = it); onChange(s) }
            // Hollow Up Candles: a family flag, not a colour, so it's a plain toggle (live, no Apply).
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Hollow Up Candles", color = c.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // Toggles go through the same copy-then-push path as the colours, so a switch flip
                // reaches the host at once.
                Switch(
                    checked = s.candleHollowUp,
                    onCheckedChange = { s = s.copy(candleHollowUp = it); onChange(s) },
                    colors = SwitchDefaults.colors(checkedTrackColor = c.accent),
                )
            }
            // Explains the split between the body and contour/wick rows above; it is plain text
            // and takes no input.
            Text(
                "Body is the fill; contour & wick colour the outline and the high/low wicks.",
                color = c.textFaint,
                fontSize = 11.sp,
            )

            Section("Heikin-Ashi")
            // Heikin-Ashi has only up and down colours here, with no separate wick rows like the
            // candlesticks have.
            SwatchRow("Up", s.haUp) { s = s.copy(haUp = it); onChange(s) }
            SwatchRow("Down", s.haDown) { s = s.copy(haDown = it); onChange(s) }

            Section("Bars (OHLC)")
            SwatchRow("Up", s.barUp) { s = s.copy(barUp = it); onChange(s) }
            SwatchRow("Down", s.barDown) { s = s.copy(barDown = it); onChange(s) }

            Section("Line & Area")
            SwatchRow("Line Colour", s.lineColor) { s = s.copy(lineColor = it); onChange(s) }
            SwatchRow("Area Colour", s.areaColor) { s = s.copy(areaColor = it); onChange(s) }

            Section("Chart")
            // These override rows hold Long? values; passing null through copy clears the
            // override, for example after Reset, and the chart then follows the theme.
            OverrideSwatchRow("Background", s.background) { s = s.copy(background = it); onChange(s) }
            OverrideSwatchRow("Grid", s.grid) { s = s.copy(grid = it); onChange(s) }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Show Grid", color = c.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // Show Grid is independent of the Grid colour override: turning it off keeps
                // whatever override value is stored.
                Switch(
                    checked = s.showGrid,
                    onCheckedChange = { s = s.copy(showGrid = it); onChange(s) },
                    colors = SwitchDefaults.colors(checkedTrackColor = c.accent),
                )
            }
            OverrideSwatchRow("Bid Line", s.bidLine) { s = s.copy(bidLine = it); onChange(s) }
            OverrideSwatchRow("Ask Line", s.askLine) { s = s.copy(askLine = it); onChange(s) }

            Spacer(Modifier.height(16.dp))
            // ChartStyle() with no arguments supplies the constructor defaults for every field. It
            // replaces the mirror in one assignment and is pushed once, rather than once per
            // field.
            Text(
                "Reset to Defaults",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickableNoRipple { s = ChartStyle(); onChange(s) }
                    .padding(vertical = 10.dp),
                color = c.down,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // Bottom space keeps the reset action clear of the sheet's lower edge when the list is
            // scrolled to its end.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * A section heading: secondary colour and extra top padding separate the groups; it takes no
 * input.
 */
@Composable
private fun Section(title: String) {
    val c = LocalTalleLioColors.current
    Text(
        title,
        color = c.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
    )
}

/** A labelled concrete-colour row: the label above the swatch strip. */
@Composable
private fun SwatchRow(label: String, value: Long, onChange: (Long) -> Unit) {
    // Concrete rows always hold a colour, so the value is passed straight through as the current
    // selection and every pick is a non-null Long.
    val c = LocalTalleLioColors.current
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = c.textPrimary, fontSize = 14.sp)
        Swatches(CHART_PALETTE, value, onChange)
    }
}

/** A nullable "override" row: nothing selected means the theme drives the colour; a Reset clears it. */
@Composable
private fun OverrideSwatchRow(label: String, value: Long?, onChange: (Long?) -> Unit) {
    val c = LocalTalleLioColors.current
    // When value is null, Swatches receives Long.MIN_VALUE as the current selection. That is a
    // negative number, outside the 0xRRGGBB range of every palette entry, so it equals none of
    // them. The onChange given to Swatches is typed (Long?) -> Unit, but picks from the strip
    // arrive as concrete values.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(label, color = c.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // The header shows Reset only while an override is set. Tapping it sends null, and on
            // the next composition this branch swaps to the "Theme default" label.
            if (value != null) {
                Text(
                    "Reset",
                    color = c.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickableNoRipple { onChange(null) },
                )
            } else {
                Text("Theme default", color = c.textFaint, fontSize = 12.sp)
            }
        }
        // A pick from the swatch strip is always a concrete colour.
        Swatches(CHART_PALETTE, value ?: Long.MIN_VALUE, onChange)
    }
}
