/*
 * Compose input controls styled from LocalTalleLioColors: a decimal text cleaner, a borderless
 * text field, a rounded tile that wraps that field, and a tile that looks like a dropdown but only
 * reports taps. PlainField passes each edit through decimalInput only when its keyboard type is
 * Decimal, so numeric callers receive cleaned strings. LgField adds the 48dp tile around
 * PlainField, and MenuField draws the same tile around static text.
 */
package com.tallelio.terminal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tallelio.terminal.theme.LocalTalleLioColors

/** Keep only digits and a single '.'; accept ',' as the decimal separator. */
fun decimalInput(input: String): String {
    val out = StringBuilder()
    // Records whether a separator has already been kept, so every later '.' or ',' is dropped. For
    // example, "1,2.3a" gives "1.23": ',' becomes '.', the second '.' and the 'a' are skipped. A
    // minus sign is dropped, ".5" stays ".5", and empty input gives "".
    var dot = false
    for (c in input) {
        when {
            // Char.isDigit is Unicode-aware, so digits from other scripts are kept as well as 0-9.
            c.isDigit() -> out.append(c)
            (c == '.' || c == ',') && !dot -> { out.append('.'); dot = true }
        }
    }
    return out.toString()
}

/** Un-boxed input with a faint placeholder. */
@Composable
fun PlainField(
    value: String, onValueChange: (String) -> Unit, placeholder: String = "",
    fontSize: TextUnit = 16.sp, weight: FontWeight = FontWeight.Normal,
    singleLine: Boolean = true, isPassword: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    textAlign: TextAlign = TextAlign.Start,
    modifier: Modifier = Modifier
) {
    val c = LocalTalleLioColors.current
    val focusManager = LocalFocusManager.current
    // Single-line fields without an explicit IME action get Done, which just
    // closes the keyboard.
    val ko = if (keyboardOptions.imeAction == ImeAction.Default && singleLine) {
        keyboardOptions.copy(imeAction = ImeAction.Done)
    } else keyboardOptions
    // This reads ko rather than keyboardOptions, which is safe because copy above changes only
    // imeAction and keeps keyboardType.
    val isDecimal = ko.keyboardType == KeyboardType.Decimal
    // decimals: sanitize to one '.' (accepting ',' as separator) before storing
    val set: (String) -> Unit = if (isDecimal) { s -> onValueChange(decimalInput(s)) } else onValueChange
    // The Box centres its content only for centred text; every other alignment pins it to the
    // vertical centre of the start edge.
    Box(modifier, contentAlignment = if (textAlign == TextAlign.Center) Alignment.Center else Alignment.CenterStart) {
        // The placeholder is a separate Text drawn first, so it sits under the editable field and
        // disappears once value is non-empty.
        if (value.isEmpty() && placeholder.isNotEmpty()) Text(placeholder, modifier = Modifier.fillMaxWidth(), color = c.textFaint, fontSize = fontSize, fontWeight = weight, textAlign = textAlign)
        BasicTextField(
            value = value, onValueChange = set, singleLine = singleLine,
            textStyle = LocalTextStyle.current.merge(TextStyle(color = c.textPrimary, fontSize = fontSize, fontWeight = weight, textAlign = textAlign)),
            cursorBrush = SolidColor(c.accent),
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = ko, keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/** Large rounded field. */
@Composable
fun LgField(value: String, onValueChange: (String) -> Unit, placeholder: String = "", isPassword: Boolean = false, keyboardOptions: KeyboardOptions = KeyboardOptions.Default) {
    val c = LocalTalleLioColors.current
    // The PlainField inside keeps its default singleLine, so it gets the Done action unless the
    // caller sets another one.
    Box(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(12.dp)).background(c.tileFill).border(1.dp, c.tileBorder, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart
    ) { PlainField(value, onValueChange, placeholder, isPassword = isPassword, keyboardOptions = keyboardOptions) }
}

/**
 * Shows text in a tile matching LgField but is not editable; faint dims the text, and tapping
 * anywhere in the tile calls onClick.
 */
@Composable
fun MenuField(text: String, faint: Boolean, onClick: () -> Unit) {
    val c = LocalTalleLioColors.current
    Row(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(12.dp)).background(c.tileFill)
            .border(1.dp, c.tileBorder, RoundedCornerShape(12.dp)).clickableNoRipple(onClick).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(text, color = if (faint) c.textFaint else c.textPrimary, fontSize = 16.sp)
        // The content description is null, so the unfold icon is treated as decoration.
        Icon(Icons.Filled.UnfoldMore, null, modifier = Modifier.size(16.dp), tint = c.textFaint)
    }
}
