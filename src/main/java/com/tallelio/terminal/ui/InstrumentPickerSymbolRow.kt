package com.tallelio.terminal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.SymbolSpec
import com.tallelio.terminal.theme.TalleLioColors

/** A single symbol row — symbol + name + closed badge + add/check watchlist toggle. */
internal class InstrumentPickerSymbolRow(
    private val syms: List<SymbolSpec>,
    private val model: AppModel,
    private val colors: TalleLioColors,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // index must fall within syms, or this throws IndexOutOfBoundsException.
        val spec = syms[index]
        // Read once per composition; the click handler, icon and tint all use this same value.
        val watched = spec.sym in model.watchlist
        Row(
            Modifier.fillMaxWidth()
                .clickableNoRipple {
                    // The toggle direction comes from watched as read when this row last composed,
                    // not from a fresh lookup at click time.
                    if (watched) model.removeFromWatchlist(spec.sym) else model.addToWatchlist(spec.sym)
                }
                .padding(horizontal = 20.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) makes the text column take the leftover width, pushing the badge and icon
            // to the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(spec.sym, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(spec.name, color = colors.textSecondary, fontSize = 12.sp)
            }
            if (!spec.open) {
                Text("Closed", color = colors.textFaint, fontSize = 12.sp, modifier = Modifier.padding(end = 8.dp))
            }
            Icon(
                if (watched) Icons.Filled.CheckCircle else Icons.Filled.AddCircleOutline,
                contentDescription = null,
                tint = if (watched) colors.accent else colors.textFaint,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}
