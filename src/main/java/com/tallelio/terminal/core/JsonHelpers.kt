/*
 * Helpers for building JSON request bodies, where optional numbers and lists of TpLevel need
 * special handling.
 */
package com.tallelio.terminal.core

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

fun JsonObjectBuilder.putNullable(key: String, value: Double?) {
    // A missing value is written as an explicit JSON null rather than left out.
    if (value != null) put(key, value) else put(key, JsonNull)
}

fun JsonObjectBuilder.putTps(key: String, levels: List<TpLevel>?) {
    // A null list leaves the key out entirely, while an empty list writes [].
    if (levels == null) return
    putJsonArray(key) {
        for (l in levels) addJsonObject { put("price", l.price); put("volume", l.volume) }
    }
}

fun jsonBody(block: JsonObjectBuilder.() -> Unit): JsonObject =
    buildJsonObject(block)
