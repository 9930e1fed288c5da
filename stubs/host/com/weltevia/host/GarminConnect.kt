/*
 * Host stand-in for Garmin Connect Mobile and one paired watch running the app's watch app. The
 * package com.garmin.android.apps.connectmobile is installed in Robolectric, and binding its
 * ConnectIQ service hands out a binder built on the SDK's own AIDL interface (IConnectIQService):
 * connected and known devices, device status, app registration, and sendMessage, whose messages
 * are kept (decoded) for the run to read. What the watch sends arrives as the SDK's
 * INCOMING_MESSAGE broadcast with the payload in the SDK's own serialized form; connecting and
 * disconnecting the watch is a DEVICE_STATUS broadcast.
 */
package com.weltevia.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.garmin.android.apps.connectmobile.connectiq.IConnectIQService
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import com.garmin.android.connectiq.IQDevice.IQDeviceStatus
import com.garmin.android.connectiq.IQMessage
import com.garmin.android.connectiq.IQMessageHelper
import com.garmin.monkeybrains.serialization.Serializer
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

class GarminConnect(private val context: Application) {
    val watch = IQDevice(3_141_592_653L, "Forerunner (stand-in)")

    /** What the phone's app sent to the watch, in order. */
    val received = CopyOnWriteArrayList<Any?>()

    @Volatile
    private var connected = true

    /** The app registered to hear its watch app: (app, broadcast action, package). */
    @Volatile
    private var registration: Triple<IQApp, String, String>? = null

    init {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            @Suppress("DEPRECATION")
            versionCode = VERSION
            longVersionCode = VERSION.toLong()
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        val bind = Intent("$PACKAGE.CONNECTIQ_SERVICE_ACTION").setComponent(ComponentName(PACKAGE, "$PACKAGE.connectiq.ConnectIQService"))
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, Service())
    }

    /** The watch app sends [message] to the phone; false when no app listens for it. */
    fun watchSends(message: Any): Boolean {
        val (app, action, target) = registration ?: return false
        context.sendBroadcast(
            Intent(action).setPackage(target)
                .putExtra("com.garmin.android.connectiq.EXTRA_REMOTE_DEVICE", watch)
                .putExtra("com.garmin.android.connectiq.EXTRA_REMOTE_APPLICATION", app)
                .putExtra("com.garmin.android.connectiq.EXTRA_PAYLOAD", Serializer.serialize(message)),
        )
        return true
    }

    fun setWatchConnected(connected: Boolean) {
        this.connected = connected
        context.sendBroadcast(
            Intent("com.garmin.android.connectiq.DEVICE_STATUS")
                .putExtra("com.garmin.android.connectiq.EXTRA_REMOTE_DEVICE", watch)
                .putExtra("com.garmin.android.connectiq.EXTRA_STATUS", status().ordinal),
        )
    }

    private fun status() = if (connected) IQDeviceStatus.CONNECTED else IQDeviceStatus.NOT_CONNECTED

    private inner class Service : IConnectIQService.Stub() {
        override fun getConnectedDevices(): List<IQDevice> = if (connected) listOf(watch) else emptyList()
        override fun getKnownDevices(): List<IQDevice> = listOf(watch)
        override fun getStatus(device: IQDevice): Int =
            (if (device == watch) status() else IQDeviceStatus.NOT_PAIRED).ordinal
        override fun sendMessage(message: IQMessage, device: IQDevice, app: IQApp) {
            if (device == watch && connected) {
                Serializer.deserialize(message.messageData).forEach { received.add(IQMessageHelper.convertToJava(it)) }
            }
        }
        override fun sendTransientMessage(message: IQMessage, device: IQDevice, app: IQApp) = sendMessage(message, device, app)
        override fun sendImage(message: IQMessage, device: IQDevice, app: IQApp) = Unit
        override fun registerApp(app: IQApp, action: String, packageName: String) {
            registration = Triple(app, action, packageName)
        }
        override fun unregisterApp(app: IQApp, packageName: String) {
            registration = null
        }
        override fun openStore(appId: String?): Boolean = false
        override fun getApplicationInfo(p0: String?, p1: String?, p2: IQDevice?, p3: String?) = Unit
        override fun openApplication(p0: String?, p1: String?, p2: IQDevice?, p3: IQApp?) = Unit
        override fun getPartNumber(device: IQDevice?): String? = null
        override fun getLinkedCompanionDevices(): List<IQDevice> = emptyList()
        override fun registerAppWithBindingService(p0: String?, p1: String?, p2: String?) = Unit
        override fun unregisterAppWithBindingService(p0: String?, p1: String?) = Unit
    }

    companion object {
        const val PACKAGE = "com.garmin.android.apps.connectmobile"
        private const val VERSION = 50_000
    }
}
