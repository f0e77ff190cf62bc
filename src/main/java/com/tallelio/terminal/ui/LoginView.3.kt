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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.core.Broker
import com.tallelio.terminal.theme.LocalTalleLioColors

// Broker picker step: optional cancel bar, logo and title, the broker search field,
// then either the matching brokers or an empty-state hint, followed by the optional
// demo-account link and the disclaimer.
@Composable
private fun BrokerStep(
    model: AppModel,
    showCancel: Boolean, onBack: (() -> Unit)?,
    brokerQuery: String, onQueryChange: (String) -> Unit,
    brokers: List<Broker>, searching: Boolean,
    onSelect: (Broker) -> Unit, showDemo: Boolean, onOpenDemo: () -> Unit,
) {
    val c = LocalTalleLioColors.current

    // The cancel bar needs both the flag and a non-null callback. If either is missing, the step
    // starts directly with the logo.
    if (showCancel && onBack != null) {
        Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.clickableNoRipple(onBack), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, modifier = Modifier.size(18.dp), tint = c.textSecondary)
                Text("Cancel", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = c.textSecondary)
            }
            Spacer(Modifier.weight(1f))
        }
    }

    LogoMark(54.dp)
    Spacer(Modifier.height(16.dp))
    Text("Sign In to talleLio", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.3).sp, color = c.textPrimary)
    Spacer(Modifier.height(5.dp))
    Text("Choose your broker to continue", fontSize = 13.sp, color = c.textSecondary)

    Spacer(Modifier.height(20.dp))
    // The clip comes before the background so the fill follows the 14dp rounded corners. The
    // border uses the same shape.
    Row(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp)).background(c.tileFill)
            .border(1.dp, c.tileBorder, RoundedCornerShape(14.dp)).padding(horizontal = 13.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.Search, null, modifier = Modifier.size(18.dp), tint = c.textSecondary)
        Box(Modifier.weight(1f)) {
            PlainField(
                text = brokerQuery, onTextChange = onQueryChange,
                hint = "Search broker…", hintSize = 16.sp, singleLine = true,
            )
        }
        // The spinner depends only on the searching flag, so it also shows while earlier results
        // are still listed.
        if (searching) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = c.accent, strokeWidth = 2.dp)
    }

    if (brokers.isEmpty()) {
        Column(
            Modifier.padding(top = 12.dp).fillMaxWidth()
                .clip(RoundedCornerShape(18.dp)).background(c.tileFill.copy(alpha = 0.5f))
                .border(1.dp, c.tileBorder, RoundedCornerShape(18.dp))
                .padding(horizontal = 20.dp, vertical = 34.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.Filled.Search, null, modifier = Modifier.size(26.dp), tint = c.textFaint)
            // Trimmed so that surrounding spaces neither count toward the 3-character minimum nor
            // appear in the no-match message.
            val msg = brokerQuery.trim()
            Text(
                when {
                    // The length check comes first, so a trimmed query shorter than 3 characters
                    // (for example " ab ") shows this hint even while a search is running.
                    // "Searching…" is checked before the no-match text, so a pending search never
                    // reads as "no match".
                    msg.length < 3 -> "Type at least 3 characters of the broker or server name"
                    searching -> "Searching…"
                    else -> "No broker matches \"$msg\""
                },
                fontSize = 14.sp, color = c.textSecondary, textAlign = TextAlign.Center,
            )
        }
    } else {
        Column(
            Modifier.padding(top = 12.dp).fillMaxWidth()
                .clip(RoundedCornerShape(14.dp)).background(c.tileFill)
                .border(1.dp, c.tileBorder, RoundedCornerShape(14.dp)),
        ) {
            brokers.forEachIndexed { i, b ->
                Row(Modifier.fillMaxWidth().clickableNoRipple { onSelect(b) }
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    BrokerLogo(b.logo, b.name, 34.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(b.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = c.textPrimary)
                        // Singular only for exactly 1: 0 gives "0 servers", 1 gives "1 server", 2
                        // gives "2 servers".
                        Text("${b.servers} server${if (b.servers == 1) "" else "s"}", fontSize = 11.sp, color = c.textSecondary)
                    }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, modifier = Modifier.size(16.dp), tint = c.textFaint)
                }
                // Dividers go only between rows, so n brokers get n - 1 lines. The 46dp start
                // inset is the row's 12dp padding plus the 34dp logo, so each line begins where
                // the logo ends.
                if (i < brokers.size - 1)
                    Box(Modifier.fillMaxWidth().height(1.dp).padding(start = 46.dp).background(c.line))
            }
        }
    }

    // Both branches end with 18dp before the disclaimer, so its spacing stays the same whether or
    // not the demo link is shown.
    if (showDemo) {
        Spacer(Modifier.height(18.dp))
        OrDivider()
        Spacer(Modifier.height(18.dp))
        Text("Open a Free talleLio Demo Account →",
            fontSize = 16.sp, fontWeight = FontWeight.Bold, color = c.accent,
            modifier = Modifier.clickableNoRipple(onOpenDemo))
        Spacer(Modifier.height(18.dp))
    } else Spacer(Modifier.height(18.dp))
    Disclaimer()
}
