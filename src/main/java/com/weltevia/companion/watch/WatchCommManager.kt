/*
 * Links a Connect IQ watch app with the phone. start() initializes the SDK; once it reports ready,
 * watches are registered for status events, and each watch that turns CONNECTED is then registered
 * for app messages. SDK callbacks are reposted to the main thread, where they update the shared
 * connectedDevices and appEventsRegistered sets and turn ping, start_listening and stop_listening
 * messages into a pong, a WelteviaService start or stop, and WatchEventListener calls. Outgoing
 * payloads go to the first connected watch and are dropped until the SDK is ready. stop()
 * unregisters everything, shuts the SDK down and clears the state so start() can run again.
 */
package com.weltevia.companion.watch

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import com.weltevia.companion.auth.ApiKeyManager
import com.weltevia.companion.service.WelteviaService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** ConnectIQ 経由の watch ↔ phone 双方向通信 */
class WatchCommManager(
    context: Context,
    private val watchListener: WatchEventListener,
) {

    companion object {
        private const val TAG = "Weltevia"
        private const val IQ_APP_ID = "YOUR_CONNECT_IQ_APP_ID"
    }

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val iqApp = IQApp(IQ_APP_ID)
    /**
     * True only after onSdkReady and until an init error, a shutdown or stop(); sends and
     * registrations check it, so calls made earlier are dropped, not queued.
     */
    private val sdkReady = AtomicBoolean(false)

    private var connectIQ: ConnectIQ? = null

    /**
     * Makes start() and stop() each run only once per cycle; start() clears it again if
     * initialization throws.
     */
    private val started = AtomicBoolean(false)
    /**
     * Identifiers of watches last seen CONNECTED; only its changes between empty and non-empty
     * fire the listener's connect and disconnect callbacks.
     */
    private val connectedDevices = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Identifiers with an app-event registration, so a repeated CONNECTED status does not register
     * twice and only registered watches get unregistered.
     */
    private val appEventsRegistered = ConcurrentHashMap.newKeySet<Long>()

    private val sdkListener = object : ConnectIQ.ConnectIQListener {
        override fun onSdkReady() {
            Log.d(TAG, "ConnectIQ SDK ready")
            sdkReady.set(true)
            // Registration runs on the main thread, the same thread that later handles status and
            // message callbacks.
            mainHandler.post { registerKnownDevices() }
        }

        override fun onInitializeError(reason: ConnectIQ.IQSdkErrorStatus) {
            Log.e(TAG, "ConnectIQ initialize error: $reason")
            sdkReady.set(false)
        }

        override fun onSdkShutDown() {
            Log.d(TAG, "ConnectIQ SDK shut down")
            sdkReady.set(false)
        }
    }

    /**
     * Reposting keeps connectedDevices updates and listener calls on the main thread, in arrival
     * order.
     */
    private val deviceEventListener = ConnectIQ.IQDeviceEventListener { device, newStatus ->
        mainHandler.post { handleDeviceStatus(device, newStatus) }
    }

    private val appEventListener = ConnectIQ.IQApplicationEventListener { device, app, messages, status ->
        if (status != ConnectIQ.IQMessageStatus.SUCCESS) {
            Log.w(TAG, "onMessageReceived: status=$status app=${app.applicationId}")
            return@IQApplicationEventListener
        }
        mainHandler.post { handleIncomingMessages(device, messages) }
    }

    fun start() {
        if (!started.compareAndSet(false, true)) return
        try {
            val iq = ConnectIQ.getInstance(appContext, ConnectIQ.IQConnectType.WIRELESS)
            connectIQ = iq
            iq.initialize(appContext, false, sdkListener)
        } catch (e: Exception) {
            Log.e(TAG, "ConnectIQ start failed", e)
            // Cleared so a later start() can retry; connectIQ may still hold the instance if
            // initialize threw.
            started.set(false)
        }
    }

    fun stop() {
        if (!started.compareAndSet(true, false)) return
        val iq = connectIQ ?: return
        // Each teardown step has its own try, so a failure while unregistering still lets shutdown
        // run.
        try {
            iq.unregisterAllForEvents()
        } catch (e: Exception) {
            Log.w(TAG, "unregisterAllForEvents", e)
        }
        try {
            iq.shutdown(appContext)
        } catch (e: Exception) {
            Log.w(TAG, "ConnectIQ shutdown", e)
        }
        connectIQ = null
        sdkReady.set(false)
        // Clearing both sets means the next start() fires onWatchConnected again; no
        // onWatchDisconnected is sent here.
        connectedDevices.clear()
        appEventsRegistered.clear()
    }

    fun sendUserText(text: String) {
        // Every payload is a flat String map with a "type" key, the same key
        // handleIncomingMessages reads from the watch.
        sendPayload(hashMapOf("type" to "user_text", "text" to text))
    }

    /** 応答テキストを watch へ送る */
    fun sendResponseText(text: String) {
        sendPayload(hashMapOf("type" to "response_text", "text" to text))
    }

    fun sendStatus(status: String) {
        sendPayload(hashMapOf("type" to "status", "status" to status))
    }

    private fun sendPong(device: IQDevice) {
        sendToDevice(device, hashMapOf("type" to "pong"))
    }

    /** 送信先: 現在接続中の最初の IQDevice */
    private fun pickTargetDevice(): IQDevice? {
        val iq = connectIQ ?: return null
        return try {
            // With several watches connected, only the first in the SDK's list gets outgoing
            // payloads; an SDK exception yields null, so the send is skipped.
            iq.connectedDevices.firstOrNull()
        } catch (e: Exception) {
            Log.w(TAG, "pickTargetDevice", e)
            null
        }
    }

    private fun sendToDevice(device: IQDevice, payload: Map<String, String>) {
        val iq = connectIQ ?: return
        if (!sdkReady.get()) {
            Log.w(TAG, "sendToDevice: SDK not ready")
            return
        }
        try {
            iq.sendMessage(
                device,
                iqApp,
                HashMap(payload),
                object : ConnectIQ.IQSendMessageListener {
                    override fun onMessageStatus(
                        dev: IQDevice,
                        app: IQApp,
                        sendStatus: ConnectIQ.IQMessageStatus,
                    ) {
                        // Delivery failures are only logged here; nothing is retried and the
                        // public send methods get no result back.
                        if (sendStatus != ConnectIQ.IQMessageStatus.SUCCESS) {
                            Log.w(TAG, "sendMessage status=$sendStatus")
                        }
                    }
                },
            )
        } catch (e: Exception) {
            Log.w(TAG, "sendMessage failed", e)
        }
    }

    private fun sendPayload(map: HashMap<String, String>) {
        val target = pickTargetDevice()
        if (target == null) {
            Log.w(TAG, "sendPayload: no connected device")
            return
        }
        sendToDevice(target, map)
    }

    /**
     * 接続済みデバイスを ConnectIQ に登録する。接続済みがなければ既知デバイスを使う。
     */
    private fun registerKnownDevices() {
        val iq = connectIQ ?: return
        if (!sdkReady.get()) return
        try {
            // knownDevices is used only when connectedDevices is empty or throws, so paired but
            // disconnected watches still get status listeners and can report CONNECTED later.
            val devices = try {
                iq.connectedDevices
            } catch (_: Exception) {
                emptyList()
            }.ifEmpty {
                try {
                    iq.knownDevices
                } catch (_: Exception) {
                    emptyList()
                }
            }
            for (d in devices) {
                try {
                    iq.registerForDeviceEvents(d, deviceEventListener)
                } catch (e: Exception) {
                    Log.w(TAG, "registerForDeviceEvents ${d.friendlyName}", e)
                }
                // The current status is applied at once, so a watch already connected at startup
                // is counted and registered for app events without waiting for a change; if the
                // query throws, the device's cached status is used.
                val st = try {
                    iq.getDeviceStatus(d)
                } catch (_: Exception) {
                    d.status
                }
                handleDeviceStatus(d, st)
            }
        } catch (e: Exception) {
            Log.w(TAG, "registerKnownDevices", e)
        }
    }

    private fun handleDeviceStatus(device: IQDevice, newStatus: IQDevice.IQDeviceStatus) {
        when (newStatus) {
            IQDevice.IQDeviceStatus.CONNECTED -> {
                // Example: watches A and B connect, and onWatchConnected fires once, for A; A
                // disconnects and nothing fires; B disconnects and onWatchDisconnected fires.
                val wasEmpty = connectedDevices.isEmpty()
                connectedDevices.add(device.deviceIdentifier)
                if (wasEmpty) watchListener.onWatchConnected()
                registerAppEventsIfNeeded(device)
            }
            IQDevice.IQDeviceStatus.NOT_CONNECTED,
            IQDevice.IQDeviceStatus.NOT_PAIRED,
            -> {
                unregisterAppEventsSafe(device)
                // Requiring remove() to return true keeps a disconnect from a watch that was never
                // counted from firing onWatchDisconnected.
                if (connectedDevices.remove(device.deviceIdentifier) && connectedDevices.isEmpty()) {
                    watchListener.onWatchDisconnected()
                }
            }
            IQDevice.IQDeviceStatus.UNKNOWN -> {
                Log.d(TAG, "device ${device.friendlyName} status UNKNOWN")
            }
            else -> {
                Log.d(TAG, "device ${device.friendlyName} status $newStatus")
            }
        }
    }

    private fun registerAppEventsIfNeeded(device: IQDevice) {
        val iq = connectIQ ?: return
        if (!sdkReady.get()) return
        // add() is both the check and the mark, so a second CONNECTED for the same watch stops
        // here.
        if (!appEventsRegistered.add(device.deviceIdentifier)) return
        try {
            iq.registerForAppEvents(device, iqApp, appEventListener)
            Log.d(TAG, "registerForAppEvents ${device.friendlyName}")
        } catch (e: Exception) {
            // The mark is undone so the next CONNECTED status for this watch tries the
            // registration again.
            appEventsRegistered.remove(device.deviceIdentifier)
            Log.w(TAG, "registerForAppEvents failed", e)
        }
    }

    private fun unregisterAppEventsSafe(device: IQDevice) {
        val iq = connectIQ ?: return
        if (!appEventsRegistered.remove(device.deviceIdentifier)) return
        try {
            iq.unregisterForApplicationEvents(device, iqApp)
        } catch (e: Exception) {
            Log.w(TAG, "unregisterForApplicationEvents", e)
        }
    }

    private fun handleIncomingMessages(device: IQDevice, messages: List<*>) {
        for (raw in messages) {
            // Entries that are not maps or lack a String "type" are skipped, and the rest of the
            // batch is still handled.
            val type = readMessageType(raw) ?: continue
            when (type) {
                "ping" -> sendPong(device)
                "start_listening" -> {
                    // A failed service start is only logged, so the listener is notified either
                    // way.
                    startWelteviaService()
                    watchListener.onStartListeningRequested()
                }
                "stop_listening" -> {
                    stopWelteviaService()
                    watchListener.onStopListeningRequested()
                }
                else -> Log.d(TAG, "ignored message type=$type")
            }
        }
    }

    private fun readMessageType(raw: Any?): String? {
        val map = toStringMap(raw) ?: return null
        return map["type"] as? String
    }

    private fun toStringMap(raw: Any?): Map<String, Any?>? {
        // Keys are copied with toString, so a map whose keys are not Strings can still match
        // "type".
        if (raw !is Map<*, *>) return null
        val out = LinkedHashMap<String, Any?>()
        for ((k, v) in raw.entries) {
            val key = k?.toString() ?: ""
            out[key] = v
        }
        return out
    }

    private fun startWelteviaService() {
        val apiKey = ApiKeyManager(appContext).getApiKey() ?: ""
        val intent = WelteviaService.intentStartListening(appContext, apiKey)
        try {
            // Any exception from the start request is logged and swallowed; the caller is not
            // told.
            appContext.startForegroundService(intent)
        } catch (e: Exception) {
            Log.e(TAG, "startWelteviaService", e)
        }
    }

    private fun stopWelteviaService() {
        try {
            // Stopping is asked of the service through an intent sent with startService rather
            // than by calling stopService.
            appContext.startService(WelteviaService.intentStopListening(appContext))
        } catch (e: Exception) {
            Log.w(TAG, "stopWelteviaService", e)
        }
    }
}
