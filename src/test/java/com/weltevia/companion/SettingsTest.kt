/*
 * Checks SettingsActivity for a returning user: the signed-in line, the subscription button, and
 * what signing out clears and starts.
 */
package com.weltevia.companion

import android.content.Intent
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.weltevia.companion.auth.ApiKeyManager
import com.weltevia.companion.service.WelteviaService
import com.weltevia.host.HostRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @get:Rule
    val host = HostRule()

    @Test
    fun `settings show the account, and sign out wipes it and reopens onboarding`() {
        setUpReturningUser()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("Signed in as ada@example.com", settings.findViewById<TextView>(R.id.text_signed_in_as)!!.text.toString())

        settings.findViewById<TextView>(R.id.button_subscription)!!.performClick()
        // nextStartedActivity takes the intent off Robolectric's queue, so the later read below
        // sees only what sign-out starts.
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)

        settings.findViewById<TextView>(R.id.button_sign_out)!!.performClick()
        // Sign-out is expected to start WelteviaService with the disconnect action, drop the
        // Firebase user, delete the stored key and reset the onboarding flag.
        assertEquals(WelteviaService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(ApiKeyManager(app).hasApiKey())
        assertFalse(OnboardingActivity.isOnboardingComplete(app))
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, next.component?.className)
        // The flags are compared for equality, so the intent must carry exactly these two, which
        // start onboarding in a new task and clear the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
    }
}
