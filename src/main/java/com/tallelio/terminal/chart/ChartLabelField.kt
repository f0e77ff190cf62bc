/*
 * Shows an editable label inside a rounded, bordered tile. Text lives in the caller's
 * MutableState, so the caller reads each accepted edit directly.
 */
package com.tallelio.terminal.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tallelio.terminal.theme.TalleLioColors
import com.tallelio.terminal.ui.PlainField

/**
 * An edit longer than 60 characters is dropped whole: a paste that overshoots keeps the previous
 * text rather than truncating it.
 */
@Composable
internal fun ChartLabelField(colors: TalleLioColors, label: MutableState<String>) {
    // Clip and border share one 10 dp shape so fill and outline corners match; padding comes last,
    // insetting the field inside the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colors.tileFill)
            .border(1.dp, colors.tileBorder, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // labels are limited to 60 characters
        PlainField(
            value = label.value,
            onValueChange = { if (it.length <= 60) label.value = it },
            placeholder = "Label",
            fontSize = 15.sp,
        )
    }
}
