/*
 * Host stand-in for a Google account on the device: what the system credential service signs
 * in with. Its ID token is an unsigned JWT carrying the account's claims (sub, email, name),
 * which the Firebase Auth stand-in reads.
 */
package com.weltevia.host

import java.util.Base64
import org.json.JSONObject

data class GoogleAccount(val email: String, val displayName: String) {

    /** Stable per e-mail address, as a Google account's subject is. */
    val subject: String = "g" + Integer.toUnsignedString(email.lowercase().hashCode())

    fun idToken(audience: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", audience)
            .put("sub", subject)
            .put("email", email)
            .put("email_verified", true)
            .put("name", displayName)
            .put("iat", now)
            .put("exp", now + 3600)
        return listOf(header, claims).joinToString(".") { encoder.encodeToString(it.toString().toByteArray()) } + "."
    }
}
