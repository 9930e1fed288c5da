package com.weltevia.companion

import android.app.Notification
import android.app.NotificationManager
import android.widget.TextView
import com.weltevia.companion.service.WelteviaService
import com.weltevia.companion.watch.WatchCommManager
import com.weltevia.companion.watch.WatchEventListener
import com.weltevia.host.HostRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WatchRelayTest {

    @get:Rule
    val host = HostRule()

    private val events = mutableListOf<String>()
    private val listener = object : WatchEventListener {
        override fun onWatchConnected() { events.add("connected") }
        override fun onWatchDisconnected() { events.add("disconnected") }
        override fun onStartListeningRequested() { events.add("start") }
        override fun onStopListeningRequested() { events.add("stop") }
    }

    private fun message(type: Any?) = hashMapOf<Any?, Any?>("type" to type)

    /** The next start of the app's own service (the SDK's bind to Garmin Connect is listed too). */
    private fun nextServiceStart() = generateSequence { shadowOf(app).nextStartedService }
        .first { it.component?.packageName == app.packageName }

    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.last().extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun `the service's watch relay answers pings, stops and starts listening, and gets each turn`() {
        setUpReturningUser()
        val device = host.device
        device.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        device.tap("Press to talk")
        val status = device.top!!.findViewById<TextView>(R.id.text_status)!!
        assertTrue(device.waitFor(10.0) { status.text == "Connected — Listening" })
        val garmin = host.garmin

        assertTrue(garmin.watchSends(message("ping")))
        device.settle()
        assertEquals(listOf(mapOf("type" to "pong")), garmin.received)

        garmin.watchSends(message("stop_listening"))
        device.settle()
        assertEquals("Ready", notificationText())
        garmin.watchSends(message("start_listening"))
        device.settle()
        assertEquals("Listening", notificationText())
        assertEquals("Listening", status.text)

        garmin.received.clear()
        host.microphone.say("hi watch")
        assertTrue(device.waitFor(20.0) { garmin.received.size == 2 })
        assertEquals(
            listOf(mapOf("type" to "user_text", "text" to "hi watch"), mapOf("type" to "response_text", "text" to "I heard: hi watch")),
            garmin.received,
        )
    }

    @Test
    fun `start_listening starts the service with the stored key, other messages are skipped`() {
        setUpReturningUser()
        val manager = WatchCommManager(app, listener)
        manager.start()
        idle()
        assertEquals(listOf("connected"), events)

        host.garmin.watchSends(hashMapOf<Any?, Any?>("kind" to "ping"))
        host.garmin.watchSends(message(7))
        host.garmin.watchSends(message("start_listening"))
        idle()
        assertEquals(listOf("connected", "start"), events)
        val started = nextServiceStart()
        assertEquals(WelteviaService.ACTION_START_LISTENING, started.action)
        assertEquals(GOOD_KEY, started.getStringExtra(WelteviaService.EXTRA_API_KEY))
        assertEquals(emptyList<Any>(), host.garmin.received)

        host.garmin.watchSends(message("stop_listening"))
        idle()
        assertEquals(WelteviaService.ACTION_STOP_LISTENING, nextServiceStart().action)
        manager.stop()
    }

    @Test
    fun `the last watch's disconnect is told once, and nothing is sent before the SDK is ready`() {
        val manager = WatchCommManager(app, listener)
        manager.start()
        manager.sendUserText("too early")
        idle()
        manager.sendUserText("now")
        assertEquals(listOf(mapOf("type" to "user_text", "text" to "now")), host.garmin.received)

        host.garmin.setWatchConnected(false)
        host.garmin.setWatchConnected(false)
        idle()
        assertEquals(listOf("connected", "disconnected"), events)
        manager.stop()
    }
}
