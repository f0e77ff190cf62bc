package com.tallelio.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tallelio.terminal.core.AppModel
import com.tallelio.terminal.theme.LocalTalleLioColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Creates a demo account from the entered form values and logs in with it.
private fun createDemo(
    scope: CoroutineScope,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    model: AppModel,
    onCancel: (() -> Unit)?,
    fail: (String?) -> Unit,
    demoName: MutableState<String>,
    demoEmail: MutableState<String>,
    demoDeposit: MutableState<Double>,
    demoLeverage: MutableState<Double>,
) {
    // Clears any earlier error so a message from a previous attempt is not shown while this one
    // runs.
    error.value = null
    busy.value = true
    scope.launch {
        try {
            val response = model.api.createDemo(
                demoName.value,
                demoEmail.value,
                null,
                demoDeposit.value,
                demoLeverage.value,
            )
            // The token goes on the client before completeLogin, so the client already holds it
            // when the login completes.
            model.api.token = response.token
            model.completeLogin(response.session, response.token)
            // Runs only after the login succeeds; a failure leaves the form open.
            onCancel?.invoke()
        } catch (e: Exception) {
            // Any exception from creation or login goes to fail; localizedMessage may be null.
            fail(e.localizedMessage)
        }
        // Reached after both success and failure, so the busy state never stays on.
        busy.value = false
    }
}

@Composable
private fun ErrorNote(message: String) {
    val colors = LocalTalleLioColors.current

    // Clip and border use the same 14.dp shape so the outline follows the rounded background.
    Row(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.down.copy(alpha = 0.12f))
            .border(1.dp, colors.down.copy(alpha = 0.24f), RoundedCornerShape(14.dp))
            .padding(11.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative only; the message text carries the meaning for accessibility.
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.down,
        )
        Text(
            text = message,
            color = colors.down,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
