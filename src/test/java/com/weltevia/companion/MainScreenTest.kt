/*
 * Checks the subscription status line on MainActivity against the user's entitlement document and
 * the granted runtime permissions. Each read builds a fresh activity, so grants and document
 * changes made between reads take effect when that activity is created.
 */
package com.weltevia.companion

import android.Manifest
import android.widget.TextView
import com.google.firebase.Timestamp
import com.weltevia.host.HostRule
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @get:Rule
    val host = HostRule()

    private fun subscriptionLine(): String {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val line = main.findViewById<TextView>(R.id.text_subscription_status)!!
        // The line fills in after setup returns, so this polls until it holds text.
        waitFor { line.text.isNotEmpty() }
        return line.text.toString()
    }

    @Test
    fun `the subscription line follows the entitlements, with the permissions reminder`() {
        trialUser()
        val reminder = "\n" + app.getString(R.string.main_permissions_reminder)
        assertEquals("Trial, 7 days left$reminder", subscriptionLine())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Granting only RECORD_AUDIO keeps the reminder. It goes away once BLUETOOTH_CONNECT is
        // granted as well.
        assertEquals("Trial, 7 days left$reminder", subscriptionLine())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("Trial, 7 days left", subscriptionLine())

        // Both permissions stay granted from here on, so none of these lines carry the reminder.
        // Date(0) is the start of the epoch, so that trial ended long ago.
        val lines = listOf(
            mapOf("planId" to "tester") to "Tester access",
            mapOf("planId" to "free", "trialExpiresAt" to Timestamp(Date(0))) to "Trial expired",
            mapOf("planId" to "plus", "subscriptionStatus" to "active") to "Subscription active",
        )
        for ((fields, expected) in lines) {
            setUserDocument(ADA.subject, *fields.toList().toTypedArray())
            assertEquals(expected, subscriptionLine())
        }
    }
}
