/*
 * Keeps string values by key in an encrypted preferences file, or in a plain private file if
 * creating the encrypted one throws.
 */
package com.tallelio.terminal.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Wrapper around EncryptedSharedPreferences.
 */
class SecureStore(context: Context) {

    private val sp: SharedPreferences = try {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Keys use AES-256 SIV, which is deterministic so the same key always finds its entry, and
        // values use AES-256 GCM.
        EncryptedSharedPreferences.create(
            context,
            "tallelio.secure",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // Fallback to plain prefs when the encrypted store can't be created.
        context.getSharedPreferences("tallelio.secure.fallback", Context.MODE_PRIVATE)
    }

    /**
     * Returns null for a key that was never set or has been removed.
     */
    fun get(key: String): String? = sp.getString(key, null)
    /**
     * apply() commits in memory at once and writes to disk in the background, so a following get
     * already sees the value.
     */
    fun set(key: String, value: String) = sp.edit().putString(key, value).apply()
    fun remove(key: String) = sp.edit().remove(key).apply()
}
