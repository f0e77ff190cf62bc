package com.tallelio.terminal.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tallelio.terminal.theme.TalleLioColors

/** A section header row in the instrument picker's grouped list. */
internal class InstrumentPickerGroupHeader(
    private val group: String?,
    private val colors: TalleLioColors,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // group is nullable but asserted non-null here, so building this header with a null group
        // throws NullPointerException when it first composes.
        Text(
            group!!, color = colors.textSecondary, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        )
    }
}
