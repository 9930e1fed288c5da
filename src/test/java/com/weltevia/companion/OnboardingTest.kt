/*
 * Exercises OnboardingActivity step by step: Google sign-in on the welcome step, the API-key
 * step's checks and helpers, the permissions step, and how the starting step is chosen from an
 * intent extra, a deep link, saved state or the sign-in state. Most tests open the activity at a
 * given step through open(), press buttons through click(), and read results from the views, the
 * Firebase user, the users collection, ApiKeyManager and the intents the activity starts. One test
 * calls AuthManager directly to reach the missing client-ID error.
 */
package com.weltevia.companion

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.weltevia.companion.auth.ApiKeyManager
import com.weltevia.companion.auth.AuthManager
import com.weltevia.host.HostRule
import com.weltevia.host.ShadowCredentialManager
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @get:Rule
    val host = HostRule()

    private fun open(step: Int): OnboardingActivity =
        Robolectric.buildActivity(OnboardingActivity::class.java, OnboardingActivity.createIntent(app, step)).setup().get()

    /**
     * Clicks and then calls idle(), so the assertions that follow see the state the click led to.
     */
    private fun OnboardingActivity.click(id: Int) {
        findViewById<View>(id)!!.performClick()
        idle()
    }

    private fun OnboardingActivity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    /**
     * Looks up the Material snackbar's text view in the window. Null means no snackbar is showing.
     */
    private fun OnboardingActivity.snackbarText(): String? =
        window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    @Test
    fun `Google sign-in makes the user and its document, then shows the API-key step`() {
        ShadowCredentialManager.account = ADA
        val screen = open(OnboardingActivity.INITIAL_STEP_WELCOME)
        screen.click(R.id.button_google_sign_in)

        assertTrue(screen.shown(R.id.panel_api_key))
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals(ADA.subject, user.uid)
        assertEquals("Ada Lovelace", user.displayName)
        val doc = userDocument(user.uid)
        assertEquals("free", doc.getString("planId"))
        // Trial end minus now, in days. The test expects a seven-day trial. The 6.99 lower bound
        // leaves about 14 minutes (0.01 of 1,440) for the time between sign-in and this line.
        val daysLeft = (doc.getTimestamp("trialExpiresAt")!!.toDate().time - System.currentTimeMillis()).toDouble() /
            TimeUnit.DAYS.toMillis(1)
        assertTrue(daysLeft in 6.99..7.0)
    }

    @Test
    fun `cancelling the account picker keeps the welcome step`() {
        // No account is set on ShadowCredentialManager here. The test expects the click to act
        // like a cancelled picker: no error, no user, and the button enabled again.
        val screen = open(OnboardingActivity.INITIAL_STEP_WELCOME)
        screen.click(R.id.button_google_sign_in)

        assertTrue(screen.shown(R.id.panel_welcome))
        assertTrue(screen.findViewById<Button>(R.id.button_google_sign_in)!!.isEnabled)
        assertNull(screen.snackbarText())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun `an existing user document keeps its plan and trial`() {
        // This document is written before sign-in, and signing in must not reset its plan or its
        // trial end.
        val trialEnd = Timestamp(Date(1_700_000_000_000))
        FirebaseFirestore.getInstance().collection("users").document(ADA.subject)
            .set(mapOf("planId" to "tester", "trialExpiresAt" to trialEnd))
        ShadowCredentialManager.account = ADA
        open(OnboardingActivity.INITIAL_STEP_WELCOME).click(R.id.button_google_sign_in)

        val doc = userDocument(ADA.subject)
        assertEquals("tester", doc.getString("planId"))
        assertEquals(trialEnd.toDate(), doc.getTimestamp("trialExpiresAt")!!.toDate())
    }

    @Test
    fun `without a web client ID sign-in fails with its error`() {
        // Hides the client ID on both paths it could be read from: getIdentifier answers 0 for any
        // name, and the string resource comes back as a single blank. Returning itself from
        // getApplicationContext keeps AuthManager on this wrapper rather than the real
        // application.
        val noClientId = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getResources(): Resources =
                object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                    override fun getIdentifier(name: String?, defType: String?, defPackage: String?) = 0
                    override fun getString(id: Int) = if (id == R.string.google_sign_in_web_client_id) " " else super.getString(id)
                }
        }
        ShadowCredentialManager.account = ADA
        val activity = open(OnboardingActivity.INITIAL_STEP_WELCOME)
        // Runs the suspend call on the main dispatcher and keeps its outcome through runCatching.
        // idle() then lets it run, and getCompleted() throws if the call has not finished.
        val result = CoroutineScope(Dispatchers.Main).async {
            runCatching { AuthManager(noClientId).signInWithGoogle(activity) }
        }
        idle()

        val error = result.getCompleted().exceptionOrNull()
        assertTrue(error is IllegalStateException && error.message!!.startsWith("Missing Web client ID"))
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun `API-key step checks the format, pastes, follows the clipboard and saves the key`() {
        signIn()
        val screen = open(OnboardingActivity.INITIAL_STEP_API_KEY)
        val field = screen.findViewById<EditText>(R.id.edit_api_key)!!
        val layout = screen.findViewById<TextInputLayout>(R.id.input_layout_api_key)!!

        // This text fails the format check, so the layout shows the invalid-key error and the step
        // does not advance.
        field.setText("not-a-key")
        screen.click(R.id.button_primary)
        assertEquals(app.getString(R.string.onboarding_api_key_invalid), layout.error)
        assertTrue(screen.shown(R.id.panel_api_key))

        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // A key with spaces around it on the clipboard fills the field trimmed, once idle() lets
        // the activity react to the clip change.
        clipboard.setPrimaryClip(ClipData.newPlainText("key", " $GOOD_KEY "))
        idle()
        assertEquals(GOOD_KEY, field.text.toString())
        field.setText("")
        // Paste fills the emptied field from the same clip, and a valid key clears the earlier
        // error.
        screen.click(R.id.button_paste_api_key)
        assertEquals(GOOD_KEY, field.text.toString())
        assertNull(layout.error)

        screen.click(R.id.button_open_aistudio)
        val studio = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, studio.action)
        assertEquals(app.getString(R.string.onboarding_api_key_studio_url), studio.dataString)

        // Primary with a valid key saves it and moves on to the permissions step.
        screen.click(R.id.button_primary)
        assertTrue(screen.shown(R.id.panel_permissions))
        assertEquals(GOOD_KEY, ApiKeyManager(app).getApiKey())
    }

    @Test
    fun `permissions step reports a denial, and Continue finishes onboarding`() {
        signIn()
        val screen = open(OnboardingActivity.INITIAL_STEP_PERMISSIONS)
        assertEquals("Step 3 of 3", screen.findViewById<TextView>(R.id.step_indicator)!!.text.toString())
        screen.click(R.id.button_request_permissions)
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(
            listOf(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.BLUETOOTH_CONNECT),
            request.requestedPermissions.toList(),
        )
        // -1 is PackageManager.PERMISSION_DENIED, so both permissions are denied, which leads to
        // the partial-permissions snackbar.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1, -1))
        idle()
        assertEquals(app.getString(R.string.onboarding_permissions_partial), screen.snackbarText())

        screen.click(R.id.button_primary)
        assertTrue(OnboardingActivity.isOnboardingComplete(app))
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun `a step link is clamped, Back steps back, saved state beats the link, and Skip finishes`() {
        signIn()
        // Step 5 is past the last step, and the test expects it to be clamped to the permissions
        // step.
        val link = Intent(app, OnboardingActivity::class.java).setData(android.net.Uri.parse("weltevia://onboarding?step=5"))
        val controller = Robolectric.buildActivity(OnboardingActivity::class.java, link).setup()
        assertTrue(controller.get().shown(R.id.panel_permissions))
        controller.get().click(R.id.button_secondary)
        assertTrue(controller.get().shown(R.id.panel_api_key))
        // After recreation the saved step wins over the link, which still asks for step 5.
        controller.recreate()
        assertTrue(controller.get().shown(R.id.panel_api_key))
        assertEquals("Step 2 of 3", controller.get().findViewById<TextView>(R.id.step_indicator)!!.text.toString())

        val last = open(OnboardingActivity.INITIAL_STEP_PERMISSIONS)
        last.click(R.id.button_skip)
        assertTrue(OnboardingActivity.isOnboardingComplete(app))
        assertEquals(MainActivity::class.java.name, shadowOf(last).nextStartedActivity.component?.className)
    }

    @Test
    fun `signed-out user asking for a later step gets the welcome step`() {
        // No sign-in here. The permissions step is requested but the welcome step shows, and the
        // primary button there asks the user to sign in first.
        val screen = open(OnboardingActivity.INITIAL_STEP_PERMISSIONS)
        assertTrue(screen.shown(R.id.panel_welcome))
        screen.click(R.id.button_primary)
        assertEquals(app.getString(R.string.onboarding_sign_in_required), screen.snackbarText())
    }
}
