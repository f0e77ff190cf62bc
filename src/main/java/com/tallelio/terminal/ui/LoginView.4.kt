package com.tallelio.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tallelio.terminal.theme.LocalTalleLioColors

/**
 * A full-width 1.dp line on each side of an "Or" label, drawn in the theme's line colour.
 */
@Composable
private fun OrDivider() {
    val colors = LocalTalleLioColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Both rules take weight 1f, so they split the width left after the label and the two
        // 12.dp gaps equally, which keeps "Or" centred. weight is only available inside this Row's
        // scope.
        Box(modifier = Modifier.weight(1f).height(1.dp).background(colors.line))
        Text("Or", color = colors.textFaint, fontSize = 13.sp)
        Box(modifier = Modifier.weight(1f).height(1.dp).background(colors.line))
    }
}

// ------------------------------------------------------------------------------------------------
// Compliance disclaimer
// ------------------------------------------------------------------------------------------------

@Composable
private fun Disclaimer() {
    val colors = LocalTalleLioColors.current
    // The 16.sp line height over 12.sp text adds 4.sp between lines of this multi-line, centred
    // paragraph.
    Text(
        text = "talleLio is a trading-technology platform. It is software only: not a broker, not an " +
            "exchange and not a financial adviser, and it never holds client money. Trading accounts, " +
            "order execution and custody of funds are provided by the independent brokers you connect " +
            "to; each is a separate company responsible for its own services and is required to be " +
            "licensed and regulated in every jurisdiction where it operates. Trading leveraged " +
            "products carries a high risk of losing money rapidly; only trade with money you can " +
            "afford to lose. Nothing on this platform is investment advice, a recommendation or a " +
            "solicitation to trade.",
        color = colors.textFaint,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        lineHeight = 16.sp,
    )
}
