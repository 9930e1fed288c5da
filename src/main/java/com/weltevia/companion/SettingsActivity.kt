package com.weltevia.companion

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.weltevia.companion.auth.ApiKeyManager
import com.weltevia.companion.auth.AuthManager
import com.weltevia.companion.databinding.ActivitySettingsBinding
import com.weltevia.companion.service.WelteviaService

/**
 * Settings screen: shows the signed-in user, a subscription button,
 * and a sign-out button.
 */
class SettingsActivity : ComponentActivity() {

    private val authManager by lazy { AuthManager(applicationContext) }
    private val apiKeyManager by lazy { ApiKeyManager(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }

        val user = authManager.getCurrentUser()
        // A null user and a user with neither email nor display name both show the guest label.
        val label = user?.email ?: user?.displayName ?: getString(R.string.main_user_guest)
        binding.textSignedInAs.text = getString(R.string.settings_signed_in_as, label)

        binding.buttonSubscription.setOnClickListener {
            startActivity(Intent(this, SubscriptionActivity::class.java))
        }

        binding.buttonSignOut.setOnClickListener {
            signOut()
        }
    }

    private fun signOut() {
        // Disconnect the service, sign out, wipe the stored key, and return to the
        // onboarding screen.
        startService(WelteviaService.intentDisconnect(this))
        // Account sign-out and key wipe run right after the disconnect intent is sent.
        authManager.signOut()
        apiKeyManager.clearApiKey()

        // Reset the onboarding flag so the user goes through onboarding again.
        getSharedPreferences("weltevia_onboarding", MODE_PRIVATE)
            .edit()
            .putBoolean("onboarding_complete", false)
            .apply()

        val intent = OnboardingActivity.createIntent(this).apply {
            // CLEAR_TASK with NEW_TASK empties the back stack, so Back from onboarding cannot
            // reach settings or any signed-in screen.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
        // Also closes this activity explicitly.
        finish()
    }
}
