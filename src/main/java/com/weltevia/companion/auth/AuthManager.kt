/*
 * Signs users in to Firebase with a Google ID token obtained through Credential Manager. On first
 * sign-in it also creates a Firestore user record with a free plan and a trial expiry.
 * signInWithGoogle runs the steps in order: resolve the web client ID, request a Google credential
 * from the given activity, exchange its ID token for a Firebase credential, then call
 * ensureUserDocument once currentUser is set. The other methods expose or end the shared
 * FirebaseAuth session.
 */
package com.weltevia.companion.auth

import android.app.Activity
import android.content.Context

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Timestamp
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthManager(context: Context) {
    private val appContext = context.applicationContext
    private val firebaseAuth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()
    private val credentialManager = CredentialManager.create(appContext)

    fun getFirebaseAuthInstance(): FirebaseAuth = firebaseAuth

    fun getCurrentUser(): FirebaseUser? = firebaseAuth.currentUser

    fun isSignedIn(): Boolean = firebaseAuth.currentUser != null

    fun signOut() {
        firebaseAuth.signOut()
    }

    suspend fun signInWithGoogle(activity: Activity) {
        // The whole flow, including the awaited Firebase calls, runs on Dispatchers.Main. The
        // awaits suspend the coroutine rather than blocking the thread.
        withContext(Dispatchers.Main) {
            // If no web client ID can be resolved, this fails with IllegalStateException before
            // any credential request is made.
            val serverClientId = GoogleWebClientIdResolver.resolve(appContext)
                ?: error(
                    "Missing Web client ID for Google Sign-In. Add a Web OAuth client to Firebase and sync google-services.json, or set google_sign_in_web_client_id in strings.xml.",
                )

            val googleOption = GetSignInWithGoogleOption.Builder(serverClientId).build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleOption)
                .build()

            // Suspends until the user picks an account. A failure or cancellation is thrown from
            // this call and ends the flow.
            val response = credentialManager.getCredential(activity, request)
            val credential = response.credential
            // Only a Google ID token credential is accepted. Any other credential raises an error
            // that names its class.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val googleIdToken = GoogleIdTokenCredential.createFrom(credential.data)
                val authCredential: AuthCredential =
                    GoogleAuthProvider.getCredential(googleIdToken.idToken, null)
                firebaseAuth.signInWithCredential(authCredential).awaitTask()
                val user = firebaseAuth.currentUser
                    ?: error("Firebase sign-in succeeded but currentUser is null")
                // If this throws, the exception propagates after Firebase sign-in has already
                // succeeded.
                ensureUserDocument(user)
            } else {
                error("Unexpected credential type: ${credential::class.java.simpleName}")
            }
        }
    }

    // Creates the Firestore user document with a trial period on first sign-in.
    private suspend fun ensureUserDocument(firebaseUser: FirebaseUser) {
        val ref = firestore.collection("users").document(firebaseUser.uid)
        val snap = ref.get().awaitTask()
        // An existing document is left untouched, so signing in again never resets the plan or the
        // trial.
        if (snap.exists()) return
        // The expiry uses the device clock, while createdAt uses the server time. Signing in at
        // millis T gives T + 7 × 86,400,000 = T + 604,800,000.
        val trialExpiresAt = Timestamp(
            Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(TRIAL_DAYS)),
        )
        val data = hashMapOf<String, Any>(
            "email" to (firebaseUser.email ?: ""),
            "displayName" to (firebaseUser.displayName ?: ""),
            "createdAt" to FieldValue.serverTimestamp(),
            "planId" to "free",
            "trialExpiresAt" to trialExpiresAt,
        )
        ref.set(data).awaitCompletion()
    }

    private companion object {
        private const val TRIAL_DAYS = 7L
    }
}
