/*
 * Plays one player's audio: incoming frames go to a decoder, and the decoded output is timed
 * against the wall clock and written to an Android AudioTrack. A track change builds a
 * MediaFormat, waits for any current decoder to report it finished, then posts startDecoding to
 * the main thread. startDecoding creates a decoder, hands it the samples buffered in
 * pendingSamples and starts its three worker jobs. Each decoder gets an AudioReceiver that owns
 * one AudioTrack and releases both when the decoder signals end of stream with a null buffer. The
 * decoder and track lists are guarded by this object's monitor, shared by queueSample,
 * startDecoding, releaseDecoder and stopAudio; pendingSamples has its own lock, which the code
 * only ever takes inside that monitor.
 */
package com.valvovik.sye.syeClient.audio

import android.media.AudioFormat
import android.media.AudioFormat.CHANNEL_OUT_BACK_CENTER
import android.media.AudioFormat.CHANNEL_OUT_BACK_LEFT
import android.media.AudioFormat.CHANNEL_OUT_BACK_RIGHT
import android.media.AudioFormat.CHANNEL_OUT_FRONT_CENTER
import android.media.AudioFormat.CHANNEL_OUT_MONO
import android.media.AudioFormat.CHANNEL_OUT_STEREO
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.valvovik.sye.syeClient.exception.SyeException
import com.valvovik.sye.syeClient.generated.AudioFrame
import com.valvovik.sye.syeClient.generated.enums.AudioCodec
import com.valvovik.sye.syeClient.logging.Logger2
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener
import com.valvovik.sye.syeClient.util.LogCategories.LogCategory
import java.nio.ByteBuffer
import java.util.LinkedList

/**
 * Implements IAudioTrackListener so the player can say which track to play; playerNumber only
 * labels the log tag and is passed to each AudioDecoder.
 */
class SyeAudioManager(private val audioManager: AudioManager, playerNumber: Int) : IAudioTrackListener {
    private val playerNumber: Int = playerNumber

    /**
     * Most recently started decoder; restartTrack waits on it before starting the next one, and it
     * is set to null on stop or on a failed start.
     */
    private var decoder: AudioOutput? = null

    private val tag = "SyeAudioManager_P$playerNumber"

    /**
     * Every decoder started and not yet released; queueSample routes incoming samples through this
     * list.
     */
    private val decoders = ArrayList<AudioOutput>()
    /**
     * Output tracks created by AudioReceiver; removal from this list marks a track as released, so
     * releaseDecoder and stopAudio never release the same track twice.
     */
    val audioTracks = ArrayList<AudioTrack>()
    /**
     * Samples that arrived while no decoder accepted them; the next startDecoding moves them into
     * its decoder's queue.
     */
    private val pendingSamples = LinkedList<AudioSample>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val logger = Logger2.configureTag(tag, LogCategory.Audio)
    /**
     * Read only when a track is created, so a later change here does not reach tracks already
     * playing.
     */
    var volume : Float = 1f

    companion object {
        /**
         * Treats an SDK 25 preview build whose codename starts with 'O' as API 26, so the version
         * checks that use sdkVersion take the newer paths on it.
         */
        private val sdkVersion = if (Build.VERSION.SDK_INT == 25 && Build.VERSION.CODENAME[0] == 'O') 26 else Build.VERSION.SDK_INT
        /**
         * Eight-channel output mask for 7.1 content; before API 23 the two extra channels are
         * placed front left and right of center instead of side left and right.
         */
        private val maxChannelMask = if (sdkVersion < 23) {
                AudioFormat.CHANNEL_OUT_5POINT1 or AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER or AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER
            } else {
                AudioFormat.CHANNEL_OUT_5POINT1 or AudioFormat.CHANNEL_OUT_SIDE_LEFT or AudioFormat.CHANNEL_OUT_SIDE_RIGHT
            }

        /**
         * setVolume exists from API 21; older releases set both channels to the same gain.
         */
        fun setTrackVolume(track: AudioTrack, volume: Float) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                track.setVolume(volume)
            else
                track.setStereoVolume(volume, volume)
        }

        /**
         * Callable as a static method from Java; behaves the same as setTrackVolume.
         */
        @JvmStatic
        fun applyVolume(track: AudioTrack, volume:Float) {
            setTrackVolume(track, volume)
        }

        /**
         * Marks the stream as ADTS AAC-LC and builds the two-byte AudioSpecificConfig as csd-0: 5
         * bits object type, 4 bits frequency index, 4 bits channel configuration, then 3 zero
         * bits.
         */
        private fun configureAac(format: MediaFormat, sampleRate: Int, numChannels: Int): MediaFormat {
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            format.setInteger(MediaFormat.KEY_IS_ADTS, 1)

            // AAC channel configuration 7 means eight channels (7.1); counts 1 to 6 map to
            // themselves.
            val aacChannelMapIndex = if (numChannels == 8) 7 else numChannels

            val sampleRateTable = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
            var sampleRateIndex = -1
            // Only an exact match counts, so a rate missing from the table, such as 47999, leaves
            // the index at -1.
            sampleRateTable.forEachIndexed { i, v -> if (v == sampleRate) sampleRateIndex = i }
            if (sampleRateIndex == -1) // If the sample rate could not be matched to a known sample rate we use 96000
                sampleRateIndex = 0

            val audioConfig = ByteBuffer.allocate(2)
            val profile = 2 // AAC LC
            val freqIdx = sampleRateIndex
            val chanCfg = aacChannelMapIndex
            // Example for 48 kHz stereo: freqIdx 3 and chanCfg 2, so byte 0 is (2 shl 3) or 1 =
            // 0x11 and byte 1 is (1 shl 7) or (2 shl 3) = 0x90.
            audioConfig.put(0, (profile shl 3 or (freqIdx shr 1)).toByte())
            audioConfig.put(1, ((freqIdx and 1) shl 7 or (chanCfg shl 3)).toByte())
            format.setByteBuffer("csd-0", audioConfig)
            return format
        }
    }

    private fun createAudioTrack(encoding: Int, format: MediaFormat): AudioTrack {
        Logger2.info(tag, "getAudioTrack from format: $format")
        // Clamp the sample rate to the range 4 kHz - 192 kHz
        var sampleRate = 4000
        // A rate below 4000, such as 0, leaves sampleRate at 4000; 200000 becomes 192000; anything
        // in between is used as is.
        var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        if (rate >= sampleRate) {
            if (rate > 192000) {
                rate = 192000
            }
            sampleRate = rate
        }

        val audioChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // Holds an Android channel mask chosen from the channel count, not a count itself; fewer
        // than 1 or more than 8 channels throw.
        val numChannels = when (audioChannels) {
            1 -> CHANNEL_OUT_MONO
            2 -> CHANNEL_OUT_STEREO
            3 -> CHANNEL_OUT_STEREO or CHANNEL_OUT_FRONT_CENTER
            4 -> CHANNEL_OUT_STEREO or CHANNEL_OUT_BACK_LEFT or CHANNEL_OUT_BACK_RIGHT
            5 -> CHANNEL_OUT_STEREO or CHANNEL_OUT_BACK_LEFT or CHANNEL_OUT_BACK_RIGHT or CHANNEL_OUT_FRONT_CENTER
            6 -> AudioFormat.CHANNEL_OUT_5POINT1
            7 -> AudioFormat.CHANNEL_OUT_5POINT1 or CHANNEL_OUT_BACK_CENTER
            8 -> maxChannelMask
            else -> throw RuntimeException("$audioChannels audio channels in one track not yet implemented.")
        }
        // On the NVIDIA "foster" device up to API 23, 3- and 5-channel tracks are opened as 5.1
        // and 7-channel tracks with the eight-channel mask; everywhere else the mask matches the
        // channel count.
        val channelMapping = if (sdkVersion <= 23 && Build.DEVICE == "foster" && Build.MANUFACTURER == "NVIDIA") {
            //Some NVIDA devices needs a channel configuration not similar with the track's layout
            when (audioChannels) {
                3, 5 -> AudioFormat.CHANNEL_OUT_5POINT1
                7 -> maxChannelMask
                else -> numChannels
            }
        } else {
            numChannels
        }

        // getMinBufferSize returns a negative error code for an unsupported combination; the track
        // is opened in streaming mode with twice the minimum buffer.
        var minSize = AudioTrack.getMinBufferSize(sampleRate, channelMapping, encoding)
        if (minSize < 0) {
            throw RuntimeException("SampleRate: $sampleRate not supported!")
        }
        val audioTrack = AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                channelMapping,
                encoding, minSize * 2, AudioTrack.MODE_STREAM)

        audioTrack.attachAuxEffect(-1)
        return audioTrack
    }

    /**
     * Per-decoder sink for decoded output: owns one AudioTrack, paces writes so each sample plays
     * near its presentation time, and tears down decoder and track at end of stream.
     */
    inner class AudioReceiver(decoder: AudioOutput, syeAudioTrack: ISyeAudioTrack, format: MediaFormat) : AudioOutput.SampleListener {
        private val decoder = decoder
        private var mediaFormat = format
        private var started = false
        private var latencyUs = 0
        private var codecType = AudioFormat.ENCODING_PCM_16BIT
        private val sampleRate = syeAudioTrack.sampleRate
        private val channelCount = syeAudioTrack.numChannels
        /**
         * Property initializers run in declaration order, so mediaFormat is already set and
         * latencyUs already 0 when createTrack runs; moving latencyUs below this line would reset
         * the measured latency to 0.
         */
        private val audioTrack = createTrack(syeAudioTrack)

        /**
         * The track is registered right after creation so stopAudio can release it; codecType uses
         * the same lookup as createTrack and stays 16-bit PCM before API 21.
         */
        init {
        audioTracks.add(audioTrack)
        if (sdkVersion >= Build.VERSION_CODES.P)
            codecType = WrappedAudioTrack.getAudioTypeIdApi28(syeAudioTrack)!!
        else if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            codecType = WrappedAudioTrack.getAudioTypeId(syeAudioTrack)!!
        }

        private fun createTrack(syeTrack: ISyeAudioTrack): AudioTrack {
            var encoding = AudioFormat.ENCODING_PCM_16BIT
            if (sdkVersion >= Build.VERSION_CODES.P)
                encoding = WrappedAudioTrack.getAudioTypeIdApi28(syeTrack)!!
            else if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
                encoding = WrappedAudioTrack.getAudioTypeId(syeTrack)!!

            val track = createAudioTrack(encoding, mediaFormat)
            // A track that failed to initialize is released here, because it never enters
            // audioTracks and nothing else would release it.
            if (track.state != AudioTrack.STATE_INITIALIZED) {
                val state = track.state
                track.release()
                throw RuntimeException("AudioTrack has wrong state: $state")
            }
            applyVolume(track, volume)
            track.play()

            // getLatency is called by reflection; its millisecond result is scaled to
            // microseconds, and on any failure latencyUs stays 0.
            try {
                latencyUs =
                    ((AudioTrack::class.java.getMethod("getLatency").invoke(track)) as Int) * 1000
            } catch (e: Exception) {
                e.printStackTrace()
                Logger2.debug(tag, "getLatency reflexion exception ${e.message}")
            }

            return track
        }

        override fun onSample(buffer: ByteArray?, presentationTimeMicros: Long) {
            // A null buffer marks end of stream, so the decoder and this track are released.
            if (buffer == null) {
                return releaseDecoder(decoder, audioTrack)
            } else {
                // Playing time of a 16-bit PCM buffer, with bytes per millisecond computed in
                // integer math as channelCount*2*sampleRate/1000. Example: 3840 bytes of 48 kHz
                // stereo is 3840 / 192 = 20 ms, so 20000 µs.
                var delayUs = (buffer.size.toDouble() / (channelCount*2*sampleRate/1000) * 1000.0).toInt()
                if (codecType != AudioFormat.ENCODING_PCM_16BIT)
                {
                    // Only PCM samples add the duration of the buffer to the target time
                    delayUs = 0
                }
                // Wall-clock time in microseconds at which this buffer would finish playing if it
                // were written now.
                val targetTimeUs = System.nanoTime() / 1000L + latencyUs + delayUs

                // Output starts with the first sample that is not late; late samples before it are
                // dropped.
                if (!started) {
                    started = presentationTimeMicros >= targetTimeUs
                }
                // After the start, a late sample is still dropped rather than written.
                if (started && presentationTimeMicros >= targetTimeUs) {
                    // Waits out the remaining lead, converted from microseconds to milliseconds,
                    // so a 25000 µs lead sleeps 25 ms.
                    Thread.sleep((presentationTimeMicros - targetTimeUs) / 1000)
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // From API 23 the write blocks until the whole buffer is queued.
                            audioTrack.write(buffer, 0, buffer.size, AudioTrack.WRITE_BLOCKING)
                        } else {
                            audioTrack.write(buffer,0,buffer.size)
                        }
                    } else {
                        audioTrack.write(buffer,0,buffer.size)
                    }
                }
            }
        }
    }

    /**
     * Run on the main thread through mainHandler; creates the decoder, hands it the buffered
     * samples, attaches an AudioReceiver and starts its jobs.
     */
    private fun startDecoding(mediaFormat: MediaFormat, syeTrack: ISyeAudioTrack) {
        try {
            val d = AudioDecoder(mediaFormat, playerNumber, syeTrack.trackId)

            // Lock order is pendingSamples, then the decoder's lock. Buffered samples are
            // copied to the new decoder and then cleared.
            synchronized(this) {
                synchronized(pendingSamples) {
                    synchronized(d.lock) {
                        // The decoder gets a copy of the list, so clearing pendingSamples
                        // afterwards does not empty the decoder's queue.
                        d.encodedPackets.setQueue(LinkedList<AudioSample?>(pendingSamples))
                    }
                    pendingSamples.clear()
                }

                // Registered under the same lock queueSample holds, so samples arriving meanwhile
                // wait until the hand-over is done.
                decoders.add(d)
            }
            // Building the receiver creates and starts the AudioTrack, so a track failure lands in
            // the catch below.
            val listener = AudioReceiver(d, syeTrack, mediaFormat)
            this.decoder = d
            // The three jobs feed encoded packets in, drain decoded output, and deliver that
            // output to the receiver.
            d.startJob("InputBufferThread", d.InputFeeder())
            d.startJob("OutputBufferThread", d.OutputDrainer())
            d.startJob("OutputQueueThread", d.OutputDelivery(listener))
            Logger2.verbose(tag, "audio started")
        } catch (e: Exception) {
            // Any failure leaves no current decoder and is logged.
            decoder = null
            e.printStackTrace()
            Logger2.debug(tag, "audio start failed: ${e.message}")
        }
    }

    private fun releaseDecoder(decoder: AudioOutput?, audioTrack: AudioTrack) {
        // Runs on the decoder's output thread: under the lock that stopAudio takes, and only for a
        // track that stopAudio has not released already.
        synchronized(this) {
            if (decoder != null && audioTracks.remove(audioTrack)) {
                decoder.release()
                decoders.remove(decoder)
                audioTrack.pause()
                audioTrack.flush()
                audioTrack.release()
            }
        }
    }

    private fun clearInputBuffer() {
        synchronized(pendingSamples) {
            pendingSamples.clear()
        }
    }
    /**
     * Releases every decoder and track and drops buffered samples; the lists are cleared, so a
     * later releaseDecoder for one of these tracks finds nothing to do.
     */
    fun stopAudio() {
        synchronized(this) {
            Logger2.verbose(tag, "stopAudio")
            decoders.forEach {d -> d.release() }
            decoders.clear()
            decoder = null
            audioTracks.forEach { track ->
                track.pause()
                track.flush()
                track.release()
            }
            audioTracks.clear()
            clearInputBuffer()
        }
    }

    /**
     * Picks a MIME type from the codec name: AC3, EC3 and AC4 are set up as audio/raw, and any
     * other name except AAC throws.
     */
    private fun restartTrack(syeTrack: ISyeAudioTrack) {
        synchronized(this) {
            val type = when {
                syeTrack.codecName == AudioCodec.AAC.name -> MediaFormat.MIMETYPE_AUDIO_AAC
                syeTrack.codecName == AudioCodec.AC3.name -> "audio/raw"
                syeTrack.codecName == AudioCodec.EC3.name -> "audio/raw"
                syeTrack.codecName == AudioCodec.AC4.name -> "audio/raw"
                else -> null
            } ?: throw SyeException("Unsupported audio codec: ${syeTrack.codecName}")

            val sampleRate = syeTrack.sampleRate
            val numChannels = syeTrack.numChannels
            val bitRate = syeTrack.bitrate

            val mediaFormat = MediaFormat.createAudioFormat(type, sampleRate, numChannels)
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)

            // Only AAC gets codec-specific data.
            val format = if (type == MediaFormat.MIMETYPE_AUDIO_AAC) configureAac(mediaFormat, sampleRate, numChannels) else mediaFormat

            // With a decoder running, the new one starts only after the old one reports its track
            // finished; in both cases startDecoding runs on the main thread.
            if (decoder != null) {
                decoder!!.setCallback(object : AudioDecoder.TrackFinishedListener {
                    override fun onTrackFinished() {
                        mainHandler.post(object : Runnable {
                            override fun run() {
                                startDecoding(format, syeTrack)
                            }
                        })
                    }
                })
            } else {
                mainHandler.post(object : Runnable {
                    override fun run() {
                        startDecoding(format, syeTrack)
                    }
                })
            }
        }
    }

    /**
     * Runs under this object's lock, so it cannot interleave with a decoder being added in
     * startDecoding or removed in stopAudio.
     */
    fun queueSample(sample: AudioFrame) {
        synchronized(this) {
            if (AudioCodec.parseValue(sample.codec.value) == AudioCodec.Undefined) {
                throw IllegalArgumentException("audio sample type is not supported")
            }

            val audioSample = AudioSample(sample.data, sample.localTimeMicros, sample.trackId)

            // The sample goes to the first matching decoder; if none matches, it waits in
            // pendingSamples for the next decoder to start.
            var sent = false
            for (d in decoders) {
                if (d.getPlaybackTimeMicros() == audioSample.trackId) {
                    d.enqueue(audioSample)
                    sent = true
                    break
                }
            }
            if (!sent) {
                synchronized(pendingSamples) {
                    pendingSamples.offer(audioSample)
                }
            }
        }
    }

    /**
     * Only the new track is used; the previous one is not consulted.
     */
    override fun onAudioTrackChange(from: ISyeAudioTrack?, to: ISyeAudioTrack) {
        restartTrack(to)
    }

    override fun onAudioTracks(audioTracks: List<ISyeAudioTrack>) {
    }
}
