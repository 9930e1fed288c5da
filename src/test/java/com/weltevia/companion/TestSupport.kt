package com.weltevia.companion

import android.app.Application
import android.content.Context
import android.os.Looper
import java.time.Duration
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.weltevia.companion.auth.ApiKeyManager
import com.weltevia.companion.auth.KeyType
import com.weltevia.host.GoogleAccount
import java.util.Date
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val ADA = GoogleAccount("ada@example.com", "Ada Lovelace")
/** A key of Google's form, which the Gemini Live stand-in accepts. */
const val GOOD_KEY = "AIzaSyTestKey0123456789abcdefghijklmnop"

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun signIn(account: GoogleAccount = ADA) {
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.idToken("test"), null))
}

/** Signed in, key saved and onboarding done: MainActivity shows the main screen. */
fun setUpReturningUser(account: GoogleAccount = ADA) {
    signIn(account)
    ApiKeyManager(app).saveApiKey(GOOD_KEY, KeyType.PAY_AS_YOU_GO)
    completeOnboarding()
}

/** What OnboardingActivity stores when its last step is done. */
fun completeOnboarding() {
    app.getSharedPreferences("weltevia_onboarding", Context.MODE_PRIVATE).edit()
        .putBoolean("onboarding_complete", true).commit()
}

const val DAY_MS = 24 * 3600 * 1000L

/** A returning user on the free plan's seven-day trial, with any [fields] over that. */
fun trialUser(vararg fields: Pair<String, Any?>) {
    setUpReturningUser()
    setUserDocument(ADA.subject, "planId" to "free", "trialExpiresAt" to Timestamp(Date(System.currentTimeMillis() + 7 * DAY_MS)), *fields)
}

fun userDocument(uid: String): DocumentSnapshot =
    FirebaseFirestore.getInstance().collection("users").document(uid).get().result

/**
 * Runs the main looper, frame by frame, until [condition] holds; the app's IO work runs on other
 * threads.
 */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not reached" }
        Thread.sleep(20)
    }
}

fun setUserDocument(uid: String, vararg fields: Pair<String, Any?>) {
    FirebaseFirestore.getInstance().collection("users").document(uid).set(mapOf(*fields))
}
