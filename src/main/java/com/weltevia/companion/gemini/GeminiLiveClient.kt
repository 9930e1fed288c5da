/*
 * Streams a live voice session over an OkHttp WebSocket: connect() opens the socket, the socket
 * listener sends a setup message once it opens, and the server's setupComplete reply marks the
 * session ready so sendAudio and sendTextMessage start sending JSON frames. Incoming JSON is
 * routed by its top-level key into model text, base64 PCM audio, transcriptions, interruption and
 * turn-complete events. Every listener callback is posted to the main looper, so callers get
 * events on the main thread whichever OkHttp or coroutine thread produced them. Unexpected closes
 * or failures trigger up to three reconnects with doubling delays, and disconnect() sets a flag
 * that every reconnect path checks.
 */
package com.weltevia.companion.gemini

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONArray
import org.json.JSONObject

/**
 * All events go to the listener; when no httpClient is passed, a default client with a 20-second
 * ping is built.
 */
class GeminiLiveClient(
    private val listener: Listener,
    httpClient: OkHttpClient? = null,
) {

    /**
     * Each callback runs on the main thread in the order it was posted; onDisconnected follows
     * either disconnect(), a missing key at reconnect time, or exhausted retries.
     */
    interface Listener {
        fun onConnected()
        fun onDisconnected()
        fun onError(error: Throwable)
        fun onAudioReceived(pcmData: ByteArray)
        fun onTextReceived(text: String)
        fun onInputTranscription(text: String)
        fun onOutputTranscription(text: String)
        fun onInterrupted()
        fun onTurnComplete()
    }

    /**
     * Periodic pings let OkHttp notice a dead connection, which arrives as onFailure and so leads
     * to a reconnect.
     */
    private val httpClient: OkHttpClient =
        httpClient
            ?: OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS)
                .build()

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed reconnect coroutine from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Set on user disconnect — prevents reconnect loop. */
    internal val userDisconnected = AtomicBoolean(false)

    /**
     * Kept so scheduleReconnectOrFinish can reopen with the same key; volatile because OkHttp
     * threads read it.
     */
    @Volatile
    private var storedApiKey: String? = null

    /**
     * Counts reconnect attempts since the last successful setup; reset by connect(), by
     * setupComplete and after giving up.
     */
    private val retryCount = AtomicInteger(0)
    /**
     * Only replaced inside synchronized(this) in scheduleReconnectOrFinish, so at most one delayed
     * reconnect is pending there.
     */
    private var reconnectJob: Job? = null

    /**
     * Socket callbacks compare their own socket with this field by identity to ignore sockets that
     * have since been replaced or dropped.
     */
    @Volatile
    private var webSocket: WebSocket? = null

    /**
     * Stays false until the server acknowledges setup; until then outgoing audio and text are
     * dropped without an error.
     */
    private val setupComplete = AtomicBoolean(false)

    /**
     * Cancelling the pending reconnect before opening keeps a delayed openSocket from creating a
     * second socket beside this one.
     */
    fun connect(apiKey: String) {
        userDisconnected.set(false)
        storedApiKey = apiKey
        retryCount.set(0)
        setupComplete.set(false)
        reconnectJob?.cancel()
        reconnectJob = null
        openSocket(apiKey)
    }

    /**
     * Also called by the reconnect coroutine, so it rechecks the disconnect flag; the key is
     * URL-encoded so characters such as + or & cannot break the query.
     */
    internal fun openSocket(apiKey: String) {
        if (userDisconnected.get()) return

        val url =
            "$DEFAULT_ENDPOINT?key=${URLEncoder.encode(apiKey, Charsets.UTF_8.name())}"
        val request = Request.Builder().url(url).build()
        Log.d(TAG, "Opening WebSocket (attempt ${retryCount.get() + 1})")

        // Assigning here makes callbacks from any earlier socket fail the identity checks in
        // onClosed and onFailure.
        webSocket = httpClient.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // disconnect() may have run while the handshake was in flight; the new socket
                    // is closed rather than set up.
                    if (userDisconnected.get()) {
                        webSocket.close(NORMAL_CLOSURE, "user disconnect")
                        return
                    }
                    Log.d(TAG, "WebSocket open, sending setup")
                    setupComplete.set(false)
                    val setupJson = buildSetupMessage()
                    // OkHttp's send returns false when the frame cannot be queued, for example
                    // because the socket is closing.
                    if (!webSocket.send(setupJson)) {
                        notifyError(IllegalStateException("Failed to send setup message"))
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    handleIncomingJson(text)
                }

                // Binary frames are decoded as UTF-8 and handled as the same JSON messages as text
                // frames.
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    val text = bytes.utf8()
                    Log.d(TAG, "Binary frame as UTF-8 (${bytes.size} bytes)")
                    handleIncomingJson(text)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d(TAG, "WebSocket closing: $code $reason")
                    // Answering the server's close completes the handshake, so onClosed follows.
                    webSocket.close(code, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d(TAG, "WebSocket closed: $code $reason")
                    // A socket replaced by a later connect() no longer speaks for this client.
                    if (userDisconnected.get() || webSocket !== this@GeminiLiveClient.webSocket) return
                    // Only an unexpected close of the current socket reaches here, and it is
                    // treated like a failure for reconnect purposes.
                    scheduleReconnectOrFinish(IllegalStateException("Closed: $code $reason"))
                }

                override fun onFailure(
                    webSocket: WebSocket,
                    t: Throwable,
                    response: Response?,
                ) {
                    Log.e(TAG, "WebSocket failure", t)
                    if (userDisconnected.get() || webSocket !== this@GeminiLiveClient.webSocket) return
                    scheduleReconnectOrFinish(t)
                }
            },
        )
    }

    /**
     * The result has the shape
     * {"setup":{"model":…,"generationConfig":{"responseModalities":["AUDIO"],"speechConfig":…},"inputAudioTranscription":{},"outputAudioTranscription":{}}},
     * asking for spoken replies in a prebuilt voice.
     */
    private fun buildSetupMessage(): String {
        val speechConfig = JSONObject().put(
            "voiceConfig",
            JSONObject().put(
                "prebuiltVoiceConfig",
                JSONObject().put("voiceName", "Puck"),
            ),
        )
        val generationConfig = JSONObject()
            .put("responseModalities", JSONArray().put("AUDIO"))
            .put("speechConfig", speechConfig)

        val setup = JSONObject()
            .put("model", "models/gemini-3.1-flash-live-preview")
            .put("generationConfig", generationConfig)
            // Request transcripts of the input and output audio.
            .put("inputAudioTranscription", JSONObject())
            .put("outputAudioTranscription", JSONObject())

        return JSONObject().put("setup", setup).toString()
    }

    /**
     * Keys are tested in the order setupComplete, serverContent, error, so a message carrying
     * several is handled only by the first match; a parse failure is reported through onError but
     * leaves the socket open.
     */
    private fun handleIncomingJson(text: String) {
        try {
            val root = JSONObject(text)
            when {
                root.has("setupComplete") -> {
                    // compareAndSet fires onConnected at most once per setup even if the reply
                    // repeats, and resetting retryCount gives a later drop the full retry budget.
                    if (setupComplete.compareAndSet(false, true)) {
                        retryCount.set(0)
                        Log.d(TAG, "Setup complete")
                        notify { it.onConnected() }
                    }
                }

                // Because every event is posted in sequence, the listener sees this message's
                // text, audio and transcriptions before its interrupted and turnComplete signals.
                root.has("serverContent") -> {
                    val serverContent = root.getJSONObject("serverContent")
                    parseModelContent(serverContent)
                    parseTranscriptions(serverContent)

                    if (serverContent.optBoolean("interrupted", false)) {
                        notify { it.onInterrupted() }
                    }
                    if (serverContent.optBoolean("turnComplete", false)) {
                        notify { it.onTurnComplete() }
                    }
                }

                root.has("error") -> {
                    val err = root.optJSONObject("error")
                    // When error is an object its message field is used, empty if absent;
                    // otherwise the whole message text becomes the error message.
                    val message = err?.optString("message") ?: root.toString()
                    notifyError(IllegalStateException(message))
                }

                else -> {
                    val iterator = root.keys()
                    Log.v(TAG, "Unhandled message keys: ${iterator.asSequence().toList()}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse server message", e)
            notifyError(e)
        }
    }

    /**
     * A part may carry both text and inlineData; text is delivered first, and only inline data
     * whose MIME type contains audio/pcm is decoded, so other inline data is skipped.
     */
    private fun parseModelContent(serverContent: JSONObject) {
        if (!serverContent.has("modelTurn")) return
        val modelTurn = serverContent.getJSONObject("modelTurn")
        if (!modelTurn.has("parts")) return
        val parts = modelTurn.getJSONArray("parts")
        for (i in 0 until parts.length()) {
            // Non-object entries in parts are skipped.
            val part = parts.optJSONObject(i) ?: continue
            if (part.has("text")) {
                val t = part.optString("text", "")
                if (t.isNotEmpty()) {
                    notify { it.onTextReceived(t) }
                }
            }
            // Text-only parts end here because they have no inlineData.
            val inline = part.optJSONObject("inlineData") ?: continue
            val mime = inline.optString("mimeType", "")
            val dataB64 = inline.optString("data", "")
            if (dataB64.isEmpty()) continue
            if (mime.contains("audio/pcm", ignoreCase = true)) {
                val pcm = try {
                    Base64.decode(dataB64, Base64.NO_WRAP)
                } catch (e: IllegalArgumentException) {
                    Log.e(TAG, "Bad base64 audio", e)
                    // A part with malformed base64 is logged and skipped; the remaining parts are
                    // still processed.
                    continue
                }
                if (pcm.isNotEmpty()) {
                    notify { it.onAudioReceived(pcm) }
                }
            }
        }
    }

    /**
     * Input and output transcripts are separate optional objects, and each fires only when its
     * text is non-empty.
     */
    private fun parseTranscriptions(serverContent: JSONObject) {
        serverContent.optJSONObject("inputTranscription")?.let { t ->
            val text = t.optString("text", "")
            if (text.isNotEmpty()) {
                notify { it.onInputTranscription(text) }
            }
        }
        serverContent.optJSONObject("outputTranscription")?.let { t ->
            val text = t.optString("text", "")
            if (text.isNotEmpty()) {
                notify { it.onOutputTranscription(text) }
            }
        }
    }

    /**
     * Raw bytes are base64-wrapped and labelled 16 kHz PCM; the label is fixed and the bytes are
     * not checked, so callers must already supply audio at that rate.
     */
    fun sendAudio(pcmData: ByteArray) {
        val ws = webSocket ?: run {
            notifyError(IllegalStateException("WebSocket not connected"))
            return
        }
        if (!setupComplete.get()) return

        val b64 = Base64.encodeToString(pcmData, Base64.NO_WRAP)
        val json = JSONObject().put(
            "realtimeInput",
            JSONObject().put(
                "audio",
                JSONObject()
                    .put("mimeType", "audio/pcm;rate=16000")
                    .put("data", b64),
            ),
        ).toString()
        // Logs frame 1 and then every fiftieth frame after it, i.e. 1, 51, 101, to limit log
        // volume.
        sendFrameCount++
        if (sendFrameCount % 50 == 1) {
            Log.d(TAG, "Sending audio frame #$sendFrameCount (${pcmData.size} bytes)")
        }
        if (!ws.send(json)) {
            notifyError(IllegalStateException("Failed to send audio frame"))
        }
    }

    /**
     * Used only for that logging and never reset across connections.
     */
    private var sendFrameCount = 0

    /**
     * Sends one user turn marked turnComplete, so the server treats the text as a finished turn it
     * may answer.
     */
    fun sendTextMessage(text: String) {
        val ws = webSocket ?: run {
            notifyError(IllegalStateException("WebSocket not connected"))
            return
        }
        if (!setupComplete.get()) return

        val json = JSONObject().put(
            "clientContent",
            JSONObject().put(
                "turns",
                JSONArray().put(
                    JSONObject()
                        .put("role", "user")
                        .put(
                            "parts",
                            JSONArray().put(JSONObject().put("text", text)),
                        ),
                ),
            ).put("turnComplete", true),
        ).toString()
        if (!ws.send(json)) {
            notifyError(IllegalStateException("Failed to send text message"))
        }
    }

    /**
     * The flag is set first so racing socket callbacks and the reconnect coroutine stop, and
     * clearing webSocket makes late callbacks fail the identity check; onDisconnected is posted
     * without waiting for the close handshake.
     */
    fun disconnect() {
        userDisconnected.set(true)
        reconnectJob?.cancel()
        reconnectJob = null
        setupComplete.set(false)
        webSocket?.close(NORMAL_CLOSURE, "client disconnect")
        webSocket = null
        notify { it.onDisconnected() }
    }

    /**
     * Clearing the socket and setupComplete stops sends until a new session is set up; the lock
     * keeps concurrent close and failure callbacks from scheduling two reconnects.
     */
    private fun scheduleReconnectOrFinish(t: Throwable) {
        if (userDisconnected.get()) return

        webSocket = null
        setupComplete.set(false)

        synchronized(this) {
            // An active job means an earlier close already scheduled a reconnect.
            if (reconnectJob?.isActive == true) return

            val key = storedApiKey
            if (key == null) {
                notifyError(IllegalStateException("No API key for reconnect", t))
                notify { it.onDisconnected() }
                return
            }

            val attempt = retryCount.incrementAndGet()
            // With MAX_RETRIES 3, attempts 1 to 3 are scheduled; attempt 4 reports the latest
            // throwable, resets the count and ends the session.
            if (attempt > MAX_RETRIES) {
                Log.e(TAG, "Giving up after $MAX_RETRIES reconnect attempts")
                retryCount.set(0)
                notifyError(t)
                notify { it.onDisconnected() }
                return
            }

            // Delay doubles per attempt: 500 ms, then 1000 ms, then 2000 ms.
            val delayMs = BASE_BACKOFF_MS * (1L shl (attempt - 1))
            Log.w(TAG, "Reconnecting in ${delayMs}ms (attempt $attempt/$MAX_RETRIES)")
            reconnectJob = scope.launch {
                delay(delayMs)
                // disconnect() may have happened during the wait; cancelling the job also ends the
                // delay early.
                if (userDisconnected.get()) return@launch
                openSocket(key)
            }
        }
    }

    private fun notify(block: (Listener) -> Unit) {
        mainHandler.post { block(listener) }
    }

    private fun notifyError(error: Throwable) {
        mainHandler.post { listener.onError(error) }
    }

    companion object {
        private const val TAG = "Weltevia"
        private const val MAX_RETRIES = 3
        private const val BASE_BACKOFF_MS = 500L
        /**
         * 1000 is the WebSocket status code for a normal closure.
         */
        private const val NORMAL_CLOSURE = 1000

        /** Default bidirectional streaming endpoint (API key via `?key=` query). */
        const val DEFAULT_ENDPOINT =
            "wss://generativelanguage.googleapis.com/ws/" +
                "google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"
    }
}
