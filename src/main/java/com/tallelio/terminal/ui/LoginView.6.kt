package com.tallelio.terminal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tallelio.terminal.theme.LocalTalleLioColors

// Accessors for the boolean flags held by DemoStep.
private fun demoStepRead115(sv: MutableState<Boolean>): Boolean = sv.value

/**
 * Setting the state's value schedules recomposition of any composable that read it.
 */
private fun demoStepWrite116(sv: MutableState<Boolean>, nv: Boolean) {
    sv.value = nv
}

private fun demoStepRead123(sv: MutableState<Boolean>): Boolean = sv.value

private fun demoStepWrite124(sv: MutableState<Boolean>, nv: Boolean) {
    sv.value = nv
}

@Composable
private fun BackRow(onBack: () -> Unit) {
    val c = LocalTalleLioColors.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this inner row takes the click, so just the arrow and the "Back" text respond to
        // taps, not the whole width.
        Row(
            Modifier.clickableNoRipple(onBack),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the "Back" text beside it carries the
            // meaning.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = c.textSecondary,
            )
            Text("Back", color = c.textSecondary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        // Fills the remaining width, which keeps the tappable group at the start edge.
        Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun LgLabel(s: String) {
    val c = LocalTalleLioColors.current
    // The 6.dp bottom padding separates the label from the content below it.
    Text(
        s,
        Modifier.fillMaxWidth().padding(bottom = 6.dp),
        color = c.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
