/*
 * Brings the host up inside the Robolectric sandbox before each test (and the start), as a
 * device does when the app's process starts: the device keystore, microphone and speaker are
 * there, Garmin Connect Mobile is installed with a connected watch, the Gemini Live stand-in
 * listens, no Google account is chosen yet, and the content providers the manifest declares are
 * created (FirebaseInitProvider initialises FirebaseApp from the google-services strings). The
 * previous run's FirebaseApp is dropped first, so the Auth and Firestore stand-ins start with no
 * user and fresh server data.
 */
package com.weltevia.host

import android.content.ContentProvider
import android.content.pm.PackageManager
import com.google.firebase.FirebaseApp
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

class HostRule : ExternalResource() {
    lateinit var microphone: Microphone
    lateinit var speaker: Speaker
    lateinit var garmin: GarminConnect
    private var started: Device? = null

    /** The device's screen and services; created on first use, after the host is up. */
    val device: Device get() = started ?: Device().also { started = it }

    override fun before() {
        InMemoryAndroidKeyStore.install()
        microphone = Microphone().also { ShadowAudioRecord.setSource(it) }
        speaker = Speaker().also { ShadowAudioTrack.addAudioDataListener(it) }
        GeminiLiveServer.start()
        GeminiLiveServer.clear()
        ShadowCredentialManager.account = null
        FirebaseApp.clearInstancesForTest()
        val app = RuntimeEnvironment.getApplication()
        garmin = GarminConnect(app)
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        for (provider in info.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(provider.name) as Class<ContentProvider>
            Robolectric.buildContentProvider(type).create(provider)
        }
    }

    /** The device is switched off: its activities and services end, with their audio threads. */
    override fun after() {
        started?.shutdown()
        ShadowAudioTrack.removeAudioDataListener(speaker)
    }
}
