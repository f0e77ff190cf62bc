/*
 * Builds the account settings screen. It is a scrolling column of cards: the signed-in account,
 * the saved accounts, notification switches, password change, optional account deletion and an
 * about note. It also holds the sheets those cards open. SettingsView owns the flags that show
 * each sheet and passes small callbacks down, so a card only sets a flag, and the sheets drawn
 * after the column read it. Cards get the shared app model and theme colours from composition
 * locals. Deletion is the one flow that chains several model calls in a coroutine, and it keeps a
 * fixed order: push unregistration, server delete, then sign-out.
 */
package com.tallelio.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tallelio.terminal.core.ApiError
import com.tallelio.terminal.theme.LocalTalleLioColors
import com.tallelio.terminal.theme.MSheetShape
import com.tallelio.terminal.theme.mCard
import kotlinx.coroutines.launch

/**
 * Top-level settings screen. Each sheet is driven by a remembered flag or nullable value. A true
 * or non-null value composes the sheet after the main column, and the sheet's dismiss callback
 * clears it again.
 */
@Composable
fun SettingsView() {
    val model = LocalAppModel.current
    val colors = LocalTalleLioColors.current
    var showAccountSheet by remember { mutableStateOf(false) }
    var showChangePassword by remember { mutableStateOf(false) }
    // Login waiting for sign-out confirmation. It is null when no confirmation is shown, so one
    // value serves as both the sheet's visibility and its target.
    var signOutLogin by remember { mutableStateOf<String?>(null) }
    // Starts false, so the delete card stays hidden until the server settings call below has
    // answered for the current login.
    var canDelete by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // True while the delete coroutine runs. During that time the delete card shows "Deleting…" and
    // drops taps.
    var deleting by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on the active login, so switching accounts cancels a running check and asks again for
    // the new account. The old delete error is cleared first so it does not carry over to another
    // account. Any exception leaves deletion hidden rather than offered.
    LaunchedEffect(model.activeLogin) {
        deleteError = null
        canDelete = try {
            model.api.clientSettings().canDeleteAccount
        } catch (_: Exception) {
            false
        }
    }

    // MHead sits outside the scrolling column, so the title stays in place while the cards scroll
    // beneath it.
    Column(Modifier.fillMaxSize()) {
        MHead("Account")
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(top = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Account card
            AccountCard()

            // Multi-account list + connect another
            AccountsCard(
                onSignOut = { login -> signOutLogin = login },
                onConnectAnother = { showAccountSheet = true }
            )

            // Notifications
            NotificationsCard()

            // Change password
            ChangePasswordCard(onClick = { showChangePassword = true })

            // Delete account, shown only when the server allows it
            if (canDelete) {
                // Gets the deletion progress and the last failure message, so the card can reflect
                // the coroutine started from the confirmation sheet below.
                DeleteAccountCard(
                    deleting = deleting,
                    error = deleteError,
                    onClick = { showDeleteConfirm = true }
                )
            }

            AboutCard()

            Spacer(Modifier.height(128.dp))
        }
    }

    if (showAccountSheet) {
        // skipPartiallyExpanded opens the sheet fully at once instead of stopping at a half-height
        // state.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        val shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
        // The sheet itself is transparent and has no drag handle. The inner column clips to the
        // same rounded shape and paints sheetFill. Because imePadding comes before background in
        // the modifier chain, the fill ends above the keyboard instead of stretching behind it.
        ModalBottomSheet(
            onDismissRequest = { showAccountSheet = false },
            sheetState = sheetState,
            containerColor = Color.Transparent,
            shape = shape,
            dragHandle = null
        ) {
            // imePadding keeps the login fields above the on-screen keyboard. LoginView scrolls
            // itself, so this column doesn't (a scroller inside a scroller of the same direction
            // cannot be measured).
            Column(
                Modifier.fillMaxWidth().imePadding()
                    .clip(shape).background(colors.sheetFill)
                    .padding(18.dp)
            ) {
                // Cancelling the login only clears the flag, which removes the sheet from
                // composition.
                LoginView(onCancel = { showAccountSheet = false })
            }
        }
    }

    if (showChangePassword) {
        // Unlike the account sheet, this one paints sheetFill and applies MSheetShape itself. Its
        // content column adds no keyboard padding.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { showChangePassword = false },
            sheetState = sheetState,
            containerColor = colors.sheetFill,
            shape = MSheetShape
        ) {
            // The close icon and the sheet's own dismiss clear the same flag. The view then leaves
            // composition, so its remembered fields start empty the next time the sheet opens.
            ChangePasswordView(onDismiss = { showChangePassword = false })
        }
    }

    // Sign-out confirmation
    val pendingSignOut = signOutLogin
    // signOutLogin is a delegated var, so it is copied into a local val to smart-cast it to
    // non-null. The confirm lambda captures this copy, so it signs out exactly the login named in
    // the question.
    if (pendingSignOut != null) {
        MConfirmSheet(
            title = "Sign Out",
            question = "Sign out of $pendingSignOut?",
            detail = "You can sign back in anytime.",
            confirmTitle = "Sign Out",
            cancelTitle = "Cancel",
            onDismiss = { signOutLogin = null },
            onConfirm = { model.signOut(pendingSignOut) }
        )
    }

    // Delete-account confirmation
    if (showDeleteConfirm) {
        // Read when the sheet composes and captured by the confirm action, so the sign-out after
        // deletion targets the same login the question showed.
        val targetLogin = model.activeLogin.orEmpty()
        MConfirmSheet(
            title = "Delete Account",
            question = "Delete demo account $targetLogin?",
            detail = "This removes the account, its balance, open positions and trade " +
                "history for good. It cannot be undone, and the login will stop working " +
                "immediately.",
            confirmTitle = "Delete Permanently",
            cancelTitle = "Keep My Account",
            onDismiss = { showDeleteConfirm = false },
            onConfirm = {
                deleting = true
                deleteError = null
                scope.launch {
                    // The order matters. The push registration is dropped while the login still
                    // works, then the account is deleted, then it leaves the vault: signOut moves
                    // to the next saved account (stopping this one's polling first) or, with none
                    // left, signs out of everything and shows the login screen.
                    try {
                        // join waits for the unregistration job, when one is returned, before the
                        // delete call. This way the push step finishes while the login can still
                        // authenticate. A null result skips the wait.
                        model.unregisterPushBeforeLogout()?.join()
                        model.api.deleteAccount()
                        model.signOut(targetLogin)
                    } catch (e: Exception) {
                        // An ApiError.Server shows the server's own message. Any other exception
                        // gets the generic retry text, which the delete card shows under its
                        // description.
                        deleteError = (e as? ApiError.Server)?.msg
                            ?: "Could not delete the account. Please try again."
                        // The account stays: its push registration, dropped above, is made again.
                        model.syncPushRegistration()
                    }
                    // Runs after both success and failure, so the delete card accepts taps and
                    // shows its normal label again.
                    deleting = false
                }
            }
        )
    }
}

/** Destructive action row; taps are ignored while a deletion is in progress. */
@Composable
private fun DeleteAccountCard(deleting: Boolean, error: String?, onClick: () -> Unit) {
    val colors = LocalTalleLioColors.current
    // The guard is inside the click handler, so the card stays clickable while deleting and simply
    // ignores the tap. The label and the optional error line below follow the same parameters.
    Column(
        Modifier.fillMaxWidth()
            .clickableNoRipple { if (!deleting) onClick() }
            .mCard(padding = 15.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (deleting) "Deleting…" else "Delete This Demo Account",
                color = colors.down, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
        }
        Text(
            "Permanently deletes this demo account and its trading history. Accounts opened " +
                "with a broker can only be closed by that broker.",
            color = colors.textFaint, fontSize = 12.sp
        )
        if (error != null) {
            Text(error, color = colors.down, fontSize = 12.5.sp)
        }
    }
}

/**
 * Read-only summary of the active account. Each session field falls back to an em dash when there
 * is no session or the field is null.
 */
@Composable
private fun AccountCard() {
    val model = LocalAppModel.current
    val colors = LocalTalleLioColors.current
    Column(Modifier.fillMaxWidth().mCard(padding = 15.dp)) {
        Text(
            "Account", color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 11.dp)
        )
        InfoRow("Login", model.session?.login ?: "—")
        InfoRow("Name", model.session?.name ?: "—")
        InfoRow("Currency", model.currency)
        // Account leverage takes priority over session leverage, then 0.0. toInt truncates, so
        // 100.0 shows "1:100", 33.5 shows "1:33", and no data at all shows "1:0".
        InfoRow("Leverage", "1:${(model.account?.leverage ?: model.session?.leverage ?: 0.0).toInt()}")
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.line))
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Broker", color = colors.textSecondary, fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            // The logo and its spacer are drawn only for a non-empty logo URL. Otherwise the
            // broker name sits alone at the right edge.
            model.session?.brokerLogo?.takeIf { it.isNotEmpty() }?.let { url ->
                BrokerLogo(url, model.session?.brokerName ?: "", size = 20.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text(model.session?.brokerName ?: "—", color = colors.textPrimary,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        InfoRow("Server", model.session?.serverName ?: "—")
        Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Type", color = colors.textSecondary, fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            // A missing session or a null flag counts as demo. Only an explicit false selects the
            // non-demo badge.
            AccountTypeBadge(isDemo = model.session?.isDemo != false)
        }
    }
}

/**
 * Three notification switches are stored in prefs under fixed keys, each defaulting to on. Each
 * toggle updates the local state for the redraw and writes the same value to prefs at once.
 */
@Composable
private fun NotificationsCard() {
    val model = LocalAppModel.current
    val colors = LocalTalleLioColors.current
    // remember has no key, so prefs are read only when the card first composes. Changes made
    // elsewhere while it is shown are not picked up.
    var slTp by remember { mutableStateOf(model.prefs.getBool("tallelio.notif.slTp", true)) }
    var fills by remember { mutableStateOf(model.prefs.getBool("tallelio.notif.fills", true)) }
    var openClose by remember { mutableStateOf(model.prefs.getBool("tallelio.notif.openClose", true)) }
    Column(Modifier.fillMaxWidth().mCard(padding = 15.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Notifications", color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        NotifToggleRow("Stop Loss / Take Profit", slTp) { slTp = it; model.prefs.setBool("tallelio.notif.slTp", it) }
        NotifToggleRow("Filled Limit / Stop Orders", fills) { fills = it; model.prefs.setBool("tallelio.notif.fills", it) }
        NotifToggleRow("Trade Opened / Closed", openClose) { openClose = it; model.prefs.setBool("tallelio.notif.openClose", it) }
    }
}

/**
 * The label takes the remaining width, so the switch stays at the right edge. The row holds no
 * state and reports changes only through the callback.
 */
@Composable
private fun NotifToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val colors = LocalTalleLioColors.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = colors.accent))
    }
}

/**
 * Lists saved accounts in model order. Tapping a row switches to that login unless it is already
 * active. The trailing icon passes the login up to SettingsView, which opens the sign-out
 * confirmation.
 */
@Composable
private fun AccountsCard(onSignOut: (String) -> Unit, onConnectAnother: () -> Unit) {
    val model = LocalAppModel.current
    val colors = LocalTalleLioColors.current
    Column(Modifier.fillMaxWidth().mCard(padding = 15.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Accounts", color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 4.dp))
        for ((i, a) in model.accounts.withIndex()) {
            val active = a.login == model.activeLogin
            Row(Modifier.fillMaxWidth()
                .clickableNoRipple { if (!active) model.switchTo(a.login) }
                .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The check is hidden with alpha 0 rather than removed. It keeps its 18dp width,
                // so logos and text line up in every row.
                Icon(Icons.Filled.Check, null, Modifier.width(18.dp).alpha(if (active) 1f else 0f), tint = colors.accent)
                BrokerLogo(a.brokerLogo, a.brokerName, size = 30.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text("${a.login} · ${a.name}", color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("${a.brokerName} · ${a.serverName}", color = colors.textSecondary, fontSize = 11.5.sp)
                }
                // This logout icon opens the sign-out confirmation. Tapping the rest of the row
                // switches account instead.
                Box(Modifier.size(34.dp).clickableNoRipple { onSignOut(a.login) }, contentAlignment = Alignment.Center) {
                    Icon(Icons.AutoMirrored.Filled.Logout, null, Modifier.size(18.dp), tint = colors.down)
                }
            }
            // Separators go only between rows: with three accounts, rows 0 and 1 get one and the
            // last row does not. Padding comes before background, so the line starts 30dp in.
            if (i < model.accounts.size - 1) {
                Box(Modifier.fillMaxWidth().height(1.dp).padding(start = 30.dp).background(colors.line))
            }
        }
        // Only raises the flag in SettingsView, which composes the login sheet itself.
        MButton(
            title = "Connect Another Account",
            modifier = Modifier.padding(top = 8.dp),
            onClick = { onConnectAnother() }
        )
    }
}

/**
 * The whole card is one tap target that opens the password sheet through the callback.
 */
@Composable
private fun ChangePasswordCard(onClick: () -> Unit) {
    val colors = LocalTalleLioColors.current
    Row(Modifier.fillMaxWidth().clickableNoRipple(onClick).mCard(padding = 15.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.VpnKey, null, Modifier.width(22.dp), tint = colors.accent)
        Spacer(Modifier.width(6.dp))
        Text("Change Password", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(16.dp), tint = colors.textFaint)
    }
}

@Composable
private fun AboutCard() {
    val context = LocalContext.current
    val colors = LocalTalleLioColors.current
    // Looked up once per composition of the card. A null versionName or any throwable from the
    // package lookup shows "?".
    val version = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        } catch (_: Throwable) {
            "?"
        }
    }
    Column(Modifier.fillMaxWidth().mCard(padding = 15.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "talleLio is a trading-technology platform. It is software only: not a broker, not an " +
                "exchange and not a financial adviser, and it never holds client money. Trading " +
                "accounts, order execution and custody of funds are provided by the independent " +
                "brokers you connect to. Trading leveraged products carries a high risk of " +
                "losing money rapidly; only trade with money you can afford to lose. Nothing on " +
                "this platform is investment advice, a recommendation or a solicitation to trade.",
            color = colors.textFaint, fontSize = 12.sp
        )
        Text("Version $version", color = colors.textFaint, fontSize = 12.sp)
    }
}

/**
 * Label on the left, value pushed to the right edge by the weighted spacer. The account card uses
 * it for each plain label-and-value line.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    val colors = LocalTalleLioColors.current
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.textSecondary, fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Password change form shown inside the settings sheet. Field text, busy, error and done are
 * remembered state, so they reset whenever the sheet is closed and reopened.
 */
@Composable
fun ChangePasswordView(onDismiss: () -> Unit) {
    val model = LocalAppModel.current
    val colors = LocalTalleLioColors.current
    val scope = rememberCoroutineScope()
    var oldPw by remember { mutableStateOf("") }
    var newPw by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().dismissKeyboardOnTap().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Change Password", color = colors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.weight(1f))
            Icon(Icons.Filled.Close, null,
                Modifier.size(20.dp).clickableNoRipple(onDismiss), tint = colors.textSecondary)
        }
        LgField(oldPw, { oldPw = it }, "Current Password", isPassword = true)
        LgField(newPw, { newPw = it }, "New Password (min 12 characters)", isPassword = true)
        LgField(confirm, { confirm = it }, "Confirm New Password", isPassword = true)
        error?.let { Text(it, color = colors.down, fontSize = 13.sp) }
        if (done) Text("Password changed.", color = colors.up, fontSize = 13.sp)
        // Update stays disabled until the current password is non-empty, the new one has at least
        // 12 characters, and the confirmation matches exactly. An 11-character new password keeps
        // it off, and so does a matching 12-character one with a blank current password.
        val canUpdate = oldPw.isNotEmpty() && newPw.length >= 12 && newPw == confirm
        MButton(
            title = "Update Password",
            loading = busy,
            enabled = canUpdate,
            onClick = {
                busy = true; error = null
                scope.launch {
                    try {
                        // Without a session the request is not sent and "Session invalid." is
                        // shown.
                        // done is set only after the change call returns without throwing.
                        if (model.session != null) { model.api.changePassword(oldPw, newPw); done = true }
                        else error = "Session invalid."
                    } catch (e: Exception) {
                        // A server error shows its own message; anything else shows the generic
                        // one. error is cleared when the next attempt starts, so only the latest
                        // failure is visible.
                        error = (e as? ApiError.Server)?.msg ?: "Could not change password."
                    }
                    // Runs after success, failure and a missing session alike, so the button
                    // always leaves its loading state.
                    busy = false
                }
            }
        )
        Spacer(Modifier.height(8.dp))
    }
}
