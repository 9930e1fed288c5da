/*
 * Tests SubscriptionActivity, the CheckoutActivity web flow it opens, and the rules inside
 * SubscriptionManager. Screen tests seed the user document, wait for the plan cards, pick a card
 * by its name, and then read the confirmation dialog or the intent that starts CheckoutActivity.
 * Checkout tests feed URLs straight to the WebView's client to act out redirects and outside
 * links. The last three tests call SubscriptionManager and AvailablePlan without a screen to pin
 * down access states, the per-user cache and price text.
 */
package com.weltevia.companion

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.firebase.Timestamp
import com.weltevia.companion.data.SubscriptionManager
import com.weltevia.companion.data.SubscriptionManager.AccessState
import com.weltevia.companion.data.SubscriptionManager.AvailablePlan
import com.weltevia.host.Device
import com.weltevia.host.GoogleAccount
import com.weltevia.host.HostRule
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    @get:Rule
    val host = HostRule()

    private fun openScreen(): SubscriptionActivity {
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        // The plan list binds after setup returns, so this polls until three cards are bound.
        waitFor { screen.findViewById<RecyclerView>(R.id.recycler_plans)!!.childCount == 3 }
        return screen
    }

    private fun SubscriptionActivity.card(name: String): MaterialCardView {
        val list = findViewById<RecyclerView>(R.id.recycler_plans)!!
        // first throws if no bound card carries the name, which fails the test at once.
        return (0 until list.childCount).map { list.getChildAt(it) as MaterialCardView }
            .first { it.findViewById<TextView>(R.id.text_plan_name)!!.text == name }
    }

    private fun SubscriptionActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun `the screen lists the plans with the current one marked`() {
        trialUser()
        val screen = openScreen()
        assertEquals("Current plan: Free", screen.text(R.id.text_current_plan))
        val free = screen.card("Free")
        assertEquals(View.VISIBLE, free.findViewById<View>(R.id.text_plan_badge)!!.visibility)
        // The current plan's card gets the active stroke width from resources as well as the
        // badge.
        assertEquals(app.resources.getDimensionPixelSize(R.dimen.plan_card_stroke_active), free.strokeWidth)
        val plus = screen.card("Plus")
        assertEquals(View.GONE, plus.findViewById<View>(R.id.text_plan_badge)!!.visibility)
        assertEquals("€4.99/month", plus.findViewById<TextView>(R.id.text_plan_price)!!.text.toString())
    }

    @Test
    fun `switching to another free plan asks first, then changes the plan`() {
        trialUser()
        val screen = openScreen()
        // Tester is another free plan, so a confirmation dialog comes up instead of checkout.
        screen.card("Tester").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Switch to Tester?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { screen.text(R.id.text_current_plan) == "Current plan: Tester" }
        assertEquals("tester", userDocument(ADA.subject).getString("planId"))
        assertEquals(View.VISIBLE, screen.card("Tester").findViewById<View>(R.id.text_plan_badge)!!.visibility)
        // A new SubscriptionManager already reports TESTER, so the switch also updates the state
        // that the manager reads.
        assertEquals(AccessState.TESTER, SubscriptionManager(app).getAccessState())
    }

    @Test
    fun `switching away from an active subscription warns that it is cancelled`() {
        // The user starts on an active paid plan. The dialog shows the formatted switch message,
        // and confirming marks the subscription canceled in the document.
        trialUser("planId" to "plus", "subscriptionStatus" to "active")
        val screen = openScreen()
        screen.card("Free").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.subscription_switch_confirm_message, "Free"),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { screen.text(R.id.text_current_plan) == "Current plan: Free" }
        assertEquals("canceled", userDocument(ADA.subject).getString("subscriptionStatus"))
    }

    @Test
    fun `a paid plan opens checkout, whose success and cancel redirects end it`() {
        trialUser()
        val screen = openScreen()
        screen.card("Plus").performClick()
        // Checkout is started from the application context once IO work is done, so this polls the
        // app's queue rather than the screen's.
        val started = awaitStartedActivity()
        assertEquals(CheckoutActivity::class.java.name, started.component?.className)
        val url = started.getStringExtra(CheckoutActivity.EXTRA_URL)!!
        assertTrue(url.startsWith("https://shop.example/checkout/session/"))

        // Each pass builds a fresh CheckoutActivity from the same intent. It loads the session
        // URL, claims the redirect (true) and finishes. It returns RESULT_OK for success and
        // RESULT_CANCELED for cancel.
        for ((redirect, result) in listOf("success" to Activity.RESULT_OK, "cancel" to Activity.RESULT_CANCELED)) {
            val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, started).setup().get()
            assertEquals(url, shadowOf(checkout.findViewById<WebView>(R.id.webview_checkout)!!).lastLoadedUrl)
            assertTrue(checkout.follow("https://shop.example/checkout/$redirect?session=1"))
            assertTrue(checkout.isFinishing)
            assertEquals(result, shadowOf(checkout).resultCode)
        }
        // Billing answers unpaid: the plan stays as it was.
        assertEquals("free", userDocument(ADA.subject).getString("planId"))
    }

    /** The activity the app starts from its application context once its IO work is done. */
    private fun awaitStartedActivity(): android.content.Intent {
        // The waitFor condition both fetches and stores the intent. The also block assigns only
        // when the queue held an intent.
        lateinit var started: android.content.Intent
        waitFor { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        return started
    }

    /**
     * Hands the URL to the WebView's installed client as a page request and returns its decision.
     * True means the activity handled the URL; false lets the WebView load it.
     */
    private fun CheckoutActivity.follow(url: String): Boolean {
        val web = findViewById<WebView>(R.id.webview_checkout)!!
        return shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, Device.pageRequest(url))
    }

    @Test
    fun `checkout without a URL ends at once, Back walks the page history, other schemes open outside`() {
        // Without the URL extra, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(CheckoutActivity::class.java).setup().get().isFinishing)

        val checkout = Robolectric.buildActivity(CheckoutActivity::class.java,
            CheckoutActivity.createIntent(app, "https://shop.example/checkout/session/1")).setup().get()
        // A mailto link is claimed and passed on through an intent carrying the same data.
        assertTrue(checkout.follow("mailto:billing@shop.example"))
        assertEquals("mailto:billing@shop.example", shadowOf(checkout).nextStartedActivity.dataString)
        assertFalse(checkout.follow("https://shop.example/checkout/session/1/card"))
        // The WebView went on to a second page.
        shadowOf(checkout.findViewById<WebView>(R.id.webview_checkout)!!).apply {
            pushEntryToHistory("https://shop.example/checkout/session/1")
            pushEntryToHistory("https://shop.example/checkout/session/1/card")
        }

        // With two history entries, the first Back moves the WebView back a page. The second Back,
        // with nothing left to go back to, finishes with RESULT_CANCELED.
        checkout.onBackPressedDispatcher.onBackPressed()
        assertFalse(checkout.isFinishing)
        checkout.onBackPressedDispatcher.onBackPressed()
        assertTrue(checkout.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(checkout).resultCode)
    }

    @Test
    fun `Manage billing opens the customer portal, whose return redirect ends it`() {
        trialUser()
        val screen = openScreen()
        screen.findViewById<View>(R.id.button_manage_stripe)!!.performClick()
        val started = awaitStartedActivity()
        assertTrue(started.getStringExtra(CheckoutActivity.EXTRA_URL)!!.startsWith("https://shop.example/portal/"))
        val portal = Robolectric.buildActivity(CheckoutActivity::class.java, started).setup().get()
        // The portal's return redirect is claimed and ends with RESULT_OK.
        assertTrue(portal.follow("https://shop.example/"))
        assertEquals(Activity.RESULT_OK, shadowOf(portal).resultCode)
    }

    @Test
    fun `a failure shows the error text`() {
        // No user is set up, so loading fails with the sign-in message inside the formatted error,
        // and the progress bar is hidden.
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        waitFor { screen.findViewById<View>(R.id.text_error)!!.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.subscription_error, "Sign in required."), screen.text(R.id.text_error))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progress_bar)!!.visibility)
    }

    @Test
    fun `access state rules`() = runBlocking {
        val manager = SubscriptionManager(app)
        assertEquals(AccessState.NO_ACCOUNT, manager.getAccessState())
        signIn()
        // Each case rewrites the document and then refreshes. A Trialing status wins even over a
        // trial that ended at the epoch, and the tester plan gives TESTER. A future trial end
        // gives TRIAL_ACTIVE even on plus with no status. A trial that ended one millisecond ago,
        // or no trial field at all, gives EXPIRED.
        val cases = listOf(
            mapOf("planId" to "plus", "subscriptionStatus" to "Trialing", "trialExpiresAt" to Timestamp(Date(0))) to AccessState.SUBSCRIPTION_ACTIVE,
            mapOf("planId" to "tester") to AccessState.TESTER,
            mapOf("planId" to "plus", "trialExpiresAt" to Timestamp(Date(System.currentTimeMillis() + DAY_MS))) to AccessState.TRIAL_ACTIVE,
            mapOf("planId" to "free", "trialExpiresAt" to Timestamp(Date(System.currentTimeMillis() - 1))) to AccessState.EXPIRED,
            mapOf("planId" to "free") to AccessState.EXPIRED,
        )
        for ((fields, expected) in cases) {
            setUserDocument(ADA.subject, *fields.toList().toTypedArray())
            manager.refreshEntitlementsOnLaunch()
            // The case's fields serve as the failure message, so a failing case names itself.
            assertEquals(fields.toString(), expected, manager.getAccessState())
        }
    }

    @Test
    fun `trial days round up, and the cache is kept per uid and over a failed refresh`() = runBlocking {
        // One and a half days are left, and 36 hours round up to 2 days, not down to 1.
        trialUser("trialExpiresAt" to Timestamp(Date(System.currentTimeMillis() + DAY_MS + DAY_MS / 2)))
        val manager = SubscriptionManager(app)
        manager.refreshEntitlementsOnLaunch()
        assertEquals(2, manager.trialDaysRemaining())

        // A number stands where the plan ID string should be. The test expects the refresh to fail
        // and the cached TRIAL_ACTIVE to survive, even for a new manager instance.
        setUserDocument(ADA.subject, "planId" to 42)
        manager.refreshEntitlementsOnLaunch()
        assertEquals(AccessState.TRIAL_ACTIVE, SubscriptionManager(app).getAccessState())

        // A second account with no cached entitlements reads EXPIRED on the free plan. Switching
        // back restores the first account's state without a refresh, so the cache is kept per uid.
        signIn(GoogleAccount("bob@example.com", "Bob"))
        assertEquals(AccessState.EXPIRED, manager.getAccessState())
        assertEquals("free", manager.currentPlanId())
        signIn(ADA)
        assertEquals(AccessState.TRIAL_ACTIVE, manager.getAccessState())
    }

    @Test
    fun `display price forms`() {
        fun price(price: Double, currency: String, interval: String?) =
            AvailablePlan("p", "P", "", price, currency, interval, "price_1").displayPrice
        // Zero prints Free. Lowercase eur still maps to the euro sign, while other codes are
        // prefixed as written. Two decimals are kept, so 9.5 becomes 9.50, and a null interval
        // drops the suffix.
        assertEquals("Free", price(0.0, "EUR", "month"))
        assertEquals("€9.50/month", price(9.5, "eur", "month"))
        assertEquals("USD9.50/year", price(9.5, "USD", "year"))
        assertEquals("€1.00", price(1.0, "EUR", null))
    }
}
