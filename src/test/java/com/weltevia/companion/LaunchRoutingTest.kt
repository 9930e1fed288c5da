/*
 * Drives MainActivity launches through each stage of setup and checks where each launch lands: the
 * onboarding welcome step, the onboarding API-key step, or the main screen itself. State builds up
 * inside the single test, so each launch sees what the earlier steps left behind.
 */
package com.weltevia.companion

import android.widget.TextView
import com.weltevia.companion.auth.ApiKeyManager
import com.weltevia.companion.auth.KeyType
import com.weltevia.host.HostRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchRoutingTest {

    @get:Rule
    val host = HostRule()

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Reads the intent MainActivity queued. The -1 default makes a missing step extra fail the
     * comparison, and isFinishing shows the main screen closed itself after routing.
     */
    private fun assertRoutedToOnboarding(main: MainActivity, step: Int) {
        val next = shadowOf(main).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, next.component?.className)
        assertEquals(step, next.getIntExtra(OnboardingActivity.EXTRA_INITIAL_STEP, -1))
        assertTrue(main.isFinishing)
    }

    @Test
    fun `launch routes to welcome, then the API-key step, then the main screen`() {
        assertRoutedToOnboarding(launch(), OnboardingActivity.INITIAL_STEP_WELCOME)

        // Finishing onboarding is not enough on its own: without a signed-in user the launch still
        // goes to the welcome step.
        completeOnboarding()
        assertRoutedToOnboarding(launch(), OnboardingActivity.INITIAL_STEP_WELCOME)

        signIn()
        assertRoutedToOnboarding(launch(), OnboardingActivity.INITIAL_STEP_API_KEY)

        ApiKeyManager(app).saveApiKey(GOOD_KEY, KeyType.PAY_AS_YOU_GO)
        val main = launch()
        assertFalse(main.isFinishing)
        assertEquals("Ready", main.findViewById<TextView>(R.id.text_status)!!.text.toString())
        assertEquals("Ada Lovelace (ada@example.com)", main.findViewById<TextView>(R.id.text_user_info)!!.text.toString())
    }
}
