package com.tallelio.terminal.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.tallelio.terminal.theme.LocalTalleLioColors

/** Broker logo. A base64 source is decoded to a bitmap; an http(s) URL is loaded
 *  asynchronously; otherwise the first letter of the name is shown on a tinted
 *  square. Loading and load errors of the async image show the same fallback. */
@Composable
fun BrokerLogo(imageBase64: String?, name: String, size: Dp = 34.dp) {
    val p = LocalTalleLioColors.current
    // At the default 34dp, corners are about 9.9dp and the letter is about 15.6sp, so both track
    // the chip size.
    val fallback: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.29f))
                .background(p.accent.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            // An empty name gives empty text, leaving only the tinted square.
            Text(
                text = name.take(1).uppercase(),
                color = p.accent,
                fontSize = (size.value * 0.46f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    // Keyed on imageBase64 alone, so decoding reruns only when the source string changes, not when
    // name or size changes.
    val icon = remember(imageBase64) { decodeBase64Image(imageBase64) }
    val url = remember(imageBase64) { httpImageUrl(imageBase64) }
    // The logo and its fallback share one rounded clip. Crop cover-scales the image to
    // fill the chip, and a further uniform 1.12x scale pinned TopStart tightens it to the
    // edges; the rounded clip absorbs the bleed. Fallback letters are not scaled.
    val chip = Modifier.size(size).clip(RoundedCornerShape(size * 0.29f))
    // Decoding is tried first, so a string that decodes as base64 is never treated as a URL.
    when {
        icon != null -> Box(modifier = chip, contentAlignment = Alignment.TopStart) {
            Image(
                bitmap = icon, contentDescription = name,
                modifier = Modifier.fillMaxSize().scale(1.12f), contentScale = ContentScale.Crop,
            )
        }
        url != null -> Box(modifier = chip, contentAlignment = Alignment.TopStart) {
            // The loading and error slots reuse the lettered fallback, so a slow or failed load
            // looks like a missing logo.
            SubcomposeAsyncImage(
                model = url, contentDescription = name,
                modifier = Modifier.fillMaxSize().scale(1.12f), contentScale = ContentScale.Crop,
                loading = { fallback() }, error = { fallback() },
            )
        }
        else -> fallback()
    }
}
