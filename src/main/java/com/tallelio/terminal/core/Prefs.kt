package com.tallelio.terminal.core

import android.content.Context
import kotlinx.serialization.json.Json

/** Plain app settings kept in SharedPreferences; lists are stored as JSON arrays. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("tallelio.prefs", Context.MODE_PRIVATE)

    fun getString(key: String): String? = sp.getString(key, null)
    fun setString(key: String, value: String) = sp.edit().putString(key, value).apply()
    fun getDouble(key: String, default: Double): Double =
        if (sp.contains(key)) Double.fromBits(sp.getLong(key, 0L)) else default
    fun setDouble(key: String, value: Double) = sp.edit().putLong(key, value.toRawBits()).apply()
    fun getBool(key: String, default: Boolean): Boolean = sp.getBoolean(key, default)
    fun setBool(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
    fun getStringList(key: String): List<String>? =
        getString(key)?.let { runCatching { Json.decodeFromString<List<String>>(it) }.getOrNull() }
    fun setStringList(key: String, value: List<String>) = setString(key, Json.encodeToString(value))
    fun remove(key: String) = sp.edit().remove(key).apply()
}
