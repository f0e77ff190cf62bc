package com.tallelio.terminal.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Builds a [Color] from a 0xRRGGBB value. */
fun hexColor(hex: Long, alpha: Float = 1f): Color = Color(
    red = (hex shr 16 and 0xff) / 255f,
    green = (hex shr 8 and 0xff) / 255f,
    blue = (hex and 0xff) / 255f,
    alpha = alpha
)

/** Packs the RGB channels of this color into a 0xRRGGBB value, ignoring alpha. */
fun Color.rgbHex(): Long {
    // Each channel is clamped to 0..1 so it fits in 8 bits and cannot spill into the neighbouring
    // channel after the shift.
    val r = red.coerceIn(0f, 1f)
    val g = (green.coerceIn(0f, 1f) * 255).toLong()
    // toLong() truncates rather than rounds, so red=1, green=0.5, blue=0 packs to 0xff7f00 (127.5
    // becomes 0x7f).
    return (blue.coerceIn(0f, 1f) * 255).toLong() or (((r * 255).toLong() shl 16) or (g shl 8))
}

/**
 * This default applies only when no TalleLioTheme is above the caller. It is built with true, the
 * value TalleLioTheme passes when the system is dark.
 */
val LocalTalleLioColors: ProvidableCompositionLocal<TalleLioColors> = staticCompositionLocalOf { TalleLioColors(true) }

/**
 * Entry point for app-wide colors. Picks light or dark palette based on the system
 * theme and broadcasts it down the Composition tree. Use [LocalTalleLioColors].current
 * anywhere to read the active palette.
 */
@Composable
fun TalleLioTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    CompositionLocalProvider(LocalTalleLioColors provides TalleLioColors(dark)) {
        content()
    }
}

/**
 * The background behind every mobile screen body: three radial gradients drawn
 * over the palette's background color.
 */
@Composable
fun MobileBackground(modifier: Modifier = Modifier) {
    // Gradient tints follow the system setting directly, not the provided palette, so they can
    // differ from c under a custom provider.
    val dark = isSystemInDarkTheme()
    val c = LocalTalleLioColors.current
    val glowTopLeft = hexColor(if (dark) 0x101740 else 0xeaf0fe)
    val glowRight = hexColor(if (dark) 0x151a3e else 0xf3f6ff)
    val glowBottom = hexColor(if (dark) 0x0a1024 else 0xe4ebfb)
    Canvas(modifier = modifier.fillMaxSize().background(c.bg)) {
        val w = size.width
        val h = size.height
        // Later drawRect calls paint over earlier ones, so the base fill must come first.
        drawRect(c.bg)
        drawRect(
            Brush.radialGradient(
                colors = listOf(glowTopLeft, Color.Transparent),
                center = Offset(w * 0.15f, h * 0.06f),
                radius = 520f
            )
        )
        drawRect(
            Brush.radialGradient(
                colors = listOf(glowRight, Color.Transparent),
                center = Offset(w * 0.88f, h * 0.24f),
                radius = 540f
            )
        )
        drawRect(
            Brush.radialGradient(
                colors = listOf(glowBottom, Color.Transparent),
                center = Offset(w * 0.5f, h * 1.08f),
                radius = 700f
            )
        )
    }
}

/** Card surface — the standard card used across the app. */
@Composable
fun Modifier.mCard(padding: Dp = 14.dp, cornerRadius: Dp = 22.dp): Modifier {
    val c = LocalTalleLioColors.current
    return this
        .clip(RoundedCornerShape(cornerRadius))
        .background(c.cardFill)
        .border(1.dp, c.cardBorder, RoundedCornerShape(cornerRadius))
        .padding(padding)
}

/** Soft inner tile (used inside cards for nested groupings). */
@Composable
fun Modifier.mTile(padding: Dp = 13.dp, cornerRadius: Dp = 18.dp): Modifier {
    val c = LocalTalleLioColors.current
    return this
        .clip(RoundedCornerShape(cornerRadius))
        .background(c.tileFill)
        .border(1.dp, c.tileBorder, RoundedCornerShape(cornerRadius))
        .padding(padding)
}

/**
 * Only the top corners are rounded, so the sheet sits flush against the bottom edge.
 */
val MSheetShape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomStart = 0.dp, bottomEnd = 0.dp)

/**
 * Theme-aware color accessors. Each property pulls from the
 * [LocalTalleLioColors] snapshot, so it rebinds to whichever palette is
 * currently provided.
 *
 * These are read at composition time (i.e. inside a @Composable scope)
 * because the underlying `LocalTalleLioColors.current` is a composition
 * local.
 */
object Theme {
    /**
     * A getter rather than a stored value: every access re-reads the composition local, so callers
     * get the palette provided nearest their call site, and nothing here can be read outside
     * composition.
     */
    @get:Composable val current: TalleLioColors get() = LocalTalleLioColors.current

    @get:Composable val bg: Color get() = current.bg
    @get:Composable val bgElevated: Color get() = current.bgElevated
    @get:Composable val sheetFill: Color get() = current.sheetFill

    @get:Composable val cardFill: Color get() = current.cardFill
    @get:Composable val cardBorder: Color get() = current.cardBorder
    @get:Composable val tileFill: Color get() = current.tileFill
    @get:Composable val tileBorder: Color get() = current.tileBorder
    @get:Composable val barFill: Color get() = current.barFill
    @get:Composable val barBorder: Color get() = current.barBorder
    @get:Composable val line: Color get() = current.line

    @get:Composable val chartBg: Color get() = current.chartBg
    @get:Composable val chartGrid: Color get() = current.chartGrid
    @get:Composable val chartAxisText: Color get() = current.chartAxisText

    @get:Composable val textPrimary: Color get() = current.textPrimary
    @get:Composable val textSecondary: Color get() = current.textSecondary
    @get:Composable val textFaint: Color get() = current.textFaint

    @get:Composable val up: Color get() = current.up
    @get:Composable val down: Color get() = current.down
    @get:Composable val warn: Color get() = current.warn
    @get:Composable val gold: Color get() = current.gold

    @get:Composable val accent: Color get() = current.accent
    @get:Composable val accentDim: Color get() = current.accentDim
    @Composable fun pnlColor(v: Double): Color = current.pnlColor(v)

    // ─── Compatibility aliases ──────
    //
    // These map to the closest theme-aware equivalent.
    @get:Composable val card: Color get() = current.cardFill
    /**
     * cardHi resolves to tileFill, so changing a palette's tileFill also changes every cardHi use.
     */
    @get:Composable val cardHi: Color get() = current.tileFill
    @get:Composable val stroke: Color get() = current.line
    /**
     * strokeHi reads cardBorder, not line, so it differs from stroke only where the palette makes
     * them differ.
     */
    @get:Composable val strokeHi: Color get() = current.cardBorder
}
