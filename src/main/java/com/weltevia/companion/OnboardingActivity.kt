/*
 * Runs a three-step first-run flow (sign-in, API key entry, runtime permissions) in one activity
 * and shows one panel at a time. The single piece of state is currentStep, which changes only
 * through setCurrentStep; each change re-renders the panels and buttons in updateUiForStep. The
 * primary button moves forward only when the current step's condition holds: the user is signed
 * in, or the key passes format checks and is saved. Finishing the permissions step, by Continue or
 * Skip, writes a completion flag to shared preferences that isOnboardingComplete reads, then opens
 * MainActivity. A clipboard listener is active only between onResume and onPause and fills the key
 * field automatically.
 */
package com.weltevia.companion

import android.Manifest
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.weltevia.companion.auth.ApiKeyManager
import com.weltevia.companion.auth.AuthManager
import com.weltevia.companion.auth.KeyType
import com.weltevia.companion.databinding.ActivityOnboardingBinding
import kotlinx.coroutines.launch

/**
 * First-run onboarding flow: Google sign-in, API key entry and runtime permissions,
 * shown one step at a time with Back/Skip navigation.
 */
class OnboardingActivity : ComponentActivity() {

    /**
     * Both lateinit fields are assigned in onCreate. The clipboard listener and the permission
     * callback read them, so those must not run before onCreate.
     */
    private lateinit var binding: ActivityOnboardingBinding
    private lateinit var clipboard: ClipboardManager

    /**
     * Lazy creation means applicationContext is touched only on first use, which is in onCreate
     * once the activity is attached.
     */
    private val authManager by lazy { AuthManager(applicationContext) }
    private val apiKeyManager by lazy { ApiKeyManager(applicationContext) }

    /**
     * Registered as a field initializer, which places it before the activity starts, as
     * registerForActivityResult requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        val denied = results.filterValues { !it }.keys
        // The snackbar shows if any permission is refused. For example, RECORD_AUDIO granted and
        // BLUETOOTH_CONNECT denied gives denied = {BLUETOOTH_CONNECT}, so the snackbar shows.
        if (denied.isNotEmpty()) {
            Snackbar.make(
                binding.root,
                getString(R.string.onboarding_permissions_partial),
                Snackbar.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * Fires on every clipboard change while the activity is resumed. runCatching drops any
     * exception raised while reading the clip, so a bad clip cannot crash the activity.
     */
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        runCatching {
            val clip = clipboard.primaryClip ?: return@runCatching
            // Only plain-text or HTML clips are considered. Anything else is ignored before its
            // content is read.
            if (!clip.description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
                !clip.description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)
            ) {
                return@runCatching
            }
            // Only the first item is read. coerceToText turns HTML or URI items into text.
            val text = clip.getItemAt(0)?.coerceToText(this)?.toString()?.trim().orEmpty()
            // The field is overwritten only when the text looks like an API key, so copying
            // unrelated text leaves typed input alone.
            if (ApiKeyManager.isValidApiKeyFormat(text)) {
                binding.editApiKey.setText(text)
                binding.inputLayoutApiKey.error = null
            }
        }
    }

    /**
     * Zero-based step index in the range STEP_WELCOME..STEP_PERMISSIONS. It is assigned only
     * inside setCurrentStep.
     */
    private var currentStep = STEP_WELCOME

    /** Clamps the step to the valid range and refreshes the UI. */
    private fun setCurrentStep(value: Int) {
        currentStep = value.coerceIn(STEP_WELCOME, STEP_PERMISSIONS)
        updateUiForStep()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

        binding.toolbar.setNavigationOnClickListener { finish() }

        // The step is restored from instance state, a deep link's "step" query
        // parameter, or an explicit initial-step extra.
        val restoredStep = savedInstanceState?.getInt(STATE_STEP)
        // The deep link is ignored on recreation, so a rotated or restored activity keeps the
        // user's step instead of jumping back to the link's step.
        val deepLinkStep = if (savedInstanceState != null) null else
            intent.data?.getQueryParameter(QUERY_STEP)?.toIntOrNull()
        val initialStepExtra = intent.getIntExtra(EXTRA_INITIAL_STEP, STEP_WELCOME)
        // Always resolve through setCurrentStep so out-of-range values from deep links
        // or saved state cannot leave an empty panel/invalid indicator.
        val resolvedStep = (restoredStep ?: deepLinkStep ?: initialStepExtra)
            .coerceIn(STEP_WELCOME, STEP_PERMISSIONS)
        // Steps after welcome require sign-in — send a signed-out user back to sign in.
        setCurrentStep(if (resolvedStep < STEP_API_KEY || authManager.isSignedIn()) resolvedStep else STEP_WELCOME)

        binding.buttonGoogleSignIn.setOnClickListener { onGoogleSignInClicked() }
        binding.buttonOpenAistudio.setOnClickListener { openAiStudio() }
        binding.buttonPasteApiKey.setOnClickListener { pasteFromClipboard() }
        binding.buttonRequestPermissions.setOnClickListener { requestRuntimePermissions() }
        binding.buttonPrimary.setOnClickListener { onPrimaryClicked() }
        binding.buttonSecondary.setOnClickListener {
            // Back never goes below the welcome step. Going back does not undo a saved key or
            // sign-in.
            if (currentStep > STEP_WELCOME) setCurrentStep(currentStep - 1)
        }
        binding.buttonSkip.setOnClickListener { onSkipClicked() }

        updateUiForStep()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_STEP, currentStep)
    }

    override fun onResume() {
        super.onResume()
        // Paired with removal in onPause, so the clipboard is watched only while the activity is
        // in the foreground.
        clipboard.addPrimaryClipChangedListener(clipListener)
    }

    override fun onPause() {
        clipboard.removePrimaryClipChangedListener(clipListener)
        super.onPause()
    }

    private fun onGoogleSignInClicked() {
        // Disabled while the coroutine runs so repeated taps cannot start parallel sign-ins.
        // finally re-enables it whatever the outcome.
        binding.buttonGoogleSignIn.isEnabled = false
        lifecycleScope.launch {
            try {
                authManager.signInWithGoogle(this@OnboardingActivity)
                // Moves to the key step only after signInWithGoogle returns without throwing.
                setCurrentStep(STEP_API_KEY)
            } catch (_: GetCredentialCancellationException) {
                // User dismissed the credential picker — stay on step (not an error).
            } catch (e: Exception) {
                // A null exception message becomes an empty string in the error text.
                Snackbar.make(
                    binding.root,
                    getString(R.string.onboarding_sign_in_error, e.message ?: ""),
                    Snackbar.LENGTH_LONG,
                ).show()
            } finally {
                binding.buttonGoogleSignIn.isEnabled = true
            }
        }
    }

    private fun openAiStudio() {
        val url = getString(R.string.onboarding_api_key_studio_url)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun pasteFromClipboard() {
        val clip = clipboard.primaryClip
        // Unlike the automatic listener, this fills the field with any non-empty first clip item,
        // whatever its format. The validation below then flags an invalid paste with an error.
        val text = clip?.getItemAt(0)?.coerceToText(this)?.toString()?.trim().orEmpty()
        if (text.isNotEmpty()) {
            binding.editApiKey.setText(text)
        }
        validateApiKeyInput(showError = true)
    }

    private fun requestRuntimePermissions() {
        permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT))
    }

    private fun onPrimaryClicked() {
        // Each step has its own gate for moving forward.
        when (currentStep) {
            STEP_WELCOME -> {
                if (authManager.isSignedIn()) {
                    setCurrentStep(STEP_API_KEY)
                } else {
                    Snackbar.make(
                        binding.root,
                        getString(R.string.onboarding_sign_in_required),
                        Snackbar.LENGTH_SHORT,
                    ).show()
                }
            }

            STEP_API_KEY -> {
                // The text that is checked is the same trimmed string that is saved, so the stored
                // key never has surrounding whitespace.
                if (!validateApiKeyInput(showError = true)) return
                apiKeyManager.saveApiKey(binding.editApiKey.text?.toString()?.trim().orEmpty(), KeyType.PAY_AS_YOU_GO)
                setCurrentStep(STEP_PERMISSIONS)
            }

            STEP_PERMISSIONS -> {
                markOnboardingComplete()
                navigateToMain()
            }
        }
    }

    private fun onSkipClicked() {
        // Skip does nothing on the other steps; updateUiForStep shows the button only on the
        // permissions step.
        if (currentStep == STEP_PERMISSIONS) {
            markOnboardingComplete()
            navigateToMain()
        }
    }

    /**
     * Returns the format check result. The error appears only when the input is invalid and
     * showError is true; every other case clears it.
     */
    private fun validateApiKeyInput(showError: Boolean): Boolean {
        val value = binding.editApiKey.text?.toString()?.trim().orEmpty()
        val valid = ApiKeyManager.isValidApiKeyFormat(value)
        if (!valid && showError) {
            binding.inputLayoutApiKey.error = getString(R.string.onboarding_api_key_invalid)
        } else {
            binding.inputLayoutApiKey.error = null
        }
        return valid
    }

    private fun markOnboardingComplete() {
        // Same preferences file and key that isOnboardingComplete reads. apply writes to disk in
        // the background.
        getSharedPreferences(PREFS_ONBOARDING, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ONBOARDING_COMPLETE, true)
            .apply()
    }

    private fun navigateToMain() {
        // CLEAR_TOP removes any activities above an existing MainActivity in the task. finish then
        // removes this activity as well.
        startActivity(
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
        finish()
    }

    private fun updateUiForStep() {
        // Exactly one panel is visible, the one matching currentStep.
        binding.panelWelcome.visibility = if (currentStep == STEP_WELCOME) View.VISIBLE else View.GONE
        binding.panelApiKey.visibility = if (currentStep == STEP_API_KEY) View.VISIBLE else View.GONE
        binding.panelPermissions.visibility = if (currentStep == STEP_PERMISSIONS) View.VISIBLE else View.GONE

        // The index is zero-based, so 1 is added for display. For example, step 1 passes 2 and
        // STEP_COUNT 3 to the format string.
        binding.stepIndicator.text = getString(
            R.string.onboarding_step_indicator,
            currentStep + 1,
            STEP_COUNT,
        )

        binding.buttonSecondary.visibility = if (currentStep > STEP_WELCOME) View.VISIBLE else View.GONE
        binding.buttonSkip.visibility = if (currentStep == STEP_PERMISSIONS) View.VISIBLE else View.GONE

        when (currentStep) {
            STEP_WELCOME -> {
                binding.buttonPrimary.setText(R.string.onboarding_next)
                // Once signed in, the sign-in button stays disabled on the welcome panel.
                binding.buttonGoogleSignIn.isEnabled = !authManager.isSignedIn()
            }

            STEP_API_KEY -> {
                binding.buttonPrimary.setText(R.string.onboarding_next)
            }

            STEP_PERMISSIONS -> {
                binding.buttonPrimary.setText(R.string.onboarding_continue)
            }
        }
    }

    companion object {
        private const val PREFS_ONBOARDING = "weltevia_onboarding"
        private const val KEY_ONBOARDING_COMPLETE = "onboarding_complete"

        private const val STATE_STEP = "state_step"
        const val EXTRA_INITIAL_STEP = "extra_initial_step"

        /**
         * Step values must stay consecutive from 0, because navigation adds and subtracts 1 and
         * STEP_COUNT gives the total shown.
         */
        private const val STEP_WELCOME = 0
        private const val STEP_API_KEY = 1
        private const val STEP_PERMISSIONS = 2
        private const val STEP_COUNT = 3

        private const val QUERY_STEP = "step"

        /**
         * Public aliases let callers pass a step to createIntent while the STEP_ constants stay
         * private.
         */
        const val INITIAL_STEP_WELCOME = STEP_WELCOME
        const val INITIAL_STEP_API_KEY = STEP_API_KEY
        const val INITIAL_STEP_PERMISSIONS = STEP_PERMISSIONS

        /**
         * Returns false until markOnboardingComplete has run at least once.
         */
        fun isOnboardingComplete(context: Context): Boolean =
            context.getSharedPreferences(PREFS_ONBOARDING, MODE_PRIVATE)
                .getBoolean(KEY_ONBOARDING_COMPLETE, false)

        /**
         * The extra is not checked here; onCreate clamps out-of-range values and sends signed-out
         * users back to the welcome step.
         */
        fun createIntent(context: Context, initialStep: Int = INITIAL_STEP_WELCOME): Intent =
            Intent(context, OnboardingActivity::class.java)
                .putExtra(EXTRA_INITIAL_STEP, initialStep)
    }
}
