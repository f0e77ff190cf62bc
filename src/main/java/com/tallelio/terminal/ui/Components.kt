/*
 * Shared Compose building blocks for screens: a title header, compact and full-width buttons,
 * Buy/Sell and Demo/Live pills, a confirmation bottom sheet, a connection dot and a toast banner.
 * All but MHead take their palette from LocalTalleLioColors; MHead colours its title through
 * Theme.textPrimary. MConfirmSheet is built from MButton for both of its actions, and taps reach
 * callers through the clickableNoRipple and clickableEnabled modifiers. None of these components
 * keeps its own state: callers decide when each one is shown and react through the onClick,
 * onConfirm and onDismiss callbacks.
 */
package com.tallelio.terminal.ui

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tallelio.terminal.theme.MSheetShape
import com.tallelio.terminal.theme.Theme
import com.tallelio.terminal.theme.LocalTalleLioColors
import com.tallelio.terminal.theme.mCard

/** Screen header: large title on the left, optional content aligned to the right. */
@Composable
fun MHead(title: String, content: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(top = 6.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            title,
            color = Theme.textPrimary,
            fontSize = 30.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.5).sp,
        )
        // The weighted spacer takes all leftover row width, which pushes content to the right
        // edge; without it, content would sit right after the title.
        Spacer(Modifier.weight(1f))
        content()
    }
}

/** Compact rounded button with optional leading and trailing icons. */
@Composable
fun MHeadButton(
    title: String,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
    onClick: () -> Unit,
) {
    val c = LocalTalleLioColors.current
    Row(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(c.tileFill)
            .border(1.dp, c.tileBorder, RoundedCornerShape(12.dp))
            .clickableNoRipple(onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Both icons pass a null content description, so only the title text describes the button.
        // The leading icon is 15dp and the trailing one is 13dp.
        if (leadingIcon != null) {
            Icon(leadingIcon, null, Modifier.size(15.dp), tint = c.textPrimary)
        }
        Text(title, color = c.textPrimary, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (trailingIcon != null) {
            Icon(trailingIcon, null, Modifier.size(13.dp), tint = c.textPrimary)
        }
    }
}

/** "Buy"/"Sell" pill. */
@Composable
fun SideBadge(isBuy: Boolean, color: Color? = null) {
    val c = LocalTalleLioColors.current
    // An explicit color replaces the side colour, but the label still follows isBuy. For example,
    // isBuy = false with a custom color shows "Sell" in that color.
    val fill = color ?: if (isBuy) c.up else c.down
    // The pill background uses the same colour at 15% alpha, so the full-strength text stands out
    // against its own tint.
    Text(
        if (isBuy) "Buy" else "Sell",
        Modifier
            .clip(CircleShape)
            .background(fill.copy(alpha = 0.15f))
            .padding(horizontal = 9.dp, vertical = 3.dp),
        color = fill,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Demo/Live account-type pill. */
@Composable
fun AccountTypeBadge(isDemo: Boolean) {
    val c = LocalTalleLioColors.current
    // Demo pills use the warn colour and Live pills use the up colour, with a 16% alpha background
    // like SideBadge.
    val fill = if (isDemo) c.warn else c.up
    Text(
        if (isDemo) "Demo" else "Live",
        Modifier
            .clip(CircleShape)
            .background(fill.copy(alpha = 0.16f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = fill,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Shared button. `primary` = accent-filled; otherwise tile-filled with a border. */
@Composable
fun MButton(
    title: String,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    enabled: Boolean = true,
    primary: Boolean = false,
    danger: Boolean = false,
    color: Color? = null,
    onClick: () -> Unit,
) {
    val c = LocalTalleLioColors.current
    // The color argument only replaces the accent fill, so it has a visible effect only when
    // primary is true; non-primary buttons always use tileFill.
    val fill = color ?: c.accent
    // Primary is checked first, so a button with both primary and danger set gets white text on
    // the fill, not the danger colour.
    val textColor = when {
        primary -> Color.White
        danger -> c.down
        else -> c.textPrimary
    }
    val shape = RoundedCornerShape(14.dp)
    // Modifier order matters here. Alpha comes first, so a disabled button dims as a whole,
    // background included. Clip precedes the background, so fills follow the 14dp corners. Padding
    // comes last, so the padded area lies inside the tappable region. clickableEnabled receives
    // false while loading, even if enabled is true.
    val padModifier = modifier
        .fillMaxWidth()
        .alpha(if (enabled) 1f else 0.45f)
        .clip(shape)
        .let { m ->
            if (primary) m.background(fill)
            else m.background(c.tileFill).border(1.dp, c.tileBorder, shape)
        }
        .clickableEnabled(enabled && !loading, onClick)
        .padding(vertical = 13.dp)

    Box(padModifier, contentAlignment = Alignment.Center) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While loading, the spinner replaces the title. It is white on the accent fill and
            // accent-coloured on the tile fill, so it contrasts with either background.
            if (loading) {
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    color = if (primary) Color.White else c.accent,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(title, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Bottom sheet asking the user to confirm an action; confirming also dismisses the sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MConfirmSheet(
    title: String, question: String, detail: String,
    confirmTitle: String, prominent: Boolean = false,
    cancelTitle: String = "Keep It Open",
    onDismiss: () -> Unit, onConfirm: () -> Unit,
) {
    val c = LocalTalleLioColors.current
    // skipPartiallyExpanded makes the sheet open fully instead of stopping at a half-height state.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swiping the sheet down or tapping the scrim calls onDismiss. The caller must stop composing
    // MConfirmSheet in response, or the sheet stays on screen.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = MSheetShape,
        containerColor = c.sheetFill,
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(bottom = 20.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(title, color = c.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.weight(1f))
                // The round close button calls the same onDismiss as the scrim and the cancel
                // button, so all three close paths behave alike.
                Box(
                    Modifier.size(32.dp).clip(CircleShape).background(c.tileFill).clickableNoRipple(onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Close, "Close", Modifier.size(17.dp), tint = c.textSecondary)
                }
            }
            Column(
                Modifier.fillMaxWidth().mCard(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(question, color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(detail, color = c.textSecondary, fontSize = 11.5.sp, lineHeight = 16.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(12.dp))
            // When prominent is true, the confirm button is accent-filled; when it is false, it
            // gets danger styling with down-coloured text. onConfirm runs before onDismiss, so the
            // action starts before the caller removes the sheet.
            MButton(confirmTitle, primary = prominent, danger = !prominent) { onConfirm(); onDismiss() }
            Spacer(Modifier.height(10.dp))
            // Cancel only dismisses and never calls onConfirm. Its label defaults to "Keep It
            // Open".
            MButton(cancelTitle) { onDismiss() }
        }
    }
}

/**
 * An 8dp status dot that shows the up colour when the app model's connected flag is true and the
 * warn colour otherwise.
 */
@Composable
fun ConnectionDot() {
    val m = LocalAppModel.current
    val c = LocalTalleLioColors.current
    Box(
        Modifier.size(8.dp).clip(CircleShape).background(if (m.connected) c.up else c.warn),
    )
}

/** Pill-shaped toast with an icon and text, tinted by the message or the accent colour. */
@Composable
fun ToastBanner(message: ToastMessage) {
    val c = LocalTalleLioColors.current
    Row(
        Modifier
            .clip(CircleShape)
            .background(message.tint ?: c.accent)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon and text are always white, whatever the background tint. The icon has no
        // content description, so only the text describes the toast.
        Icon(message.icon, null, Modifier.size(15.dp), tint = Color.White)
        Text(message.text, color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
    }
}
