/*
 * Host stand-ins for the phone's microphone and speaker under Robolectric. The microphone feeds
 * ShadowAudioRecord at real time: what the run says (tone speech, see ToneSpeech), else
 * silence; a lost microphone's reads fail. The speaker is ShadowAudioTrack's listener: it keeps
 * what is played and takes as long as the audio lasts, as a real one does.
 */
package com.weltevia.host

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

class Microphone : ShadowAudioRecord.AudioRecordSource {
    private val pending = ConcurrentLinkedQueue<Byte>()

    /** A person speaks [text] after a pause of [pauseMs]. */
    fun say(text: String, pauseMs: Int = 1500) {
        val pause = ByteArray(SAMPLE_RATE * 2 * pauseMs / 1000)
        val speech = pause + ToneSpeech.encode(text, SAMPLE_RATE) + ByteArray(SAMPLE_RATE * 2)
        synchronized(pending) { speech.forEach { pending.add(it) } }
    }

    val quiet: Boolean get() = pending.isEmpty()

    /** While set, the microphone is gone: reads fail as a lost device's do. */
    @Volatile
    var lost = false

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        if (lost) return AudioRecord.ERROR_DEAD_OBJECT
        Thread.sleep(sizeInBytes * 1000L / (SAMPLE_RATE * 2))
        synchronized(pending) { for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = pending.poll() ?: 0 }
        return sizeInBytes
    }

    companion object {
        const val SAMPLE_RATE = 16000
    }
}

class Speaker : ShadowAudioTrack.OnAudioDataWrittenListener {
    private val played = ByteArrayOutputStream()

    @Volatile
    var lastPlayedAt = 0L
        private set

    override fun onAudioDataWritten(audioTrack: AudioTrack, audioData: ByteArray, format: AudioFormat) {
        synchronized(played) { played.write(audioData) }
        lastPlayedAt = System.currentTimeMillis()
        Thread.sleep(audioData.size * 1000L / (format.sampleRate * 2))
    }

    /** Everything played so far, and forgets it. */
    fun take(): ByteArray = synchronized(played) { played.toByteArray().also { played.reset() } }
}
