/*
 * Reads dates sent in any of several numeric or text forms and turns each into epoch milliseconds,
 * writing them back as a plain number. Decoding tries a whole number, then a decimal, then the raw
 * text as a number, then the text as an ISO-8601 timestamp, and the first that fits wins. Every
 * number goes through normalize, so seconds and milliseconds both come out as milliseconds.
 */
package com.tallelio.terminal.core

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

object FlexibleDateSerializer : KSerializer<FlexibleDate> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleDate", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): FlexibleDate {
        // Non-JSON decoders and JSON objects, arrays or null give FlexibleDate(0) instead of
        // throwing, as does text that matches no form below.
        val json = decoder as? JsonDecoder ?: return FlexibleDate(0)
        val element = json.decodeJsonElement() as? JsonPrimitive ?: return FlexibleDate(0)

        // For example, 1700000000 is below 1e12, so it is taken as seconds and becomes
        // 1700000000000.
        element.longOrNull?.let { return FlexibleDate(normalize(it.toDouble())) }
        element.doubleOrNull?.let { return FlexibleDate(normalize(it)) }

        val content = element.content
        content.toDoubleOrNull()?.let { return FlexibleDate(normalize(it)) }
        parseIso(content)?.let { return FlexibleDate(it) }

        return FlexibleDate(0)
    }

    override fun serialize(encoder: Encoder, value: FlexibleDate) {
        // A written value is read back by the whole-number step above.
        encoder.encodeLong(value.epochMillis)
    }

    /**
     * Instant.parse takes UTC forms ending in Z, and OffsetDateTime.parse also takes offsets such
     * as +02:00; if neither parses, null lets the caller fall back to 0.
     */
    private fun parseIso(s: String): Long? {
        return try {
            Instant.parse(s).toEpochMilli()
        } catch (_: Exception) {
            try {
                OffsetDateTime.parse(s).toInstant().toEpochMilli()
            } catch (_: Exception) { null }
        }
    }

    // Values below 1e12 are taken as seconds, the rest as milliseconds.
    private fun normalize(n: Double): Long = if (n >= 1_000_000_000_000) n.toLong() else (n * 1000).toLong()
}
