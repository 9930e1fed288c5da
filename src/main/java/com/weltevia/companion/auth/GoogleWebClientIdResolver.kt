package com.weltevia.companion.auth

import android.content.Context
import com.weltevia.companion.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves the OAuth **Web application** client ID used for Google Sign-In.
 *
 * Lookup order: the generated `default_web_client_id` resource, then the bundled
 * `google-services.json` asset, then `string/google_sign_in_web_client_id` in res/values.
 */
object GoogleWebClientIdResolver {

    private const val ASSET_NAME = "google-services.json"

    /**
     * Returns the first non-blank source, trimmed. A blank value falls through to the next source,
     * and the method returns null only when all three are blank or absent.
     */
    fun resolve(context: Context): String? {
        readDefaultWebClientIdFromResources(context)?.takeIf { it.isNotBlank() }?.let {
            return it.trim()
        }
        parseWebClientIdFromGoogleServicesJson(context)?.takeIf { it.isNotBlank() }?.let {
            return it.trim()
        }
        val override = context.getString(R.string.google_sign_in_web_client_id).trim()
        return override.ifBlank { null }
    }

    /** Set when the Google Services Gradle plugin successfully processed `google-services.json`. */
    private fun readDefaultWebClientIdFromResources(context: Context): String? {
        // Looked up by name at runtime, so this builds even when the plugin generated no such
        // resource. An id of 0 means it is absent.
        val resId = context.resources.getIdentifier("default_web_client_id", "string", context.packageName)
        if (resId == 0) return null
        return context.getString(resId)
    }

    /**
     * Parses the Web application OAuth client from the bundled [ASSET_NAME].
     * Returns null if missing, invalid, or no `oauth_client` entry with `client_type == 3`.
     */
    private fun parseWebClientIdFromGoogleServicesJson(context: Context): String? {
        // A missing or unreadable asset returns null, so lookup moves on to the res/values
        // override.
        val json = try {
            context.assets.open(ASSET_NAME).use { stream ->
                BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).readText()
            }
        } catch (_: Exception) {
            return null
        }
        // Malformed JSON makes JSONObject throw. The throw is caught here, so resolve never fails
        // on a bad asset.
        return try {
            parseWebClientIdFromJsonString(json)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Parses [json] like the contents of `google-services.json` and returns the Web client ID
     * (`client_type == 3` under `oauth_client`, or nested `services.appinvite_service.other_platform_oauth_client`).
     */
    internal fun parseWebClientIdFromJsonString(json: String): String? {
        val root = JSONObject(json)
        val clients = root.optJSONArray("client") ?: return null
        // The first client with a match wins. Within each client, `oauth_client` is checked before
        // the nested appinvite list.
        for (i in 0 until clients.length()) {
            val client = clients.optJSONObject(i) ?: continue
            extractType3FromOAuthArray(client.optJSONArray("oauth_client"))?.let { return it }
            client.optJSONObject("services")
                ?.optJSONObject("appinvite_service")
                ?.optJSONArray("other_platform_oauth_client")
                ?.let { extractType3FromOAuthArray(it) }
                ?.let { return it }
        }
        return null
    }

    private fun extractType3FromOAuthArray(array: JSONArray?): String? {
        if (array == null) return null
        for (j in 0 until array.length()) {
            val o = array.optJSONObject(j) ?: continue
            // The -1 default means an entry with no usable `client_type` never matches.
            if (o.optInt("client_type", -1) == 3) {
                val id = o.optString("client_id", "")
                // A type-3 entry with a blank id is skipped, so a later entry can still match.
                if (id.isNotBlank()) return id
            }
        }
        return null
    }
}
