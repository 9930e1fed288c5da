package com.weltevia.companion.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Bridges between the Bluetooth HFP/SCO audio link and the phone's
 * native audio pipeline.
 *
 * ## Audio path (high level)
 *
 * 1. [routeToBluetoothHfp] looks for a Bluetooth SCO output, sets it as the
 *    communication device via [AudioManager.setCommunicationDevice] and starts
 *    SCO. Without one, the phone's own mic/speaker are used.
 * 2. **Capture** uses [MediaRecorder.AudioSource.VOICE_COMMUNICATION]
 *    (or [MediaRecorder.AudioSource.MIC] on emulators).
 * 3. **Playback** uses [AudioTrack] with [AudioAttributes.USAGE_VOICE_COMMUNICATION]
 *    and [AudioManager.MODE_IN_COMMUNICATION].
 *
 * @param context used for [android.content.Context.getSystemService].
 */
class AudioBridge(context: Context) {

    /**
     * Keeps the application context so the bridge never holds a reference to an activity.
     */
    private val appContext = context.applicationContext
    private val audioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Per-chunk handler for capture. */
    interface CaptureCallback {
        fun onAudioCaptured(pcmData: ByteArray)
    }

    // ─── Capture ────────────────────────────────────────────────────────
    private var audioRecord: AudioRecord? = null

    // ─── Playback ───────────────────────────────────────────────────────
    private var audioTrack: AudioTrack? = null
    private var playbackJob: Job? = null

    // ─── Capture coroutine ──────────────────────────────────────────────
    private var captureJob: Job? = null

    private val bridgeJob = SupervisorJob()
    /**
     * SupervisorJob keeps a failing capture coroutine from cancelling the playback coroutine, and
     * the reverse.
     */
    private val bridgeScope = CoroutineScope(bridgeJob + Dispatchers.Default)

    private val isCapturing = AtomicBoolean(false)
    private val isPlayingEngineRunning = AtomicBoolean(false)
    /**
     * Unbounded queue, so chunks that arrive faster than playback build up until cleared.
     */
    private val playbackQueue = LinkedBlockingQueue<ByteArray>()

    // ── AudioRecord PCM format ──
    // Microphone is 16-bit PCM mono @ 16 kHz.
    private val captureSampleRate = 16000
    private val captureChannelConfig = AudioFormat.CHANNEL_IN_MONO
    private val captureEncoding = AudioFormat.ENCODING_PCM_16BIT

    // ── AudioTrack PCM format ──
    // Speaker is 16-bit PCM mono @ 24 kHz.
    private val playbackSampleRate = 24000

    // ── Capture chunking ──
    // 640 frames (1280 bytes), ~40ms at 16 kHz PCM16.
    private val framesPerCaptureChunk = 640
    /**
     * Mono PCM16 is 2 bytes per frame, so 640 frames is 1280 bytes, and 640 / 16000 Hz is 40 ms.
     */
    private val captureChunkBytes = framesPerCaptureChunk * 2
    /** True while [startCapture] has capture running. */
    fun isCapturingActive(): Boolean = isCapturing.get()
    /** True while the playback engine is active and draining [enqueuePlaybackPcm] writes. */
    fun isPlaying(): Boolean = isPlayingEngineRunning.get() && audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING

    /**
     * Configure Bluetooth SCO routing for bidirectional voice.
     *
     * Always sets [AudioManager.setMode] to [AudioManager.MODE_IN_COMMUNICATION].
     * If a Bluetooth SCO output exists, it becomes the communication device and
     * SCO is started; otherwise the communication device is cleared and the
     * phone mic/speaker are used.
     *
     * @return true if the SCO device was accepted as communication device.
     */
    fun routeToBluetoothHfp(): Boolean {
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val scoDevice = outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
        var ok = false
        if (scoDevice != null) {
            ok = audioManager.setCommunicationDevice(scoDevice)
            // Reflects whether the device was accepted, not merely whether an SCO output was
            // found.
            routedToBluetooth = ok
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.startBluetoothSco()
            Log.d(TAG, "Routed to BT SCO device: ${scoDevice.productName} set=$ok")
        } else {
            audioManager.clearCommunicationDevice()
            routedToBluetooth = false
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            Log.d(TAG, "No BT SCO output; using phone mic/speaker fallback")
        }
        return ok
    }

    /** True when audio is routed to Bluetooth SCO; false means built-in mic/speaker fallback. */
    @Volatile
    private var routedToBluetooth = false

    private fun startLegacyScoRouting(): Boolean {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.startBluetoothSco()
        routedToBluetooth = true
        return true
    }

    // ─── AudioRecord (microphone capture) ──────────────────────────────

    private fun ensureAudioRecord(): AudioRecord {
        // The cached recorder is reused until resetCapture or release sets the field to null.
        audioRecord?.let { return it }

        val minBuffer = AudioRecord.getMinBufferSize(
            captureSampleRate, captureChannelConfig, captureEncoding
        )
        check(minBuffer > 0) { "Invalid capture buffer size" }

        // The buffer is at least twice the platform minimum and at least four chunks (4 × 1280 =
        // 5120 bytes).
        val bufSize = maxOf(minBuffer * 2, captureChunkBytes * 4)

        // On emulator, use AudioSource.MIC instead of VOICE_COMMUNICATION.
        val isEmulator =
            Build.FINGERPRINT.contains("generic", ignoreCase = true) ||
                    Build.FINGERPRINT.contains("emulator", ignoreCase = true) ||
                    Build.FINGERPRINT.contains("sdk_gphone", ignoreCase = true) ||
                    Build.HARDWARE.equals("ranchu", ignoreCase = true) ||
                    Build.PRODUCT.contains("sdk", ignoreCase = true)

        val audioSource = if (isEmulator) {
            Log.d(TAG, "Emulator detected (fingerprint=${Build.FINGERPRINT}, hw=${Build.HARDWARE}) — using AudioSource.MIC")
            MediaRecorder.AudioSource.MIC
        } else {
            MediaRecorder.AudioSource.VOICE_COMMUNICATION
        }

        audioRecord = AudioRecord(
            audioSource,
            captureSampleRate,
            captureChannelConfig,
            captureEncoding,
            bufSize
        )
        return audioRecord!!
    }

    // ─── AudioTrack (speaker playback) ─────────────────────────────────

    private fun ensureAudioTrack(): AudioTrack {
        audioTrack?.let { return it }

        val channelConfig = AudioFormat.CHANNEL_OUT_MONO
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val minBuffer = AudioTrack.getMinBufferSize(
            playbackSampleRate, channelConfig, encoding
        )
        check(minBuffer > 0) { "Invalid playback buffer size" }

        // USAGE_VOICE_COMMUNICATION pairs with MODE_IN_COMMUNICATION and the
        // SCO path; the content is speech.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(playbackSampleRate)
                    .setEncoding(encoding)
                    .setChannelMask(channelConfig)
                    .build()
            )
            .setBufferSizeInBytes(minBuffer * 4)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()

        audioTrack = track
        return track
    }

    // ─── Public API ─────────────────────────────────────────────────────

    /**
     * Prepare the bridge: route audio to BT HFP and start the playback engine.
     * Does NOT begin capturing — call [startCapture] to start capture.
     */
    fun start() {
        routeToBluetoothHfp()

        val track = ensureAudioTrack()
        // If the track fails here, the drain loop is never started, so enqueuePlaybackPcm drops
        // every chunk.
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "AudioTrack failed to initialize")
            return
        }
        track.play()

        // Start the playback drain coroutine.
        if (isPlayingEngineRunning.compareAndSet(false, true)) {
            playbackJob = bridgeScope.launch(Dispatchers.IO) {
                val t = audioTrack ?: return@launch
                while (isPlayingEngineRunning.get()) {
                    val data = try {
                        // The timeout lets the loop see the flag cleared by stop() within about
                        // 100 ms, even with an empty queue.
                        playbackQueue.poll(100, TimeUnit.MILLISECONDS)
                    } catch (_: InterruptedException) {
                        null
                    }
                    if (data != null) {
                        var offset = 0
                        // write can accept fewer bytes than offered, so the rest is written from
                        // the new offset. Clearing the flag abandons the chunk partway.
                        while (offset < data.size && isPlayingEngineRunning.get()) {
                            val written = t.write(data, offset, data.size - offset, AudioTrack.WRITE_BLOCKING)
                            if (written < 0) {
                                Log.e(TAG, "AudioTrack.write error: $written")
                                // On a negative result, the rest of this chunk is dropped and the
                                // loop moves on to the next one.
                                break
                            }
                            offset += written
                        }
                    }
                }
            }
        }
    }

    /**
     * Start microphone capture and forward chunks through [callback].
     *
     * Frames are sized at [captureChunkBytes] (640 frames, 1280 bytes).
     */
    fun startCapture(callback: CaptureCallback) {
        // While capture is running, a second call is ignored and its callback is never used.
        if (isCapturing.get()) return

        val recorder = ensureAudioRecord()
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord failed to initialize")
            // Dropped, so the next startCapture builds a fresh recorder instead of reusing this one.
            recorder.release()
            audioRecord = null
            return
        }

        // The flag is set before the loop starts, so the loop's first check passes.
        isCapturing.set(true)
        recorder.startRecording()

        captureJob = bridgeScope.launch(Dispatchers.IO) {
            val readBuffer = ByteArray(captureChunkBytes)
            var bufferFill = 0

            while (isActive && isCapturing.get()) {
                // Each read fills only the space left in the buffer, so every callback gets
                // exactly captureChunkBytes bytes.
                val bytesRead = recorder.read(readBuffer, bufferFill, readBuffer.size - bufferFill)
                if (bytesRead < 0) {
                    Log.e(TAG, "AudioRecord.read error: $bytesRead")
                    // Cleared unless stopCapture cancelled this loop, so a later startCapture runs.
                    if (isActive) isCapturing.set(false)
                    break
                }
                if (bytesRead == 0) continue

                bufferFill += bytesRead
                if (bufferFill >= readBuffer.size) {
                    // readBuffer is reused for the next chunk, so the callback gets its own copy.
                    // The callback runs on an IO thread.
                    val chunk = readBuffer.copyOf()
                    callback.onAudioCaptured(chunk)
                    bufferFill = 0
                }
            }
        }
    }

    /**
     * Stop microphone capture and cancel the capture coroutine.
     */
    fun stopCapture() {
        // The capture loop checks this flag, so clearing it first lets the loop exit after its
        // current read.
        isCapturing.set(false)
        try {
            audioRecord?.stop()
        } catch (_: IllegalStateException) {
            // Already stopped
        }
        captureJob?.cancel()
        captureJob = null
    }

    /**
     * Stop capture and release the recorder so the next capture starts
     * with a fresh one.
     */
    fun resetCapture() {
        stopCapture()
        // Recreate the recorder lazily on next start so any partial
        // buffered bytes are flushed.
        try {
            // Capture is already stopped by this point, so only the release itself can throw.
            audioRecord?.release()
        } catch (_: Exception) {
            // Ignore
        }
        audioRecord = null
    }

    /**
     * Enqueue a playback chunk for the speaker. Ignored while the playback
     * engine is not running.
     */
    fun enqueuePlaybackPcm(pcmData: ByteArray) {
        // Chunks offered before start() or after stop() are discarded, not held for later.
        if (!isPlayingEngineRunning.get()) return
        playbackQueue.offer(pcmData)
    }

    /**
     * Flush the playback queue and the speaker buffer, discarding any
     * queued audio that hasn't played yet.
     */
    fun clearPlaybackQueue() {
        // The queue is emptied before the track is flushed, so no stale chunk is picked up after
        // the flush.
        playbackQueue.clear()
        try {
            val t = audioTrack
            if (t != null && t.state == AudioTrack.STATE_INITIALIZED) {
                t.stop()
                t.flush()
                // After stop() has cleared the flag, the track stays stopped.
                if (isPlayingEngineRunning.get()) {
                    // Re-arm so the next enqueue plays immediately.
                    t.play()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to flush AudioTrack", e)
        }
    }

    /**
     * Tear down the playback engine and de-route audio. Capture is
     * also stopped.
     */
    fun stop() {
        stopCapture()

        // The flag ends the drain loop, whose poll and blocking write do not react to cancel().
        isPlayingEngineRunning.set(false)
        playbackJob?.cancel()
        playbackJob = null
        // Clearing here keeps leftover chunks from playing on the next start().
        playbackQueue.clear()

        try {
            // AudioTrack.flush only discards data while the track is paused or stopped, which is
            // why pause comes first.
            audioTrack?.pause()
            audioTrack?.flush()
            audioTrack?.stop()
        } catch (_: IllegalStateException) {
            // Already stopped
        }

        // Undoes routeToBluetoothHfp: normal mode, no communication device, and SCO stopped.
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.clearCommunicationDevice()
        audioManager.stopBluetoothSco()
        routedToBluetooth = false
    }

    /** Release all audio resources. */
    fun release() {
        stop()
        try {
            audioRecord?.release()
        } catch (_: Exception) {
        }
        try {
            audioTrack?.release()
        } catch (_: Exception) {
        }
        audioRecord = null
        audioTrack = null
        // After cancellation, bridgeScope starts no new coroutines, so this bridge cannot be
        // started again.
        bridgeJob.cancel()
    }

    companion object {
        private const val TAG = "Weltevia"
    }
}
