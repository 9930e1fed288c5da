/*
 * The start: the app in Robolectric (its host here), launched from the manifest's launcher
 * activity with the host stand-ins up. Prints what the screen shows, then reads commands from
 * standard input; "help" lists them. What the speaker played and what the watch received are
 * printed after the command during which they happened. Run by tools/start.
 */
package com.weltevia.host

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @get:Rule
    val host = HostRule()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val device = host.device
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        device.launch(launcher)
        println(device.screen())
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val (command, argument) = (line.split(" ", limit = 2) + "").let { it[0] to it[1].trim() }
            // What has done playing while the start waited for this command came before it.
            if (speakerDone()) printPlayed()
            val known = when (command) {
                "", "screen" -> true
                "tap" -> {
                    if (!device.tap(argument)) println("[nothing to tap called \"$argument\"]")
                    true
                }
                "type" -> {
                    if (!device.type(argument)) println("[no text field]")
                    true
                }
                "page" -> {
                    if (!device.page(argument)) println("[no web page]")
                    true
                }
                "back" -> { device.back(); true }
                "launch" -> { device.launch(Intent(launcher)); true }
                "account" -> {
                    val (email, name) = (argument.split(" ", limit = 2) + "").let { it[0] to it[1] }
                    ShadowCredentialManager.account = GoogleAccount(email, name.ifBlank { email })
                    println("[Google account on the device: $email]")
                    true
                }
                "copy" -> {
                    app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("text", argument))
                    device.settle()
                    true
                }
                "say" -> {
                    val spoken = System.currentTimeMillis()
                    host.microphone.say(argument)
                    device.waitFor(20.0) { host.microphone.quiet }
                    device.waitFor(10.0) { host.speaker.lastPlayedAt > spoken && speakerDone() }
                    true
                }
                "testfile" -> {
                    java.io.File(app.filesDir, "test_prompt.pcm").writeBytes(ToneSpeech.encode(argument, Microphone.SAMPLE_RATE))
                    println("[files/test_prompt.pcm holds \"$argument\" spoken]")
                    true
                }
                "watch" -> {
                    if (!host.garmin.watchSends(hashMapOf("type" to argument))) println("[the watch app has no listener on the phone]")
                    device.settle()
                    true
                }
                "wait" -> {
                    device.waitFor(argument.toDoubleOrNull() ?: 3.0)
                    true
                }
                "grant" -> { device.answerPermissions(grant = true); true }
                "deny" -> { device.answerPermissions(grant = false); true }
                "quit", "exit" -> break
                else -> false
            }
            printPlayed()
            while (host.garmin.received.isNotEmpty()) println("[watch received: ${host.garmin.received.removeAt(0)}]")
            println(if (known) device.screen() else HELP)
        }
    }

    private fun speakerDone() = System.currentTimeMillis() - host.speaker.lastPlayedAt > 1500

    /** Prints what the speaker has played since it was last printed, once it has done playing. */
    private fun printPlayed() {
        if (!speakerDone()) host.device.waitFor(30.0) { speakerDone() }
        val heard = ToneSpeech.decode(host.speaker.take(), 24000)
        if (heard.isNotEmpty()) println("[speaker: $heard]")
    }

    companion object {
        private val HELP = """
            |Commands:
            |  screen            print the screen again
            |  account EMAIL NAME  put a Google account on the device (sign-in offers it)
            |  copy TEXT         copy text to the clipboard
            |  tap LABEL         tap the button, or the clickable view holding that text (or view id, or "close" for the toolbar's)
            |  type TEXT         type into the text field
            |  page URL          the web page shown goes to URL, as a link or redirect on it would
            |  back              press Back
            |  launch            tap the app's icon in the launcher
            |  grant | deny      answer the permission request
            |  say PHRASE        speak into the microphone, then wait for the answer
            |  testfile PHRASE   put files/test_prompt.pcm (the Test Audio clip) with PHRASE spoken
            |  watch TYPE        the watch sends {"type": TYPE} (ping, start_listening, stop_listening)
            |  wait [SECONDS]    let the app run a while (default 3)
            |  quit
        """.trimMargin()

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
