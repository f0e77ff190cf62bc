package com.tallelio.terminal.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.text.DecimalFormat
import java.util.concurrent.ConcurrentHashMap

// Decoded data-URI logos, keyed by the full URI.
private val logoBitmapCache = ConcurrentHashMap<String, ImageBitmap>()

private fun decodeBase64Image(uri: String?): ImageBitmap? {
    if (uri == null || !uri.startsWith("data:")) return null
    // Only successful decodes are cached, so a URI that fails is parsed again on every call.
    logoBitmapCache[uri]?.let { return it }
    val comma = uri.indexOf(',')
    if (comma < 0) return null
    val meta = uri.substring(0, comma)
    if ("base64" !in meta) return null
    return try {
        val bytes = Base64.decode(uri.substring(comma + 1), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            ?.also { logoBitmapCache[uri] = it }
    } catch (e: Exception) {
        // Malformed base64 or undecodable image bytes give null instead of throwing.
        null
    }
}

private fun httpImageUrl(url: String?): String? {
    // Data URIs are left to decodeBase64Image; anything not starting with "http" is treated as a
    // path on the logo host.
    if (url.isNullOrEmpty() || url.startsWith("data:")) return null
    return if (url.startsWith("http")) url else "https://brokerlogos.example$url"
}

/** Thousands-separated integer, using the default locale's grouping separator. */
private fun Int.withThousands(): String =
    DecimalFormat("#,###").format(this)
