/*
 * Runs a two-way voice link for one numbered audio session between the phone and the desktop.
 * start saves the current audio mode and speakerphone state and switches to communication mode. It
 * then opens a 48 kHz mono 16-bit AudioTrack and/or AudioRecord and hands each to its own
 * StreamWorker thread. Desktop audio arrives through offerSpeakerPcm into a three-slot queue that
 * the speaker worker reads. stop tears the devices and threads down and restores the saved audio
 * settings. start always calls stop first, and both are synchronized so setup and teardown cannot
 * interleave.
 */
package app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import androidx.core.content.ContextCompat
import com.ralvovan.controlpad.MainActivity
import java.util.concurrent.LinkedBlockingDeque

class AudioSession(
    val activity: MainActivity,
    @JvmField
    val callback: ForwardingFunction
) {
    val audioManager =
        activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Zero means no active session; start accepts only ids from 1 to 0xFFFFFFFF.
     */
    @JvmField
    @Volatile var session = 0L
    @JvmField
    @Volatile var capturing = false
    @JvmField
    @Volatile var playing = false
    @JvmField
    @Volatile var sentFrames = 0L
    /**
     * Counts 16-bit samples, not bytes. A 1920-byte chunk adds 960, which is 20 ms at 48 kHz.
     */
    @Volatile var receivedFrames = 0L
    var droppedFrames = 0L
    /**
     * Holds at most three chunks, each paired with its System.nanoTime arrival time.
     */
    @JvmField
    val queue = LinkedBlockingDeque<Pair<Long, ByteArray>>(3)
    var microphone: AudioRecord? = null
    var speaker: AudioTrack? = null
    var echoCanceler: AcousticEchoCanceler? = null
    var microphoneThread: Thread? = null
    var speakerThread: Thread? = null
    var savedAudioMode: Int? = null
    var savedSpeakerphone: Boolean? = null
    var savedRoute: Int? = null

    /**
     * The desktop's audio for the phone speaker (media channel 6): PCM s16le mono 48 kHz for audio
     * session sessionId, the unsigned 32-bit id carried in the packet. It is queued with its
     * arrival time, which the speaker worker (StreamWorker mode 0) uses to drop chunks older than
     * 60 ms. Chunks for another session, or while the speaker is off, are dropped; when the queue
     * is full the oldest chunk goes, so playback stays close to live.
     */
    fun offerSpeakerPcm(sessionId: Int, pcm: ByteArray) {
        // Reads the volatile once, so every check below compares against the same value even if
        // stop clears it concurrently.
        val current = session
        // The mask reads the packet id as unsigned. For example, -1 becomes 4294967295, the
        // largest id start accepts.
        if (current == 0L || !playing || (sessionId.toLong() and 0xFFFF_FFFFL) != current) return
        receivedFrames += pcm.size / 2
        val chunk = Pair(System.nanoTime(), pcm)
        // offerLast fails only while the queue is full. Each retry removes the oldest chunk, and a
        // drop is counted only when something was actually removed.
        while (!queue.offerLast(chunk)) {
            if (queue.pollFirst() != null) droppedFrames++
        }
    }

    @Synchronized
    fun start(session: Long, capture: Boolean, play: Boolean) {
        // Releasing any previous devices and threads first lets start be called again without
        // leaking them.
        stop()
        // Runs after stop, so a rejected id leaves everything stopped and throws
        // IllegalArgumentException.
        require(session in 1..0xFFFF_FFFFL) { "Invalid audio session" }
        this.session = session
        sentFrames = 0
        receivedFrames = 0
        droppedFrames = 0
        // With neither direction, the session id is recorded but the audio mode is left untouched.
        if (!capture && !play) return
        try {
            // Saved before any change so stop can put the mode and speakerphone back.
            savedAudioMode = audioManager.mode
            savedSpeakerphone = audioManager.isSpeakerphoneOn
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = true
            if (play) {
                val minimum = AudioTrack.getMinBufferSize(
                    48000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                // getMinBufferSize returns a negative error code when the sample rate or format is
                // unsupported.
                check(minimum > 0) { "This audio route does not support 48 kHz voice playback" }
                // The buffer is at least 3840 bytes, which is 1920 samples or 40 ms at 48 kHz mono
                // 16-bit.
                speaker = AudioTrack(
                    AudioManager.STREAM_VOICE_CALL,
                    48000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minimum, 3840),
                    AudioTrack.MODE_STREAM
                )
                check(speaker?.state == AudioTrack.STATE_INITIALIZED) { "Phone speaker could not start" }
                // Set before the worker starts, so offerSpeakerPcm accepts chunks as soon as the
                // thread runs.
                playing = true
                speakerThread = Thread(StreamWorker(this, session, speaker!!, 0), "wingdeck-speaker").also(Thread::start)
            }
            if (capture) {
                // A missing permission throws here, and the catch below turns that into a full
                // stop before rethrowing.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                    throw SecurityException("Allow microphone access on your phone before enabling camera audio")
                }
                val minimum = AudioRecord.getMinBufferSize(
                    48000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                check(minimum > 0) { "This microphone does not support 48 kHz voice capture" }
                // The buffer is at least 1920 bytes, which is 20 ms of mono 16-bit audio.
                microphone = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    48000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minimum, 1920)
                )
                check(microphone?.state == AudioRecord.STATE_INITIALIZED) { "Phone microphone could not start" }
                if (AcousticEchoCanceler.isAvailable()) {
                    // The canceler is tied to the recorder's audio session id. If create returns
                    // null, none is kept.
                    echoCanceler = AcousticEchoCanceler.create(microphone!!.audioSessionId)?.also { it.enabled = true }
                }
                microphone?.startRecording()
                // startRecording can return without recording, so the recording state is checked
                // explicitly.
                check(microphone?.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "Phone microphone could not record" }
                capturing = true
                microphoneThread = Thread(StreamWorker(this, session, microphone!!), "wingdeck-microphone").also(Thread::start)
            }
        } catch (error: Exception) {
            // Rolls back any device or thread already opened and restores the audio mode, then
            // rethrows the original error.
            stop()
            throw error
        }
    }

    @Synchronized
    fun stop() {
        // Cleared first so offerSpeakerPcm rejects new chunks from this point on.
        session = 0
        capturing = false
        playing = false
        savedRoute = null
        queue.clear()
        // Errors are swallowed so teardown continues even when a device is in a bad state.
        try {
            microphone?.stop()
        } catch (e: Exception) {
        }
        try {
            speaker?.pause(); speaker?.flush(); speaker?.stop()
        } catch (e: Exception) {
        }
        // Waits at most 250 ms per thread. The references are dropped and the devices released
        // whether or not the threads have ended.
        microphoneThread?.join(250)
        speakerThread?.join(250)
        microphoneThread = null
        speakerThread = null
        microphone?.release()
        microphone = null
        speaker?.release()
        speaker = null
        echoCanceler?.release()
        echoCanceler = null
        // The old values are restored only while the settings still hold what start set. Values
        // changed by anything else in the meantime are left alone.
        if (audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) {
            savedAudioMode?.let { audioManager.mode = it }
        }
        if (audioManager.isSpeakerphoneOn) {
            savedSpeakerphone?.let { audioManager.isSpeakerphoneOn = it }
        }
        savedAudioMode = null
        savedSpeakerphone = null
    }
}
