/*
 * Host stand-in for the Gemini Live server: a WebSocket server on this machine (MockWebServer,
 * TLS, 127.0.0.1:443) speaking the app's protocol. The JVM's settings point the real endpoint's
 * host at it (jdk.net.hosts.file) and trust its certificate (javax.net.ssl.trustStore); both
 * files come from tools/android_build.py.
 *
 * setup -> setupComplete, or an error message and a close (1008) for a key it refuses (a Google API key
 * is "AIza" and 35 more letters, digits, '-' or '_'). realtimeInput audio is listened to: when
 * the speech in it ends (600 ms of silence), the speech is heard back (ToneSpeech) and answered
 * with inputTranscription, modelTurn audio/pcm at 24 kHz streamed faster than it plays,
 * outputTranscription and turnComplete. Speech arriving while it answers interrupts the answer.
 * A client's close is answered at once.
 */
package com.weltevia.host

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object GeminiLiveServer {
    private const val PATH = "/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"
    private const val IN_RATE = 16000
    private const val OUT_RATE = 24000
    private const val END_OF_SPEECH_MS = 600
    private val KEY = Regex("AIza[0-9A-Za-z_-]{35}")

    /** Each connection's API key, in order: what the run reads to see the app's (re)connects. */
    val connections = CopyOnWriteArrayList<String>()

    /** What the server heard, turn by turn, and how many bytes of audio each answer sent. */
    val heard = CopyOnWriteArrayList<String>()
    val audioSent = CopyOnWriteArrayList<Int>()

    private var server: MockWebServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val keyStore = KeyStore.getInstance("PKCS12")
        File("target/gemini-standin.p12").inputStream().use { keyStore.load(it, "weltevia".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, "weltevia".toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = MockWebServer().apply {
            useHttps(tls.socketFactory, false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    if (request.requestUrl?.encodedPath != PATH) return MockResponse().setResponseCode(404)
                    val key = request.requestUrl?.queryParameter("key").orEmpty()
                    connections.add(key)
                    return MockResponse().withWebSocketUpgrade(Session(KEY.matches(key)))
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /** Forgets what earlier runs' sessions did. */
    fun clear() {
        connections.clear()
        heard.clear()
        audioSent.clear()
    }

    private class Session(private val keyAccepted: Boolean) : WebSocketListener() {
        private val answers = Executors.newSingleThreadExecutor()
        private val speech = ByteArrayOutputStream()
        private var silentMs = 0

        @Volatile
        private var answering = false

        @Volatile
        private var interrupted = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            when {
                message.has("setup") && keyAccepted -> webSocket.send(JSONObject().put("setupComplete", JSONObject()).toString())
                message.has("setup") -> {
                    val error = JSONObject().put("code", 400).put("status", "INVALID_ARGUMENT")
                        .put("message", "API key not valid. Please pass a valid API key.")
                    webSocket.send(JSONObject().put("error", error).toString())
                    webSocket.close(1008, "API key not valid")
                }
                message.has("realtimeInput") -> {
                    val audio = message.getJSONObject("realtimeInput").getJSONObject("audio")
                    listen(webSocket, Base64.getDecoder().decode(audio.getString("data")))
                }
            }
        }

        private fun listen(webSocket: WebSocket, pcm: ByteArray) {
            val loud = ToneSpeech.isSound(pcm)
            val inSpeech = speech.size() > 0
            if (loud && !inSpeech && answering) interrupted = true
            if (!loud && !inSpeech) return
            speech.write(pcm)
            silentMs = if (loud) 0 else silentMs + pcm.size * 1000 / (IN_RATE * 2)
            if (silentMs >= END_OF_SPEECH_MS) {
                val text = ToneSpeech.decode(speech.toByteArray(), IN_RATE)
                speech.reset()
                silentMs = 0
                if (text.isNotBlank()) answer(webSocket, text.trim())
            }
        }

        private fun answer(webSocket: WebSocket, text: String) {
            heard.add(text)
            answering = true
            interrupted = false
            answers.execute {
                fun send(content: JSONObject) = webSocket.send(JSONObject().put("serverContent", content).toString())
                send(JSONObject().put("inputTranscription", JSONObject().put("text", text)))
                val reply = "I heard: $text"
                val audio = ToneSpeech.encode(reply, OUT_RATE)
                // 100 ms of audio every 50 ms: faster than it plays, as the real server streams.
                val chunk = OUT_RATE * 2 / 10
                var sent = 0
                for (at in audio.indices step chunk) {
                    if (interrupted) break
                    val data = Base64.getEncoder().encodeToString(audio.copyOfRange(at, minOf(at + chunk, audio.size)))
                    val part = JSONObject().put("inlineData", JSONObject().put("mimeType", "audio/pcm;rate=$OUT_RATE").put("data", data))
                    send(JSONObject().put("modelTurn", JSONObject().put("parts", JSONArray().put(part))))
                    sent += minOf(chunk, audio.size - at)
                    Thread.sleep(50)
                }
                audioSent.add(sent)
                answering = false
                if (interrupted) {
                    send(JSONObject().put("interrupted", true))
                } else {
                    send(JSONObject().put("outputTranscription", JSONObject().put("text", reply)))
                    send(JSONObject().put("turnComplete", true))
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            answers.shutdown()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            answers.shutdown()
        }
    }
}
