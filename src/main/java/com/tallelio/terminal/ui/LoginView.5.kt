package com.tallelio.terminal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tallelio.terminal.core.Broker
import com.tallelio.terminal.core.ServerInfo
import com.tallelio.terminal.theme.LocalTalleLioColors

// The credentials step of the login flow: broker header, server picker,
// account and password fields and the sign-in button.
@Composable
private fun CredentialsStep(
    broker: Broker?,
    servers: List<ServerInfo>,
    server: String,
    onServer: (String) -> Unit,
    account: String,
    onAccount: (String) -> Unit,
    password: String,
    onPassword: (String) -> Unit,
    loading: Boolean,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
) {
    val c = LocalTalleLioColors.current
    BackRow(onBack)
    LogoMark(size = 46.dp)
    Spacer(Modifier.height(12.dp))
    // With no broker the header row is skipped, but the spacing below is kept.
    broker?.let {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            BrokerLogo(it.logo, it.name, size = 30.dp)
            Text(it.name, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = c.textPrimary)
        }
    }
    Spacer(Modifier.height(4.dp))
    Text("Enter your account credentials", fontSize = 13.sp, color = c.textSecondary)
    Spacer(Modifier.height(20.dp))

    // The server picker appears only when the broker lists servers. Otherwise the server value
    // passes through unchanged and nothing here asks for one.
    if (servers.isNotEmpty()) {
        LgLabel("Server")
        // This open flag lives inside the if, so it resets to closed whenever the server list
        // empties and refills.
        var open by remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            // An empty server shows the prompt text, flagged as a placeholder, rather than a blank
            // field.
            MenuField(value = server.ifEmpty { "Select a Server" }, placeholder = server.isEmpty(), onClick = { open = true })
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                servers.forEach { s ->
                    DropdownMenuItem(
                        text = { ServerText(s) },
                        onClick = { onServer(s.serverName); open = false },
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))
    }

    LgLabel("Login")
    LgField(account, onAccount, "Account number", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    Spacer(Modifier.height(14.dp))
    LgLabel("Password")
    LgField(password, onPassword, "Password", true)

    Spacer(Modifier.height(18.dp))
    MButton(
        "Sign In",
        loading = loading,
        enabled = account.isNotEmpty() && password.isNotEmpty(),
        fullWidth = true,
        onClick = { onSignIn() },
    )
}
