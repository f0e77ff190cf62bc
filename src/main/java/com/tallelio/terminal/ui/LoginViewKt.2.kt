package com.tallelio.terminal.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tallelio.terminal.theme.LocalTalleLioColors

object LoginViewKt {

    /**
     * Stateless form: the caller owns every value and gets each edit through a callback. Only
     * whether a menu is open is held here.
     */
    @Composable
// =================== DEMO STEP 1 ===================
private fun DemoStep(
    name: String, onNameChange: (String) -> Unit,
    email: String, onEmailChange: (String) -> Unit,
    deposit: Double, onDeposit: (Double) -> Unit,
    leverage: Double, onLeverage: (Double) -> Unit,
    loading: Boolean,
    onBack: () -> Unit, onCreate: () -> Unit,
) {
    val c = LocalTalleLioColors.current
    BackRow(onBack)
    LogoMark(46.dp)
    Spacer(Modifier.height(12.dp))
    Text("Open a Demo Account", color = c.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.3).sp)
    Spacer(Modifier.height(4.dp))
    Text("Trade risk-free on talleLio with virtual funds", color = c.textSecondary, fontSize = 13.sp)
    Spacer(Modifier.height(20.dp))
    LgLabel("Your Name")
    LgField(name, onNameChange, "e.g. Alex Morgan")
    Spacer(Modifier.height(14.dp))
    LgLabel("Email")
    LgField(email, onEmailChange, "you@email.com", ko = KeyboardOptions(keyboardType = KeyboardType.Email))
    Spacer(Modifier.height(14.dp))
    LgLabel("Starting Balance")
    var depOpen by remember { mutableStateOf(false) }
    Box {
        // toInt() drops any fraction, so a deposit of 2500.75 is labelled from 2500. The first "$"
        // is literal text before the template.
        MenuField("$${withThousands(deposit.toInt())}", false) { depOpen = true }
        DropdownMenu(expanded = depOpen, onDismissRequest = { depOpen = false }) {
            // A fixed list, so a deposit passed in from elsewhere still shows even if it is not
            // one of these.
            for (a in listOf(1000.0, 5000.0, 10000.0, 50000.0, 100000.0)) {
                DropdownMenuItem(text = { Text("$${withThousands(a.toInt())}") },
                    onClick = { onDeposit(a); depOpen = false })
            }
        }
    }
    Spacer(Modifier.height(14.dp))
    LgLabel("Leverage")
    var levOpen by remember { mutableStateOf(false) }
    Box {
        // Shown as a ratio, so 200.0 reads "1:200".
        MenuField("1:${leverage.toInt()}", false) { levOpen = true }
        DropdownMenu(expanded = levOpen, onDismissRequest = { levOpen = false }) {
            for (a in listOf(50.0, 100.0, 200.0, 500.0)) {
                DropdownMenuItem(text = { Text("1:${a.toInt()}") },
                    onClick = { onLeverage(a); levOpen = false })
            }
        }
    }
    Spacer(Modifier.height(18.dp))
    // Only the email is checked, and only for an "@". The name may be empty, and the button stays
    // disabled until an "@" appears.
    val valid = email.contains("@")
    MButton("Create Demo Account", loading = loading, enabled = valid, gradient = true, onClick = onCreate)
}

}
