/*
 * Launcher screen that either forwards to onboarding or runs the voice-session UI. onCreate picks
 * a route from onboarding, sign-in and API key state, and only the main route inflates the layout
 * and wires the buttons. Press-to-talk starts WelteviaService in the foreground with the key and
 * binds to it. On connection the service gets transcriptionCallback, whose methods switch to the
 * UI thread to stream coloured, labelled transcript text, move the level bar and show status. Stop
 * sends a disconnect intent and unbinds, and onDestroy unbinds if still bound.
 */
package com.weltevia.companion

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.IBinder
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.weltevia.companion.auth.ApiKeyManager
import com.weltevia.companion.auth.AuthManager
import com.weltevia.companion.data.SubscriptionManager
import com.weltevia.companion.databinding.ActivityMainConnectedBinding
import com.weltevia.companion.service.WelteviaService
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Stays null when onCreate routed to onboarding and finished, so callbacks read it through ?.
     * or an early return.
     */
    private var binding: ActivityMainConnectedBinding? = null
    /**
     * Set true only when the binder is a WelteviaService.LocalBinder that yields a service, and
     * checked before every unbindService call.
     */
    private var serviceBound = false

    private val authManager: AuthManager by lazy { AuthManager(applicationContext) }
    private val apiKeyManager: ApiKeyManager by lazy { ApiKeyManager(applicationContext) }
    private val subscriptionManager: SubscriptionManager by lazy { SubscriptionManager(applicationContext) }

    // Transcript accumulates chunks into a coloured SpannableStringBuilder.
    // New turn → newline + label. Same speaker → append text in place.
    private val transcript = SpannableStringBuilder()
    private var currentLineLabel: String? = null   // "Me", "Weltevia", or null
    private var currentLineStart: Int = 0          // char offset of the label prefix

    // True while a talk session is active.
    private var sessionActive = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val localBinder = binder as? WelteviaService.LocalBinder
            localBinder?.getService()?.let { service ->
                serviceBound = true
                service.setTranscriptionCallback(transcriptionCallback)
            }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            serviceBound = false
        }
    }

    private val transcriptionCallback = object : WelteviaService.TranscriptionCallback {
        override fun onInputTranscriptionChunk(text: String) {
            // Input chunks get the label Me and output chunks get Weltevia, so a switch between
            // them starts a new line in streamChunk.
            runOnUiThread { streamChunk("Me", text, getColor(R.color.transcript_you)) }
        }
        override fun onOutputTranscriptionChunk(text: String) {
            runOnUiThread { streamChunk("Weltevia", text, getColor(R.color.transcript_gem)) }
        }
        override fun onTurnDone() {
            runOnUiThread { finalizeLine() }
        }
        override fun onAudioLevel(rms: Float) {
            runOnUiThread {
                val b = binding ?: return@runOnUiThread
                // Log scale: an RMS of 10 000 maps to a full bar.
                val db = if (rms > 0) Math.log10(rms.toDouble()) else 0.0
                // For example, an rms of 100 gives log10 2, and 2 / 4 * 100 = 50. An rms between 0
                // and 1 gives a negative log, and coerceIn clamps it to 0.
                b.audioLevel.progress = (db / Math.log10(10_000.0) * 100).coerceIn(0.0, 100.0).toInt()
            }
        }
        override fun onStatusChanged(status: String) {
            runOnUiThread { binding?.textStatus?.text = status }
        }
    }

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only LaunchRoute.Main continues; both onboarding routes launch OnboardingActivity and
        // finish before binding is ever set.
        when (resolveLaunchRoute()) {
            LaunchRoute.OnboardingFull -> {
                startActivity(OnboardingActivity.createIntent(this, OnboardingActivity.INITIAL_STEP_WELCOME))
                finish()
                return
            }
            LaunchRoute.OnboardingApiKey -> {
                startActivity(OnboardingActivity.createIntent(this, OnboardingActivity.INITIAL_STEP_API_KEY))
                finish()
                return
            }
            LaunchRoute.Main -> { /* fall through to main screen */ }
        }

        val b = ActivityMainConnectedBinding.inflate(layoutInflater)
        binding = b
        setContentView(b.root)
        setupMainScreen(b)
    }

    override fun onDestroy() {
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
        super.onDestroy()
    }

    // endregion

    // region Routing

    private enum class LaunchRoute { OnboardingFull, OnboardingApiKey, Main }

    /**
     * The order matters: unfinished onboarding or no sign-in restarts from the welcome step. Only
     * a signed-in user with onboarding done but no key jumps to the key step.
     */
    private fun resolveLaunchRoute(): LaunchRoute {
        val complete = OnboardingActivity.isOnboardingComplete(this)
        val signedIn = authManager.isSignedIn()
        val hasApiKey = apiKeyManager.hasApiKey()
        return when {
            !complete -> LaunchRoute.OnboardingFull
            !signedIn -> LaunchRoute.OnboardingFull
            !hasApiKey -> LaunchRoute.OnboardingApiKey
            else -> LaunchRoute.Main
        }
    }

    /**
     * Returns the API key, or null after redirecting to OnboardingActivity if it
     * is missing. Callers should return immediately when this returns null.
     */
    private fun getApiKey(): String? {
        val key = apiKeyManager.getApiKey()
        if (key.isNullOrBlank()) {
            startActivity(OnboardingActivity.createIntent(this, OnboardingActivity.INITIAL_STEP_API_KEY))
            return null
        }
        return key
    }

    /**
     * Starts WelteviaService with the key from intentStartListening; binding happens separately,
     * in the press-to-talk handler.
     */
    private fun sendStartListening(apiKey: String) {
        val intent = WelteviaService.intentStartListening(this, apiKey)
        startForegroundService(intent)
    }

    // endregion

    // region Main screen

    private fun setupMainScreen(binding: ActivityMainConnectedBinding) {
        binding.textStatus.setText(R.string.main_status_ready)
        binding.textTranscript.setText("")

        // Shows name and email together through main_user_line when both exist, otherwise
        // whichever one exists. It falls back to the guest text when both are null or blank.
        val user = authManager.getCurrentUser()
        val email = user?.email?.takeIf { it.isNotBlank() }
        val displayName = user?.displayName?.takeIf { it.isNotBlank() }
        binding.textUserInfo.setText(
            when {
                email != null && displayName != null -> getString(R.string.main_user_line, displayName, email)
                email != null -> email
                displayName != null -> displayName
                else -> getString(R.string.main_user_guest)
            }
        )

        // Permission state only adds a reminder to the subscription line
        val hasMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Both permissions are read once at setup, so the reminder does not change if permission
        // is granted later while this screen is shown.
        val hasBt = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

        binding.buttonPressToTalk.setOnClickListener {
            // A missing key opens onboarding and leaves the UI unchanged. Otherwise the transcript
            // buffer and speaker state are reset, so old lines and the last label do not carry
            // into the new session.
            val apiKey = getApiKey() ?: return@setOnClickListener
            sessionActive = true
            transcript.clear()
            currentLineLabel = null
            currentLineStart = 0
            binding.textTranscript.setText("")
            binding.textStatus.setText("Connecting\u2026")
            binding.buttonPressToTalk.visibility = View.GONE
            binding.buttonTestAudio.visibility = View.VISIBLE
            binding.buttonStop.visibility = View.VISIBLE
            binding.audioLevel.visibility = View.VISIBLE
            binding.audioLevel.progress = 0
            sendStartListening(apiKey)
            // The transcription callback is registered only after onServiceConnected fires for
            // this bind.
            bindService(
                Intent(this, WelteviaService::class.java),
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        }

        // Test Audio — injects a test clip into the live session.
        binding.buttonTestAudio.setOnClickListener {
            startService(WelteviaService.intentInjectTestAudio(this))
        }

        binding.buttonStop.setOnClickListener {
            sessionActive = false
            binding.textStatus.setText(R.string.main_status_ready)
            binding.buttonPressToTalk.visibility = View.VISIBLE
            binding.buttonTestAudio.visibility = View.GONE
            binding.buttonStop.visibility = View.GONE
            binding.audioLevel.visibility = View.GONE
            // The disconnect is sent as a command intent; the serviceBound check skips unbinding
            // when no connection was made.
            startService(WelteviaService.intentDisconnect(this))
            if (serviceBound) {
                unbindService(serviceConnection)
                serviceBound = false
            }
        }

        binding.buttonStop.backgroundTintList =
            ColorStateList.valueOf(getColor(R.color.stop_button_red))

        binding.buttonSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        binding.textSubscriptionStatus.setOnClickListener {
            startActivity(Intent(this, SubscriptionActivity::class.java))
        }

        // Refresh subscription
        lifecycleScope.launch {
            // Runs in lifecycleScope, and the refresh completes before the access state is read.
            // The permission reminder goes on a second line when either microphone or Bluetooth
            // permission is missing.
            subscriptionManager.refreshEntitlementsOnLaunch()
            val state = subscriptionManager.getAccessState()
            val statusText = when (state) {
                SubscriptionManager.AccessState.TRIAL_ACTIVE -> {
                    val days = subscriptionManager.trialDaysRemaining()
                    getString(R.string.main_trial_days, days)
                }
                SubscriptionManager.AccessState.SUBSCRIPTION_ACTIVE ->
                    getString(R.string.status_subscription_active)
                SubscriptionManager.AccessState.TESTER ->
                    getString(R.string.main_subscription_tester)
                SubscriptionManager.AccessState.EXPIRED ->
                    getString(R.string.status_trial_expired)
                SubscriptionManager.AccessState.NO_ACCOUNT ->
                    getString(R.string.main_subscription_free)
            }
            binding.textSubscriptionStatus.setText(
                if (hasMic && hasBt) statusText
                else "$statusText\n${getString(R.string.main_permissions_reminder)}"
            )
        }
    }

    // endregion

    // region Transcript helpers

    // Coloured transcript with labelled lines.
    // New speaker → finish the previous line, then a coloured label. Same speaker → append in place.

    private fun streamChunk(label: String, text: String, color: Int) {
        // Without a layout the chunk is dropped and the buffer is left unchanged.
        val b = binding ?: return
        // On a speaker change the open line gets its newline, then the label prefix is appended
        // and coloured. For example, "Me: " at offset 0 is coloured from 0 to 4 and the spoken
        // text keeps the default colour. SPAN_EXCLUSIVE_EXCLUSIVE stops later appends from taking
        // the colour.
        if (currentLineLabel != label) {
            finalizeLine()
            currentLineLabel = label
            currentLineStart = transcript.length
            val prefix = "$label: "
            transcript.append(prefix)
            transcript.setSpan(
                ForegroundColorSpan(color),
                currentLineStart,
                currentLineStart + prefix.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        transcript.append(text)
        // The whole buffer is set again on each chunk, and the scroll is posted so it runs after
        // the new text is laid out.
        b.textTranscript.setText(transcript)
        b.scrollTranscript.post {
            b.scrollTranscript.fullScroll(View.FOCUS_DOWN)
        }
    }

    private fun finalizeLine() {
        // Does nothing when no line is open, so repeated onTurnDone calls add at most one newline.
        // Clearing the label makes the next chunk start a fresh labelled line, even from the same
        // speaker.
        if (currentLineLabel != null) {
            transcript.append("\n")
            currentLineLabel = null
        }
    }

    // endregion
}
