/*
 * Two bottom-sheet pickers draw the app model's symbol list, filtered by a search query, grouped
 * under sorted group headers and sorted by symbol within each group. InstrumentPicker makes a
 * tapped symbol the model's active symbol and lets each row add or remove it from the watchlist.
 * SymbolChooser instead hands the tapped symbol to its caller's callback. Both read the model and
 * colours from composition locals, keep the query in local state and rebuild the grouped list only
 * when a remember key changes. Both close by calling the caller's onDismiss, and share the private
 * search field, header, row, chip and toggle composables.
 */
package com.tallelio.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tallelio.terminal.theme.LocalTalleLioColors
import com.tallelio.terminal.theme.MSheetShape
import com.tallelio.terminal.theme.TalleLioColors

/** Searchable instrument picker; symbols are grouped by instrument group and sorted by symbol. */
@Composable
fun InstrumentPicker(onDismiss: () -> Unit) {
    val model = LocalAppModel.current; val c = LocalTalleLioColors.current
    // skipPartiallyExpanded = true opens the sheet straight to full height rather than stopping at
    // a half-open state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var query by remember { mutableStateOf("") }
    // The query is read into a plain val so the same snapshot serves as the remember key and as
    // the filter input.
    val q = query

    val symbols = model.symbols; val watchlist = model.watchlist
    // The filter-group-sort work runs again only when one of the keys changes, not on every
    // recomposition.
    val groupedList = remember(q, symbols, watchlist) {
        // An empty query keeps every symbol; otherwise a symbol is kept when its sym or name
        // contains the query, ignoring case, so "usd" keeps "EURUSD".
        val filtered = symbols.filter{ q.isEmpty() || it.sym.contains(q, true) || it.name.contains(q, true) }
        // toSortedMap orders the groups by their keys' natural order, then each group's items are
        // sorted by sym, giving a list of (group, items) pairs in display order.
        filtered.groupBy{ it.group }.toSortedMap().map{ (g, items)-> g to items.sortedBy{ it.sym } }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, shape = MSheetShape, containerColor = c.sheetFill) {
        // The column takes 90% of the available height.
        Column(modifier = Modifier.fillMaxHeight(0.9f).dismissKeyboardOnTap()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Instruments", color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Text("Done", color = c.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickableNoRipple(onDismiss))
            }
            SearchField(query) { query = it }
            LazyColumn(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                for ((group, items) in groupedList) {
                    // The "h_" prefix keeps header keys apart from the row keys, which are bare
                    // symbols.
                    item("h_$group") { GroupHeader(group, c) }
                    // Rows are keyed by sym across the whole list, so each sym must appear only
                    // once in the filtered symbols.
                    items(items, key = { it.sym }) { s ->
                        InstrumentRow(s.sym, s.name, s.open,
                            onClick = { model.activeSymbol = s.sym; onDismiss() }) {
                            // The TRADE chip does the same as tapping the row: it sets the active
                            // symbol and then closes the sheet.
                            SmallChip("TRADE", c.accent) { model.activeSymbol = s.sym; onDismiss() }
                            Spacer(Modifier.width(6.dp))
                            // Watch state is read from the model on each composition, so the toggle
                            // follows taps made here.
                            WatchToggle(s.sym, s.sym in model.watchlist) {
                                // Membership is checked again at tap time, so each tap flips the
                                // symbol's current state.
                                if (s.sym in model.watchlist) model.removeFromWatchlist(s.sym) else model.addToWatchlist(s.sym)
                            }
                        }
                    }
                }
                // Trailing space below the last group.
                item { Spacer(Modifier.height(30.dp)) }
            }
        }
    }
}

/** Searchable symbol chooser; the current symbol is highlighted. */
@Composable
fun SymbolChooser(current: String, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    val model = LocalAppModel.current; val c = LocalTalleLioColors.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var query by remember { mutableStateOf("") }
    val q = query
    val symbols = model.symbols
    // The watchlist is not a key here because this chooser never reads it.
    val groupedList = remember(q, symbols) {
        val filtered = symbols.filter{ q.isEmpty() || it.sym.contains(q, true) || it.name.contains(q, true) }
        filtered.groupBy{ it.group }.toSortedMap().map{ (g, items)-> g to items.sortedBy{ it.sym } }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, shape = MSheetShape, containerColor = c.sheetFill) {
        Column(modifier = Modifier.fillMaxHeight(0.9f).dismissKeyboardOnTap()) {
            Text("Instrument", modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 10.dp),
                color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            SearchField(query) { query = it }
            LazyColumn(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                for ((group, items) in groupedList) {
                    item("h_$group") { GroupHeader(group, c) }
                    items(items, key = { it.sym }) { s ->
                        val active = s.sym == current
                        // onSelect runs before onDismiss, so the caller receives the choice before
                        // the sheet is closed.
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp).clickableNoRipple { onSelect(s.sym); onDismiss() },
                            verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(s.sym, color = if (active) c.accent else c.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Text(s.name, color = c.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            // The check mark appears only on the row matching current.
                            if (active) Text("✓", color = c.accent, fontSize = 15.sp)
                        }
                    }
                }
                item { Spacer(Modifier.height(30.dp)) }
            }
        }
    }
}

@Composable private fun SearchField(value: String, onValueChange: (String)->Unit) {
    val c = LocalTalleLioColors.current
    // Clipping comes before background and border so both follow the 12dp rounded corners. The
    // last padding insets the icon and text from that border.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(44.dp)
        .clip(RoundedCornerShape(12.dp)).background(c.tileFill).border(1.dp, c.tileBorder, RoundedCornerShape(12.dp))
        .padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(Icons.Filled.Search, null, modifier = Modifier.size(18.dp), tint = c.textSecondary)
        // weight(1f) gives the text field all the width left after the icon and the 8dp spacing.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The field gets the current value, the change callback, the text "Search instruments"
            // and a 15sp size.
            PlainField(value, onValueChange, "Search instruments", 15.sp)
        }
    }
}

/** A section header row in the grouped symbol lists. */
@Composable private fun GroupHeader(group: String, colors: TalleLioColors) {
    // Headers are inset by 20dp, the same horizontal padding InstrumentRow uses.
    Text(
        group, color = colors.textSecondary, fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
    )
}

/** A single symbol row — symbol + name + closed badge, then the trailing controls. */
@Composable private fun InstrumentRow(sym: String, name: String, open: Boolean, onClick: () -> Unit, trailing: @Composable () -> Unit) {
    val colors = LocalTalleLioColors.current
    Row(
        Modifier.fillMaxWidth()
            .clickableNoRipple(onClick)
            .padding(horizontal = 20.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the text column take the leftover width, pushing the badge and the
        // trailing controls to the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(sym, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(name, color = colors.textSecondary, fontSize = 12.sp)
        }
        // The badge shows only when open is false.
        if (!open) {
            Text("Closed", color = colors.textFaint, fontSize = 12.sp, modifier = Modifier.padding(end = 8.dp))
        }
        // The trailing slot is drawn last, at the row's end.
        trailing()
    }
}

/** Small tinted pill that acts as a button. */
@Composable private fun SmallChip(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text,
        Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.15f))
            .clickableNoRipple(onClick)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Add/check watchlist toggle. */
@Composable private fun WatchToggle(sym: String, watched: Boolean, onToggle: () -> Unit) {
    val colors = LocalTalleLioColors.current
    Icon(
        if (watched) Icons.Filled.CheckCircle else Icons.Filled.AddCircleOutline,
        contentDescription = if (watched) "Remove $sym from watchlist" else "Add $sym to watchlist",
        tint = if (watched) colors.accent else colors.textFaint,
        modifier = Modifier.size(22.dp).clickableNoRipple(onToggle),
    )
}
