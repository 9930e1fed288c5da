/*
 * Runs whole voice sessions through the host rule's simulated device, microphone, speaker and
 * watch and through GeminiLiveServer. It also tests GeminiLiveClient and AudioBridge on their own.
 * Session tests set up a returning user, grant both permissions, launch the app and tap Press to
 * talk. They then watch the top activity's status and transcript views through waitFor polling.
 * What the server heard, the keys it was called with and the bytes it sent are read back from
 * GeminiLiveServer.
 */
package com.weltevia.companion

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.weltevia.companion.audio.AudioBridge
import com.weltevia.companion.auth.ApiKeyManager
import com.weltevia.companion.auth.KeyType
import com.weltevia.companion.gemini.GeminiLiveClient
import com.weltevia.companion.service.WelteviaService
import com.weltevia.host.GeminiLiveServer
import com.weltevia.host.HostRule
import com.weltevia.host.ToneSpeech
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class TalkSessionTest {

    @get:Rule
    val host = HostRule()

    private val device get() = host.device

    /**
     * Reads from whichever activity is on top at the time of the call, so these getters follow
     * activity changes.
     */
    private fun text(id: Int) = device.top!!.findViewById<TextView>(id)!!.text.toString()
    private val status get() = text(R.id.text_status)
    private val transcript get() = text(R.id.text_transcript)

    private fun startSession(key: String = GOOD_KEY) {
        setUpReturningUser()
        // The default key needs no save here. Any other key is saved before launch.
        if (key != GOOD_KEY) ApiKeyManager(app).saveApiKey(key, KeyType.PAY_AS_YOU_GO)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        device.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        device.tap("Press to talk")
    }

    private fun awaitListening() = assertTrue(device.waitFor(10.0) { status == "Connected — Listening" })

    private fun awaitAnswer(phrase: String, watching: () -> Unit = {}) {
        // Each poll runs watching() first. It then waits for the answer line and for the status to
        // return to plain Listening, which marks the end of the model's turn.
        val answered = device.waitFor(20.0) {
            watching()
            transcript.contains("Weltevia: I heard: $phrase") && status == "Listening"
        }
        assertTrue("$transcript / $status", answered)
    }

    @Test
    fun `a session hears each phrase, answers it aloud and in the transcript, and Stop ends it`() {
        startSession()
        awaitListening()
        var loudest = 0
        // Sampled on every awaitAnswer poll, so loudest keeps the peak of the level bar across
        // both answers.
        val level = { loudest = maxOf(loudest, device.top!!.findViewById<ProgressBar>(R.id.audio_level)!!.progress) }
        host.microphone.say("hello there")
        awaitAnswer("hello there", level)
        // Waits until the speaker has been quiet for 500 ms, so take() gets the whole first answer
        // and none of the second.
        device.waitFor(5.0) { System.currentTimeMillis() - host.speaker.lastPlayedAt > 500 }
        val firstAnswer = host.speaker.take()
        host.microphone.say("how are you")
        awaitAnswer("how are you", level)

        assertEquals(
            "Me: hello there\nWeltevia: I heard: hello there\nMe: how are you\nWeltevia: I heard: how are you",
            transcript,
        )
        // The first span colours the user's line and the second colours the model's line.
        val spans = (device.top!!.findViewById<TextView>(R.id.text_transcript)!!.text as Spanned)
            .getSpans(0, transcript.length, ForegroundColorSpan::class.java)
        assertEquals(app.getColor(R.color.transcript_you), spans.first().foregroundColor)
        assertEquals(app.getColor(R.color.transcript_gem), spans[1].foregroundColor)
        assertTrue("level bar moved: $loudest", loudest > 50)
        // Answers decode at 24000, while user speech is encoded at 16000 throughout this class.
        assertEquals("I heard: hello there", ToneSpeech.decode(firstAnswer, 24000))
        assertEquals(listOf("hello there", "how are you"), GeminiLiveServer.heard)

        // Stop returns the status to Ready, shows the talk button again and leaves no running
        // WelteviaService.
        device.tap("Stop")
        assertEquals("Ready", status)
        assertEquals(View.VISIBLE, device.top!!.findViewById<View>(R.id.button_press_to_talk)!!.visibility)
        assertNull(device.service(WelteviaService::class.java))
    }

    @Test
    fun `Test Audio streams files test_prompt pcm as the user's speech`() {
        startSession()
        awaitListening()
        File(app.filesDir, "test_prompt.pcm").writeBytes(ToneSpeech.encode("testing one two", 16000))
        device.tap("Test Audio")
        awaitAnswer("testing one two")
        assertTrue(transcript.startsWith("Me: testing one two\n"))
    }

    @Test
    fun `without files test_prompt pcm Test Audio shows its error`() {
        startSession()
        awaitListening()
        device.tap("Test Audio")
        assertEquals("Error: test_prompt.pcm not found on /sdcard", status)
    }

    @Test
    fun `the mic is muted while the model speaks and resumes after its turn`() {
        startSession()
        awaitListening()
        host.microphone.say("first")
        assertTrue(device.waitFor(20.0) { status == "Speaking" })
        // Said with no pause while the model is speaking. The heard list below shows the server
        // never receives it.
        host.microphone.say("unheard", pauseMs = 0)
        awaitAnswer("first")
        host.microphone.say("second")
        awaitAnswer("second")
        assertEquals(listOf("first", "second"), GeminiLiveServer.heard)
    }

    @Test
    fun `an interruption drops the answer's queued audio`() {
        startSession()
        awaitListening()
        // The prompt file is written first, so that Test Audio can interrupt the model mid-answer.
        File(app.filesDir, "test_prompt.pcm").writeBytes(ToneSpeech.encode("stop", 16000))
        host.microphone.say("tell me a long story about the sea and the ships")
        assertTrue(device.waitFor(20.0) { status == "Speaking" })
        device.tap("Test Audio")
        awaitAnswer("stop")

        // Byte size of the complete first answer. The server sent less than this, so its answer
        // was cut short.
        val fullAnswer = ToneSpeech.encode("I heard: tell me a long story about the sea and the ships", 24000).size
        assertTrue(GeminiLiveServer.audioSent[0] < fullAnswer)
        // The bytes played beyond the short second answer are compared with what the server sent
        // of the first answer. Fewer means queued first-answer audio was dropped, not played.
        val played = host.speaker.take().size - ToneSpeech.encode("I heard: stop", 24000).size
        assertTrue("played $played of ${GeminiLiveServer.audioSent[0]}", played < GeminiLiveServer.audioSent[0])
        assertFalse(transcript.contains("I heard: tell me"))
    }

    @Test
    fun `a refused key shows the server's error, reconnecting gives up after three tries, and a later start connects anew`() {
        startSession(key = "AIzaRefused")
        val seen = mutableSetOf<String>()
        // Every status shown is recorded until the session gives up as Disconnected, so a brief
        // error status is not missed.
        assertTrue(device.waitFor(15.0) { seen.add(status); status == "Disconnected" })
        assertTrue(seen.toString(), "Error: API key not valid. Please pass a valid API key." in seen)
        // Four connections, all with the refused key: the first try plus three reconnects.
        assertEquals(List(4) { "AIzaRefused" }, GeminiLiveServer.connections)

        ApiKeyManager(app).saveApiKey(GOOD_KEY, KeyType.PAY_AS_YOU_GO)
        // A start_listening message from the watch starts a new session, which connects with the
        // good key.
        host.garmin.watchSends(hashMapOf<Any?, Any?>("type" to "start_listening"))
        awaitListening()
        assertEquals(GOOD_KEY, GeminiLiveServer.connections.last())
    }

    @Test
    fun `a client connected again right after disconnecting keeps its one new socket`() {
        val events = CopyOnWriteArrayList<String>()
        // A dynamic proxy records the name of each listener callback, in call order.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GeminiLiveClient.Listener::class.java)) { _, method, _ ->
            events.add(method.name)
        } as GeminiLiveClient.Listener
        val client = GeminiLiveClient(listener)
        client.connect(GOOD_KEY)
        waitFor { "onConnected" in events }
        client.disconnect()
        client.connect(GOOD_KEY)
        waitFor { events.count { it == "onConnected" } == 2 }
        // Waits 1.5 so that any late close from the first socket would arrive before the checks.
        device.waitFor(1.5)
        client.sendTextMessage("still there?")
        idle()
        // Exactly one onDisconnected means the first socket closing did not drop the socket opened
        // by the second connect.
        assertEquals(listOf("onConnected", "onDisconnected", "onConnected"), events)
        assertEquals(2, GeminiLiveServer.connections.size)
        client.disconnect()
    }

    @Test
    fun `capture starts again after the microphone failed`() {
        val bridge = AudioBridge(app)
        val chunks = AtomicInteger()
        val callback = object : AudioBridge.CaptureCallback {
            override fun onAudioCaptured(pcmData: ByteArray) { chunks.incrementAndGet() }
        }
        // With the microphone lost, capture stops on its own. The second start must then deliver
        // chunks.
        host.microphone.lost = true
        bridge.startCapture(callback)
        waitFor { !bridge.isCapturingActive() }
        host.microphone.lost = false
        bridge.startCapture(callback)
        waitFor { chunks.get() > 0 }
        bridge.release()
    }

    @Test
    fun `audio goes over a Bluetooth SCO headset when there is one, else the phone`() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        // Without a SCO device, routing reports false and sets no communication device.
        assertFalse(AudioBridge(app).routeToBluetoothHfp())
        assertNull(audio.communicationDevice)
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()
        shadowOf(audio).setAvailableCommunicationDevices(listOf(headset))
        shadowOf(audio).setOutputDevices(listOf(headset))
        // Once a SCO device is both available for communication and listed as an output, routing
        // picks it and switches the audio mode to MODE_IN_COMMUNICATION.
        assertTrue(AudioBridge(app).routeToBluetoothHfp())
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.communicationDevice!!.type)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    }
}
