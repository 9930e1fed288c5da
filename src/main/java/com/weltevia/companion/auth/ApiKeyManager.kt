/*
 * Stores API keys, one entry per key type, in SharedPreferences encrypted under an AES-256 master
 * key from the Android keystore. Keys are checked and trimmed on save. They are read back with the
 * pay-as-you-go entry taking priority, and every stored type is removed together on clear.
 */
package com.weltevia.companion.auth

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class ApiKeyManager(context: Context) {
    private val appContext = context.applicationContext

    private val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

    /**
     * Entry names use deterministic AES256_SIV, so the same name always encrypts to the same
     * stored key and lookups still work. Values use AES256_GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        PREFS_NAME,
        masterKeyAlias,
        appContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun saveApiKey(key: String, type: KeyType) {
        // Throws IllegalArgumentException when the trimmed key lacks the prefix. Otherwise the
        // trimmed form is stored, so " AIzaX " is saved as "AIzaX". apply() writes asynchronously.
        require(isValidApiKeyFormat(key)) { "API key must start with AIza" }
        prefs.edit().putString(prefKeyFor(type), key.trim()).apply()
    }

    // Prefers the pay-as-you-go key and falls back to the free-tier key.
    fun getApiKey(): String? {
        // A blank or whitespace-only entry counts as absent, so it falls through to the free-tier
        // entry and then to null.
        val payg = prefs.getString(prefKeyFor(KeyType.PAY_AS_YOU_GO), null)?.trim()
        if (!payg.isNullOrBlank()) return payg
        val free = prefs.getString(prefKeyFor(KeyType.FREE_TIER), null)?.trim()
        if (!free.isNullOrBlank()) return free
        return null
    }

    fun hasApiKey(): Boolean = !getApiKey().isNullOrBlank()

    fun clearApiKey() {
        prefs.edit()
            .remove(prefKeyFor(KeyType.FREE_TIER))
            .remove(prefKeyFor(KeyType.PAY_AS_YOU_GO))
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "weltevia_api_keys"
        private const val PREFIX = "gemini_api_key_"
        private const val API_KEY_PREFIX = "AIza"

        fun isValidApiKeyFormat(key: String): Boolean = key.trim().startsWith(API_KEY_PREFIX)

        /**
         * The entry name is the prefix plus the enum constant name, for example
         * gemini_api_key_FREE_TIER.
         */
        private fun prefKeyFor(type: KeyType): String = PREFIX + type.name
    }
}
