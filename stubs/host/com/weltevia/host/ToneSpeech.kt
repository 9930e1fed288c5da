/*
 * Host side: the speech of the run's person and of the Gemini Live stand-in. Text is spoken as
 * tones, one 60 ms sine a character (a frequency per character), as 16-bit little-endian mono
 * PCM; decode hears the text back from such audio wherever in the audio the speech begins.
 */
package com.weltevia.host

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object ToneSpeech {
    private const val ALPHABET =
        " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!'\"-:;()"
    private const val SYMBOL_MS = 60
    private const val BASE_HZ = 400.0
    private const val STEP_HZ = 50.0
    private const val AMPLITUDE = 8000.0

    /** Above this a sample, or a window's RMS, is sound rather than silence. */
    private const val SOUND_LEVEL = 1000.0

    private fun frequency(index: Int) = BASE_HZ + STEP_HZ * index

    fun encode(text: String, sampleRate: Int): ByteArray {
        val symbol = sampleRate * SYMBOL_MS / 1000
        val chars = text.filter { it in ALPHABET }
        val pcm = ByteArray(chars.length * symbol * 2)
        chars.forEachIndexed { k, c ->
            val step = 2 * PI * frequency(ALPHABET.indexOf(c)) / sampleRate
            for (i in 0 until symbol) {
                val sample = (AMPLITUDE * sin(step * i)).toInt()
                val at = (k * symbol + i) * 2
                pcm[at] = sample.toByte()
                pcm[at + 1] = (sample shr 8).toByte()
            }
        }
        return pcm
    }

    /** Whether [pcm] holds sound rather than silence. */
    fun isSound(pcm: ByteArray): Boolean = pcm.size >= 2 && rms(samples(pcm)) > SOUND_LEVEL

    private fun samples(pcm: ByteArray) =
        DoubleArray(pcm.size / 2) { ((pcm[2 * it + 1].toInt() shl 8) or (pcm[2 * it].toInt() and 0xFF)).toDouble() }

    private fun rms(samples: DoubleArray) = sqrt(samples.sumOf { it * it } / samples.size)

    fun decode(pcm: ByteArray, sampleRate: Int): String {
        val samples = samples(pcm)
        val onset = samples.indexOfFirst { kotlin.math.abs(it) > SOUND_LEVEL }
        if (onset < 0) return ""
        val symbol = sampleRate * SYMBOL_MS / 1000
        val text = StringBuilder()
        var start = onset - 1
        // The middle two thirds of each symbol: clear of its edges wherever the onset fell.
        while (start + symbol <= samples.size) {
            val window = samples.copyOfRange(start + symbol / 6, start + symbol * 5 / 6)
            if (rms(window) < SOUND_LEVEL) break
            text.append(ALPHABET[ALPHABET.indices.maxBy { power(window, frequency(it), sampleRate) }])
            start += symbol
        }
        return text.toString()
    }

    /** Goertzel: the power of [hz] in [window]. */
    private fun power(window: DoubleArray, hz: Double, sampleRate: Int): Double {
        val coefficient = 2 * cos(2 * PI * hz / sampleRate)
        var s1 = 0.0
        var s2 = 0.0
        for (x in window) {
            val s0 = x + coefficient * s1 - s2
            s2 = s1
            s1 = s0
        }
        return s1 * s1 + s2 * s2 - coefficient * s1 * s2
    }
}
