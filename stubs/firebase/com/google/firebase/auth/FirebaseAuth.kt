/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served to this build):
 * a plain sign-in service. signInWithCredential makes the user from the Google ID token's
 * claims (uid from "sub", "email", "name"); the user is kept per FirebaseApp until signOut.
 * Only the members the app calls.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.Base64
import org.json.JSONObject

class FirebaseAuth private constructor() {

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = try {
            val payload = credential.idToken.orEmpty().split(".")[1]
            JSONObject(String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8))
        } catch (e: Exception) {
            return Tasks.forException(IllegalArgumentException("The supplied auth credential is malformed.", e))
        }
        val uid = claims.optString("sub")
        if (uid.isEmpty()) {
            return Tasks.forException(IllegalArgumentException("The ID token has no subject."))
        }
        val user = FirebaseUser(
            uid = uid,
            email = claims.optString("email").ifEmpty { null },
            displayName = claims.optString("name").ifEmpty { null },
            idToken = credential.idToken.orEmpty(),
        )
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private var app: FirebaseApp? = null
        private var instance: FirebaseAuth? = null

        /** One per FirebaseApp instance (FirebaseApp.equals compares only names). */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth {
            val current = FirebaseApp.getInstance()
            if (app !== current) {
                app = current
                instance = FirebaseAuth()
            }
            return instance!!
        }
    }
}

open class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    private val idToken: String,
) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(idToken))
}

class GetTokenResult internal constructor(val token: String?)
