/*
 * Runs a foreground service that opens a Gemini Live session, streams microphone audio from
 * AudioBridge to it, plays the model's audio back and sends each finished turn's transcripts to
 * the watch through WatchCommManager. Intents built by the companion helpers drive it through
 * onStartCommand, which starts a session, toggles listening, injects a test recording or tears
 * everything down. Three atomic flags are shared by the intent handler, the Gemini listener and
 * the capture callback: wantsListening holds the user's choice, speaking marks model playback, and
 * micActive gates uploads so the link is half-duplex. Status goes to the optional bound UI
 * callback and to one ongoing notification, which is only updated after ensureForeground has run.
 */
package com.weltevia.companion.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.weltevia.companion.R
import com.weltevia.companion.audio.AudioBridge
import com.weltevia.companion.gemini.GeminiLiveClient
import com.weltevia.companion.watch.WatchCommManager
import com.weltevia.companion.watch.WatchEventListener
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.SupervisorJob

/**
 * Foreground service hosting Gemini Live, [AudioBridge], and [WatchCommManager].
 */
class WelteviaService : Service() {

    /**
     * Bound UI callbacks; invoked directly from the thread that produced the event.
     */
    interface TranscriptionCallback {
        fun onInputTranscriptionChunk(text: String)
        fun onOutputTranscriptionChunk(text: String)
        fun onTurnDone()
        fun onStatusChanged(status: String)
        /**
         * Receives computeRms output on the raw signed 16-bit sample scale, so values run from 0
         * up to about 32768 rather than 0 to 1, and arrives on every fifth uploaded mic frame.
         */
        fun onAudioLevel(rms: Float)
    }

    /**
     * Hands the service instance itself to a client in the same process, which then calls
     * setTranscriptionCallback directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): WelteviaService = this@WelteviaService
    }

    companion object {
        private const val TAG = "Weltevia"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "weltevia_channel"

        const val EXTRA_API_KEY = "com.weltevia.companion.extra.API_KEY"
        const val ACTION_START_LISTENING = "com.weltevia.companion.action.START_LISTENING"
        const val ACTION_STOP_LISTENING = "com.weltevia.companion.action.STOP_LISTENING"
        const val ACTION_DISCONNECT = "com.weltevia.companion.action.DISCONNECT"
        const val ACTION_INJECT_TEST_AUDIO = "com.weltevia.companion.action.INJECT_TEST_AUDIO"

        /**
         * Carries no action, so onStartCommand takes its default path and begins a session when
         * the key is not blank.
         */
        fun intentStartSession(context: Context, apiKey: String): Intent =
            Intent(context, WelteviaService::class.java)
                .putExtra(EXTRA_API_KEY, apiKey)

        fun intentStartListening(context: Context, apiKey: String): Intent =
            Intent(context, WelteviaService::class.java)
                .setAction(ACTION_START_LISTENING)
                .putExtra(EXTRA_API_KEY, apiKey)

        /**
         * Needs no key, because stopping only clears flags on the running session.
         */
        fun intentStopListening(context: Context): Intent =
            Intent(context, WelteviaService::class.java)
                .setAction(ACTION_STOP_LISTENING)

        fun intentDisconnect(context: Context): Intent =
            Intent(context, WelteviaService::class.java)
                .setAction(ACTION_DISCONNECT)

        fun intentInjectTestAudio(context: Context): Intent =
            Intent(context, WelteviaService::class.java)
                .setAction(ACTION_INJECT_TEST_AUDIO)
    }

    private val serviceJob = SupervisorJob()
    /**
     * Nullable because teardownSession clears it; beginSession recreates the bridge when it is
     * missing.
     */
    private var audioBridge: AudioBridge? = null
    private var geminiClient: GeminiLiveClient? = null
    /**
     * Created only in onCreate, so once teardownSession nulls it, no transcripts reach the watch
     * for the rest of this service instance.
     */
    private var watchComm: WatchCommManager? = null

    @Volatile
    private var transcriptionCallback: TranscriptionCallback? = null

    /** User wants to hear / speak; toggled by START/STOP_LISTENING intents. */
    private val wantsListening = AtomicBoolean(true)

    /** Set while model is streaming audio — gate mic uploads. */
    private val speaking = AtomicBoolean(false)

    /**
     * True when we should send mic frames to Gemini.
     * Half-duplex: mic is muted while the model speaks. On turnComplete/interrupted
     * mic auto-resumes so the user doesn't need to tap to keep talking.
     */
    private val micActive = AtomicBoolean(false)
    /**
     * Counts mic frames seen since the mic was last enabled; every path that sets micActive to
     * true also resets it to 0 so warmup applies again.
     */
    private var audioFrameCount = 0
    private val warmupFrames = 25

    /**
     * Accumulate transcription chunks for the current turn; onConnected clears them and
     * flushToWatch empties them at each turn end.
     */
    private val inputTranscriptBuffer = StringBuilder()
    private val outputTranscriptBuffer = StringBuilder()

    /**
     * Guards postNotification so no notification is posted before startForeground has published
     * it, and stops ensureForeground from calling startForeground twice.
     */
    private var foregroundStarted = false

    private val binder = LocalBinder()

    fun setTranscriptionCallback(callback: TranscriptionCallback?) {
        transcriptionCallback = callback
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onUnbind(intent: Intent?): Boolean {
        // The callbacks belong to the bound screen; once it has unbound, none reach it.
        transcriptionCallback = null
        // Returning false means onRebind is not called when a screen binds again; the new screen
        // sets its callback through setTranscriptionCallback.
        return false
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        audioBridge = AudioBridge(applicationContext)
        // start runs through apply, so the watch link is live for the whole service lifetime, not
        // just during a session.
        watchComm = WatchCommManager(
            applicationContext,
            object : WatchEventListener {
                override fun onWatchConnected() {
                    Log.d(TAG, "Watch connected")
                }

                override fun onWatchDisconnected() {
                    Log.d(TAG, "Watch disconnected")
                }

                override fun onStartListeningRequested() {
                }

                override fun onStopListeningRequested() {
                }
            }
        ).apply { start() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        when (intent?.action) {
            // Handled before ensureForeground so a disconnect never promotes the service or posts
            // a notification just before removing it.
            ACTION_DISCONNECT -> {
                teardownSession()
                stopForegroundCompat()
                stopSelf()
                return START_NOT_STICKY
            }
        }

        // Picks the first notification text from the action; for example a plain session start, or
        // a sticky restart with a null intent, shows status_connecting.
        val statusRes = when (intent?.action) {
            ACTION_START_LISTENING -> R.string.status_listening
            ACTION_STOP_LISTENING -> R.string.status_ready
            else -> R.string.status_connecting
        }
        // Runs for every non-disconnect start, so the service is in the foreground before any
        // session work begins.
        ensureForeground(statusRes)

        val apiKey = intent?.getStringExtra(EXTRA_API_KEY)

        // A sticky restart delivers a null intent, so it skips these branches, finds no key and no
        // client, and ends on the error notification below.
        when (intent?.action) {
            ACTION_INJECT_TEST_AUDIO -> {
                if (geminiClient == null) {
                    Log.e(TAG, "Cannot inject test audio: no active session")
                    return START_STICKY
                }
                injectTestAudioFile()
                return START_STICKY
            }
            // Capture keeps running; clearing micActive is enough, because captureCallback drops
            // every frame while it is false.
            ACTION_STOP_LISTENING -> {
                wantsListening.set(false)
                speaking.set(false)
                micActive.set(false)
                postNotification(R.string.status_ready)
                return START_STICKY
            }
            ACTION_START_LISTENING -> {
                wantsListening.set(true)
                // An existing client only needs its mic re-enabled; the frame counter reset makes
                // the next 25 frames warmup again.
                if (geminiClient != null) {
                    micActive.set(true)
                    audioFrameCount = 0
                    transcriptionCallback?.onStatusChanged("Listening")
                    postNotification(R.string.status_listening)
                } else if (!apiKey.isNullOrBlank()) {
                    beginSession(apiKey)
                } else {
                    Log.e(TAG, "START_LISTENING without prior session and no API key")
                    postNotification(R.string.status_error)
                }
                return START_STICKY
            }
        }

        // A fresh key starts a session even when a client already exists, in which case
        // beginSession calls connect on that same client.
        if (!apiKey.isNullOrBlank()) {
            beginSession(apiKey)
        } else if (geminiClient == null) {
            Log.e(TAG, "Service started without API key")
            postNotification(R.string.status_error)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        teardownSession()
        // Runs after teardownSession so the job is cancelled only once the session resources are
        // released.
        serviceJob.cancel()
        super.onDestroy()
    }

    private fun beginSession(apiKey: String) {
        // Clears the effects of a previous STOP_LISTENING or teardown so onConnected will start
        // capture.
        wantsListening.set(true)
        micActive.set(true)
        audioFrameCount = 0
        transcriptionCallback?.onStatusChanged("Connecting…")
        // The run block executes whenever the safe call yields null, which covers a bridge cleared
        // by teardownSession.
        audioBridge?.start() ?: run {
            audioBridge = AudioBridge(applicationContext)
            audioBridge?.start()
        }
        // The client is reused across sessions; only created when none exists.
        if (geminiClient == null) {
            geminiClient = GeminiLiveClient(geminiListener)
        }
        geminiClient?.connect(apiKey)
    }

    /**
     * Declared as a property, so it is built with the service and exists before beginSession first
     * passes it to the client.
     */
    private val geminiListener = object : GeminiLiveClient.Listener {
        override fun onConnected() {
            Log.d(TAG, "Gemini session ready")
            inputTranscriptBuffer.clear()
            outputTranscriptBuffer.clear()
            transcriptionCallback?.onStatusChanged("Connected — Listening")
            postNotification(R.string.status_ready)
            // Capture only starts here if the user still wants to listen; otherwise the status
            // stays ready.
            if (wantsListening.get()) {
                startAudioCaptureIfReady()
                postNotification(R.string.status_listening)
            }
        }

        override fun onAudioReceived(pcmData: ByteArray) {
            // compareAndSet lets only the first audio chunk of a turn mute the mic and update
            // status; later chunks go straight to playback.
            if (speaking.compareAndSet(false, true)) {
                // Half-duplex: mute mic while model speaks.
                micActive.set(false)
                Log.d(TAG, "Model speaking — mic muted (half-duplex)")
                transcriptionCallback?.onStatusChanged("Speaking")
                postNotification(R.string.status_speaking)
            }
            audioBridge?.enqueuePlaybackPcm(pcmData)
        }

        override fun onTextReceived(text: String) {
            Log.d(TAG, "Gemini text: $text")
        }

        override fun onInputTranscription(text: String) {
            Log.d(TAG, "STT chunk: $text")
            inputTranscriptBuffer.append(text)
            transcriptionCallback?.onInputTranscriptionChunk(text)
        }

        override fun onOutputTranscription(text: String) {
            Log.d(TAG, "TTS chunk: $text")
            outputTranscriptBuffer.append(text)
            transcriptionCallback?.onOutputTranscriptionChunk(text)
        }

        override fun onTurnComplete() {
            speaking.set(false)
            // Sends the turn's text before the UI hears onTurnDone, and leaves both buffers empty
            // for the next turn.
            flushToWatch()
            transcriptionCallback?.onTurnDone()
            // Half-duplex: auto-resume mic so the user can keep talking.
            micActive.set(true)
            audioFrameCount = 0
            Log.d(TAG, "turnComplete — auto-resume mic (half-duplex)")
            transcriptionCallback?.onStatusChanged("Listening")
            postNotification(R.string.status_listening)
        }

        override fun onInterrupted() {
            speaking.set(false)
            // Drops model audio still queued for playback so an interrupted answer stops at once.
            audioBridge?.clearPlaybackQueue()
            flushToWatch()
            transcriptionCallback?.onTurnDone()
            // Half-duplex: auto-resume mic.
            micActive.set(true)
            audioFrameCount = 0
            Log.d(TAG, "interrupted — auto-resume mic (half-duplex)")
            transcriptionCallback?.onStatusChanged("Listening")
            postNotification(R.string.status_listening)
        }

        override fun onError(error: Throwable) {
            Log.e(TAG, "Gemini error", error)
            transcriptionCallback?.onStatusChanged("Error: ${error.message}")
            postNotification(R.string.status_error)
        }

        override fun onDisconnected() {
            Log.d(TAG, "Gemini disconnected")
            speaking.set(false)
            // The client has given up, so a later START_LISTENING with a key begins a new session.
            geminiClient = null
            micActive.set(false)
            transcriptionCallback?.onStatusChanged("Disconnected")
            postNotification(R.string.status_ready)
        }
    }

    /**
     * Frames are counted only while micActive is true, so warmup time does not pass while the
     * model speaks.
     */
    private val captureCallback = object : AudioBridge.CaptureCallback {
        override fun onAudioCaptured(pcmData: ByteArray) {
            // Half-duplex: only send mic audio when it's our turn to speak.
            if (!micActive.get()) return

            // Warmup: skip the first warmupFrames mic frames after activation.
            audioFrameCount++
            if (audioFrameCount <= warmupFrames) return

            geminiClient?.sendAudio(pcmData)

            // Compute and report audio level (RMS) every 5 frames
            if (audioFrameCount % 5 == 0) {
                val rms = computeRms(pcmData)
                if (audioFrameCount % 50 == 0) {
                    Log.d(TAG, "Mic RMS=${rms.toInt()} micActive=true frame=$audioFrameCount")
                }
                transcriptionCallback?.onAudioLevel(rms)
            }
        }
    }

    /**
     * Reads little-endian signed 16-bit samples; any odd trailing byte is ignored. For bytes 0x00,
     * 0xFF, lo is 0 and hi sign-extends to -1, so the sample is -256 and its square is 65536.
     */
    private fun computeRms(pcm: ByteArray): Float {
        if (pcm.size < 2) return 0f
        var sumSquares = 0.0
        val samples = pcm.size / 2
        for (i in 0 until samples) {
            val lo = pcm[i * 2].toInt() and 0xFF
            val hi = pcm[i * 2 + 1].toInt()
            val sample = (hi shl 8) or lo
            sumSquares += sample.toDouble() * sample
        }
        return kotlin.math.sqrt(sumSquares / samples).toFloat()
    }

    /**
     * Injects test audio from test_prompt.pcm in the app's files directory as if it were mic input.
     */
    private fun injectTestAudioFile() {
        val testFile = File(applicationContext.filesDir, "test_prompt.pcm")
        if (!testFile.exists()) {
            Log.e(TAG, "Test audio file not found: ${testFile.absolutePath}")
            transcriptionCallback?.onStatusChanged("Error: test_prompt.pcm not found on /sdcard")
            return
        }

        // Mute mic + mark model not speaking so injected audio reaches Gemini.
        micActive.set(false)
        speaking.set(false)
        transcriptionCallback?.onStatusChanged("Injecting test audio...")
        Log.d(TAG, "Injecting test audio: ${testFile.length()} bytes")

        // The whole file is read into memory on the calling thread before the sender thread
        // starts.
        val pcmData = testFile.readBytes()
        val chunkSize = 16000 * 2 * 40 / 1000  // 40ms chunks = 1280 bytes
        val chunkDurationMs = 40L
        // Sends one chunk every 40 ms to pace the audio at real time; a 3000-byte file gives
        // chunks of 1280, 1280 and 440 bytes, so three frames.
        val thread = Thread {
            var offset = 0
            var frameCount = 0
            while (offset < pcmData.size) {
                val end = minOf(offset + chunkSize, pcmData.size)
                val chunk = pcmData.copyOfRange(offset, end)
                // geminiClient is read anew on each send, so after a teardown the remaining sends
                // do nothing while the loop keeps sleeping to the end.
                geminiClient?.sendAudio(chunk)
                frameCount++
                if (frameCount % 50 == 1) {
                    Log.d(TAG, "Injected frame #$frameCount")
                }
                offset = end
                Thread.sleep(chunkDurationMs)
            }
            Log.d(TAG, "Test audio injection complete: $frameCount frames")
            // Send silence to signal end-of-speech
            val silenceChunk = ByteArray(chunkSize)
            // 75 chunks at 40 ms each make 3000 ms of zero samples after the recording.
            for (i in 0 until 75) {  // ~3 seconds of silence
                geminiClient?.sendAudio(silenceChunk)
                Thread.sleep(chunkDurationMs)
            }
            Log.d(TAG, "Silence padding sent (3s)")
        }
        thread.start()
    }

    /**
     * Capture is not started when the bridge is missing or listening is off; the capture
     * callback's micActive check is a second gate.
     */
    private fun startAudioCaptureIfReady() {
        val bridge = audioBridge ?: return
        if (!wantsListening.get()) return
        bridge.startCapture(captureCallback)
    }

    private fun ensureForeground(statusRes: Int) {
        if (foregroundStarted) {
            postNotification(statusRes)
            return
        }
        val notification = buildNotification(statusRes)
        // From API 34 the microphone type is passed to startForeground; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
        foregroundStarted = true
    }

    private fun flushToWatch() {
        // Trimming keeps whitespace-only turns from being sent; both buffers are cleared whether
        // or not anything was sent.
        val input = inputTranscriptBuffer.toString().trim()
        if (input.isNotEmpty()) {
            Log.d(TAG, "STT complete: $input")
            watchComm?.sendUserText(input)
        }
        inputTranscriptBuffer.clear()
        val output = outputTranscriptBuffer.toString().trim()
        if (output.isNotEmpty()) {
            Log.d(TAG, "TTS complete: $output")
            watchComm?.sendResponseText(output)
        }
        outputTranscriptBuffer.clear()
    }

    private fun postListeningOrReady() {
        postNotification(
            if (wantsListening.get()) R.string.status_listening else R.string.status_ready
        )
    }

    /**
     * Reuses NOTIFICATION_ID, so each call replaces the ongoing foreground notification instead of
     * adding another.
     */
    private fun postNotification(contentRes: Int) {
        if (!foregroundStarted) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(contentRes))
    }

    /**
     * Called from onCreate and every onStartCommand; creating a channel with an existing id does
     * not add a duplicate.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.app_name),
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(contentRes: Int): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(contentRes))
            .setOngoing(true)
            .build()

    @Suppress("DEPRECATION")
    private fun stopForegroundCompat() {
        // Cleared first so callbacks arriving later cannot post the notification again after it is
        // removed.
        foregroundStarted = false
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun teardownSession() {
        wantsListening.set(false)
        speaking.set(false)
        micActive.set(false)
        // The field is nulled before disconnect, so any code reading geminiClient during or after
        // disconnect finds no session; repeated calls, as from onDestroy after DISCONNECT, find
        // everything already null.
        val gemini = geminiClient
        geminiClient = null
        gemini?.disconnect()
        audioBridge?.stop()
        audioBridge?.release()
        audioBridge = null
        watchComm?.stop()
        watchComm = null
    }
}
