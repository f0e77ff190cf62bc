/*
 * Builds a modal bottom sheet that lists chart indicators as switches, with numeric steppers shown
 * under each indicator that is switched on. Every control funnels through the local update helper,
 * which copies the current settings, applies one field change, stores the copy in composable state
 * and hands that same object to vm.indicators. Overlay switches are independent, while lower-pane
 * switches read the whole settings object so that they can refuse to turn on when lowerPanesFull
 * is true. Steppers clamp each step to a fixed range before reporting it, so the settings only
 * ever receive in-range values from this sheet.
 */
package com.tallelio.terminal.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tallelio.terminal.theme.LocalTalleLioColors
import com.tallelio.terminal.theme.MSheetShape
import com.tallelio.terminal.ui.clickableNoRipple
import java.util.Locale

/**
 * Indicator picker sheet. Overlays and lower-pane indicators can be toggled
 * and tuned; at most two lower panes can be on at a time. Every change is
 * pushed to the ChartViewModel.
 */
@Composable
fun IndicatorsSheet(vm: ChartViewModel, onDismiss: () -> Unit) {
    val colors = LocalTalleLioColors.current
    // skipPartiallyExpanded opens the sheet straight to full height rather than stopping at a
    // half-height state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Seeded from vm.indicators only when first remembered; remember has no key, so later changes
    // made to vm.indicators elsewhere are not picked up while the sheet stays open.
    var ind by remember { mutableStateOf(vm.indicators) }

    // Working on a fresh copy gives mutableStateOf a different object to compare; mutating ind in
    // place and reassigning it would compare equal to itself and not trigger recomposition. ind is
    // set before vm.indicators, and both then hold the same copy.
    fun update(mutate: (IndicatorSettings) -> Unit) {
        val copy = ind.copy()
        mutate(copy); ind = copy; vm.indicators = ind
    }

    // Dismissing by swipe or scrim tap needs no save step, because each change was already written
    // to the view model as it happened.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = MSheetShape,
        containerColor = colors.sheetFill,
    ) {
        // Capped at 92% of the available height, with vertical scrolling so that the long list
        // stays reachable when several indicators are expanded.
        Column(
            modifier = Modifier
                .fillMaxHeight(0.92f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Indicators", color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // Done only closes the sheet, for the same reason as a swipe: there is nothing
                // left to commit.
                Text("Done", color = colors.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickableNoRipple { onDismiss() })
            }

            SectionTitle("Overlays")
            OverlayToggle("Moving Average (SMA)", ind.smaOn) { v -> update { it.smaOn = v } }
            // The stepper appears only while the overlay is on. Switching it off changes only
            // smaEmaOn-style flags, so the stored period is kept and returns when the overlay is
            // re-enabled.
            if (ind.smaOn) IntStepper("Period", ind.smaPeriod, 2..200) { v -> update { it.smaPeriod = v } }
            OverlayToggle("Exponential MA (EMA)", ind.emaOn) { v -> update { it.emaOn = v } }
            if (ind.emaOn) IntStepper("Period", ind.emaPeriod, 2..200) { v -> update { it.emaPeriod = v } }
            OverlayToggle("Bollinger Bands", ind.bbOn) { v -> update { it.bbOn = v } }
            if (ind.bbOn) {
                IntStepper("Period", ind.bbPeriod, 2..100) { v -> update { it.bbPeriod = v } }
                // Steps by 0.5 within 1.0..4.0. For example, 2.0 becomes 2.5 on plus, and 1.0
                // stays at 1.0 on minus.
                DoubleStepper("Deviation", ind.bbMult, 1.0..4.0, 0.5) { v -> update { it.bbMult = v } }
            }
            OverlayToggle("Parabolic SAR", ind.psarOn) { v -> update { it.psarOn = v } }
            OverlayToggle("Donchian Channels", ind.donchianOn) { v -> update { it.donchianOn = v } }
            if (ind.donchianOn) IntStepper("Period", ind.donchianPeriod, 2..200) { v -> update { it.donchianPeriod = v } }
            OverlayToggle("Keltner Channels", ind.keltnerOn) { v -> update { it.keltnerOn = v } }
            if (ind.keltnerOn) {
                IntStepper("EMA Period", ind.keltnerPeriod, 2..100) { v -> update { it.keltnerPeriod = v } }
                IntStepper("ATR Period", ind.keltnerAtr, 2..100) { v -> update { it.keltnerAtr = v } }
                DoubleStepper("Multiplier", ind.keltnerMult, 1.0..4.0, 0.5) { v -> update { it.keltnerMult = v } }
            }
            OverlayToggle("SuperTrend", ind.superOn) { v -> update { it.superOn = v } }
            if (ind.superOn) {
                IntStepper("ATR Period", ind.superAtr, 2..100) { v -> update { it.superAtr = v } }
                DoubleStepper("Multiplier", ind.superMult, 1.0..6.0, 0.5) { v -> update { it.superMult = v } }
            }
            OverlayToggle("Ichimoku Cloud", ind.ichimokuOn) { v -> update { it.ichimokuOn = v } }
            OverlayToggle("Envelopes", ind.envOn) { v -> update { it.envOn = v } }
            if (ind.envOn) {
                IntStepper("Period", ind.envPeriod, 2..200) { v -> update { it.envPeriod = v } }
                // The 0.2 step is added in binary floating point, so the stored value can drift
                // slightly from an exact tenth. For example, 0.2 + 0.2 + 0.2 gives
                // 0.6000000000000001, which the one-decimal display shows as 0.6.
                DoubleStepper("Percent", ind.envPct, 0.2..5.0, 0.2) { v -> update { it.envPct = v } }
            }

            // The header shows the live count of enabled panes against the limit, and it updates
            // on each recomposition after update replaces ind.
            SectionTitle("Lower Panes · ${ind.lowerPaneCount}/${IndicatorSettings.maxLowerPanes}")
            // The whole settings object is passed so that PaneToggle can check whether every pane
            // slot is taken.
            PaneToggle("RSI", ind.rsiOn, ind) { v -> update { it.rsiOn = v } }
            if (ind.rsiOn) IntStepper("Period", ind.rsiPeriod, 2..100) { v -> update { it.rsiPeriod = v } }
            PaneToggle("MACD", ind.macdOn, ind) { v -> update { it.macdOn = v } }
            if (ind.macdOn) {
                IntStepper("Fast", ind.macdFast, 2..50) { v -> update { it.macdFast = v } }
                IntStepper("Slow", ind.macdSlow, 3..100) { v -> update { it.macdSlow = v } }
                IntStepper("Signal", ind.macdSignal, 2..50) { v -> update { it.macdSignal = v } }
            }
            PaneToggle("Stochastic", ind.stochOn, ind) { v -> update { it.stochOn = v } }
            if (ind.stochOn) {
                IntStepper("%K", ind.stochK, 2..50) { v -> update { it.stochK = v } }
                IntStepper("%D", ind.stochD, 1..20) { v -> update { it.stochD = v } }
            }
            PaneToggle("ATR", ind.atrOn, ind) { v -> update { it.atrOn = v } }
            if (ind.atrOn) IntStepper("Period", ind.atrPeriod, 2..100) { v -> update { it.atrPeriod = v } }
            PaneToggle("CCI", ind.cciOn, ind) { v -> update { it.cciOn = v } }
            if (ind.cciOn) IntStepper("Period", ind.cciPeriod, 2..100) { v -> update { it.cciPeriod = v } }
            PaneToggle("Williams %R", ind.williamsOn, ind) { v -> update { it.williamsOn = v } }
            if (ind.williamsOn) IntStepper("Period", ind.williamsPeriod, 2..100) { v -> update { it.williamsPeriod = v } }
            PaneToggle("Momentum (ROC)", ind.rocOn, ind) { v -> update { it.rocOn = v } }
            if (ind.rocOn) IntStepper("Period", ind.rocPeriod, 2..100) { v -> update { it.rocPeriod = v } }
            // Volume goes through PaneToggle like the others, so it uses up one of the limited
            // lower-pane slots.
            PaneToggle("Volume", ind.volOn, ind) { v -> update { it.volOn = v } }

            Text(
                "Up to 2 lower-pane indicators at a time. Volume is tick volume: how many price changes printed in each bar. A CFD has no real traded size, so this is what volume means here.",
                color = colors.textFaint,
                fontSize = 11.sp,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Draws a section heading, with more space above it than below so that it groups with the rows
 * that follow.
 */
@Composable
private fun SectionTitle(s: String) {
    val colors = LocalTalleLioColors.current
    Text(s, color = colors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
}

/**
 * Switch row with no limit. The callback receives the switch's new checked state and passes it
 * straight through.
 */
@Composable
private fun OverlayToggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val colors = LocalTalleLioColors.current
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked = on, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = colors.accent))
    }
}

/**
 * Switch row for a lower pane. It is greyed out and refuses to turn on when the pane slots are
 * full, but a pane that is already on can still be turned off.
 */
@Composable
private fun PaneToggle(label: String, on: Boolean, settings: IndicatorSettings, onChange: (Boolean) -> Unit) {
    val colors = LocalTalleLioColors.current
    val disabled = settings.lowerPanesFull && !on // can turn off any time; can only turn on if a slot is free
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = if (disabled) colors.textFaint else colors.textPrimary, fontSize = 15.sp,
            modifier = Modifier.weight(1f))
        // The switch is disabled and its callback is guarded as well, so any change that arrives
        // while disabled is dropped rather than passed to update.
        Switch(checked = on, onCheckedChange = { if (!disabled) onChange(it) }, enabled = !disabled,
            colors = SwitchDefaults.colors(checkedTrackColor = colors.accent))
    }
}

/**
 * Whole-number stepper that moves by one and clamps the result to range.
 */
@Composable
private fun IntStepper(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    val colors = LocalTalleLioColors.current
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text("$value", color = colors.textPrimary, fontSize = 14.sp)
        Spacer(Modifier.size(12.dp))
        // Clamping happens before onChange, so at an edge the same value is still reported. For
        // example, 200 in 2..200 gives 201, which is clamped to 200, and update still runs and
        // pushes an unchanged copy.
        StepperButtons(onMinus = { onChange((value - 1).coerceIn(range.first, range.last)) },
            onPlus = { onChange((value + 1).coerceIn(range.first, range.last)) })
    }
}

/**
 * Fractional stepper with a caller-supplied step, clamped to range in the same way as IntStepper.
 */
@Composable
private fun DoubleStepper(label: String, value: Double, range: ClosedFloatingPointRange<Double>, step: Double, onChange: (Double) -> Unit) {
    val colors = LocalTalleLioColors.current
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // Locale.US keeps the decimal point as a dot whatever the device locale. One decimal place
        // is enough for the 0.5 and 0.2 steps used here.
        Text("%.1f".format(Locale.US, value), color = colors.textPrimary, fontSize = 14.sp)
        Spacer(Modifier.size(12.dp))
        StepperButtons(onMinus = { onChange((value - step).coerceIn(range.start, range.endInclusive)) },
            onPlus = { onChange((value + step).coerceIn(range.start, range.endInclusive)) })
    }
}

/**
 * A pair of 30dp tap targets, each holding an 18dp icon. Each target only forwards its tap to the
 * given lambda; the clamping is done by the caller.
 */
@Composable
private fun StepperButtons(onMinus: () -> Unit, onPlus: () -> Unit) {
    val colors = LocalTalleLioColors.current
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(Modifier.size(30.dp).clickableNoRipple(onMinus), Alignment.Center) {
            Icon(Icons.Filled.Remove, null, modifier = Modifier.size(18.dp), tint = colors.accent)
        }
        Box(Modifier.size(30.dp).clickableNoRipple(onPlus), Alignment.Center) {
            Icon(Icons.Filled.Add, null, modifier = Modifier.size(18.dp), tint = colors.accent)
        }
    }
}
