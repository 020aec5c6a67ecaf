/*
 * Decodes queued encoded audio samples with an Android MediaCodec on background threads and passes
 * the decoded bytes to a sample listener. Samples given to enqueue wait in encodedPackets. An
 * InputFeeder job copies them into codec input buffers. An OutputDrainer job copies codec output
 * into decodedPackets. An OutputDelivery job hands those to the listener. Each job runs in its own
 * thread loop started by startJob, and release interrupts those threads and releases the codec
 * only after all of them have joined.
 */
package com.valvovik.sye.syeClient.audio

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Process
import com.valvovik.sye.syeClient.logging.Logger2
import com.valvovik.sye.syeClient.util.LogCategories
import com.valvovik.sye.syeClient.util.SyncQueue
import java.io.IOException
import java.util.Collections

@Suppress("DEPRECATION")
class AudioDecoder @Throws(IOException::class) constructor(mediaFormat: MediaFormat, playerNumber: Int, private val trackId: Long) : AudioOutput {
  internal val encodedPackets = SyncQueue<AudioSample>()
  private val decodedPackets = SyncQueue<AudioSample>()
  private var outputEnded = false
  internal val lock = Any()
  private var endRequested = false
  private val threads: MutableList<Thread> = Collections.synchronizedList(ArrayList())
  private val codec: MediaCodec
  /**
   * Each instance takes the next value of the shared counter, so two decoders on player 0 get the
   * suffixes "_P0_A1" and "_P0_A2".
   */
  private val logTag = "SyeAudioDecoder_P" + playerNumber + "_A" + decoderCount++
  private var trackFinishedListener: TrackFinishedListener? = null
  private val logger: Logger2

  init {
    logger = Logger2.factory.configureTag(logTag, LogCategories.LogCategory.Audio)
    // The !! throws if the format carries no MIME key; configure with no surface, no crypto and
    // flags 0 sets the codec up as a decoder, and start lets the jobs dequeue buffers at once.
    codec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME)!!)
    codec.configure(mediaFormat, null, null, 0)
    codec.start()
  }

  override fun release() {
    Logger2.verbose(logTag, "Kill threads requested")
    // Iterating a synchronizedList needs its own lock held, which also stops startJob from adding
    // a thread mid-loop.
    synchronized(threads) {
      for (thread in threads) {
        thread.interrupt()
      }
    }
    Logger2.verbose(logTag, "Threads interrupted")

    // Wait for all threads to finish in order to make sure no decoding takes place after codec.release() is called
    Thread {
      // Joining runs on a new thread so release returns without blocking its caller.
      synchronized(threads) {
        for (thread in threads) {
          try {
            thread.join()
          } catch (e: InterruptedException) {
            throw RuntimeException(e)
          }
        }
        logger.verbose(logTag, "All threads stopped. Releasing MediaCodec...")
        codec.release()
        logger.verbose(logTag, "MediaCodec released")
      }
    }.start()
  }

  override fun enqueue(encodedAudioPackage: AudioSample) {
    encodedPackets.enqueue(encodedAudioPackage)
  }

  override fun setCallback(audioTrackFinishedListener: TrackFinishedListener) {
    // Setting a listener also marks the end of input: once the encoded queue is empty, InputFeeder
    // sends end-of-stream.
    endRequested = true
    trackFinishedListener = audioTrackFinishedListener
  }

  internal fun startJob(name: String, job: Job) {
    val thread = Thread({
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
      // Thread.interrupted clears the flag, so the catch blocks re-interrupt to make this check
      // end the loop; a RuntimeException thrown while interrupted counts as shutdown, any other is
      // rethrown and ends the thread.
      while (!Thread.interrupted()) {
        try {
          job.execute()
          Thread.sleep(1)
        } catch (e: InterruptedException) {
          Thread.currentThread().interrupt()
        } catch (e: RuntimeException) {
          if (Thread.interrupted()) {
            Thread.currentThread().interrupt()
          } else {
            throw e
          }
        }
      }
      logger.verbose(logTag, "$name killed")
    }, "SyeAudioDecoder job thread: $name")
    // The thread is registered before it starts so a later release can interrupt and join it.
    threads.add(thread)
    thread.start()
  }

  interface TrackFinishedListener {
    fun onTrackFinished()
  }

  internal fun interface Job {
    @Throws(InterruptedException::class)
    fun execute()
  }

  internal inner class InputFeeder : Job {
    override fun execute() {
      if (!encodedPackets.isEmpty()) {
        try {
          // A timeout of 0 makes this non-blocking, and a sample is dequeued only once a free
          // input buffer exists, so no sample is taken without a place to put it.
          val inputBufferId = codec.dequeueInputBuffer(0)
          if (inputBufferId >= 0) {
            val encodedAudioPackage = encodedPackets.dequeue()!!
            if (encodedAudioPackage.trackId != trackId) logger.warn(logTag, "aAudioPackage trackId wrong, shouldn't happen")
            val codecInputBuffer = codec.inputBuffers[inputBufferId]
            // The position is read before put so the offset given to queueInputBuffer is where
            // this sample's bytes begin.
            val position = codecInputBuffer.position()
            codecInputBuffer.put(encodedAudioPackage.audioData)
            codec.queueInputBuffer(inputBufferId, position, encodedAudioPackage.audioData.size, encodedAudioPackage.presentationTimeMicros, 0)
          }
        } catch (e: IllegalStateException) {
          logger.warn(logTag, "decoder not in the executing state, shouldn't happen")
        }
      } else if (endRequested) {
        // Whatever happens here, the finally block throws, so the feeder thread ends after this
        // attempt.
        try {
          val inputBufferId = codec.dequeueInputBuffer(0)
          if (inputBufferId >= 0) {
            codec.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
          }
        } catch (e: IllegalStateException) {
          logger.warn(logTag, "decoder not in the executing state, shouldn't happen")
        } finally {
          // Input is finished, so this job stops
          throw InterruptedException()
        }
      }
    }
  }

  internal inner class OutputDrainer : Job {
    /**
     * One BufferInfo is reused for every call, so its flags describe the most recently dequeued
     * buffer.
     */
    private var bufferInfo = MediaCodec.BufferInfo()

    override fun execute() {
      try {
        val outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 0)
        if (outputBufferId >= 0) {
          val codecOutputBuffer = codec.outputBuffers[outputBufferId]
          codecOutputBuffer.position(bufferInfo.offset)
          // The bytes are copied into a fresh array so the codec buffer can be returned
          // immediately.
          val outputData = ByteArray(bufferInfo.size)
          codecOutputBuffer[outputData]
          codec.releaseOutputBuffer(outputBufferId, false)
          val decodedPackage = AudioSample(outputData, bufferInfo.presentationTimeUs, trackId)
          decodedPackets.enqueue(decodedPackage)
        } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          val outputFormat = codec.outputFormat
          logger.verbose(logTag, "outputFormat: $outputFormat")
        }
        // The end flag is checked after the buffer's data was queued, so the last decoded sample
        // is not lost before outputEnded lets OutputDelivery finish.
        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
          outputEnded = true
          throw InterruptedException()
        }
      } catch (e: IllegalStateException) {
        logger.warn(logTag, "decoder not in the executing state, shouldn't happen")
      }
    }
  }

  internal inner class OutputDelivery constructor(private val sampleListener: AudioOutput.SampleListener) : Job {
    @Throws(InterruptedException::class)
    override fun execute() {
      if (!decodedPackets.isEmpty()) {
        val decodedAudioPackage = decodedPackets.dequeue()!!
        if (decodedAudioPackage.trackId != trackId) logger.warn(logTag, "decodedAudioPackage trackId wrong, shouldn't happen")
        // Delivery empties decodedPackets first; only then does the end branch send a null sample
        // as the end marker and notify the finished listener.
        sampleListener.onSample(decodedAudioPackage.audioData, decodedAudioPackage.presentationTimeMicros)
      } else if (outputEnded) {
        sampleListener.onSample(null, 0)
        trackFinishedListener?.onTrackFinished()
      }
    }
  }

  override fun getPlaybackTimeMicros(): Long {
    return trackId
  }

  companion object {
    /**
     * This counter is shared by all instances and starts at 1.
     */
    private var decoderCount = 1
  }
}
