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

/** Section header label in the symbol chooser's grouped list. */
internal class SymbolChooserGroupHeader(private val group: String?, private val colors: TalleLioColors) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // group is nullable but asserted non-null, so a header built with a null group throws
        // NullPointerException on its first composition.
        Text(
            group!!, color = colors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        )
    }
}
