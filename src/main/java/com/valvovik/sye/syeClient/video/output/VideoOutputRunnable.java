/*
 * Drains decoded frames from a MediaCodec on a dedicated thread and paces their release to the
 * output surface against each frame's presentation timestamp, which is compared directly with
 * System.nanoTime() in microseconds. While decoderActive is false the loop only sleeps; once it is
 * true, each pass dequeues one output buffer and either renders it, releases it undrawn, or
 * handles a format change. The wait before a release comes from the frame's pts, the time of the
 * last render and three quarters of the pts step between frames. Two pacing variants are chosen by
 * the useNewRender flag. Playback start, format change and decoder failure are reported to the
 * handler as Bundle messages keyed by "action", and any report other than playback start also ends
 * the loop.
 */
package com.valvovik.sye.syeClient.video.output;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.valvovik.sye.syeClient.logging.Logger2;
import com.valvovik.sye.syeClient.util.LogCategories;
import com.valvovik.sye.syeClient.video.decoder.listener.VideoFormatListener;

/**
 * Designed to run on its own thread, while another thread sets codec and then flips decoderActive.
 */
public final class VideoOutputRunnable implements Runnable {
    private final Logger2 logger;
    private final String tag;
    private final VideoFormatListener listener;
    private final int index;
    /**
     * Loop flag: set true when run starts and cleared by sendAction for any action except playback
     * start, so the loop stops after the current pass.
     */
    boolean running;
    /**
     * Set when a frame is dequeued after its pts. In the old path the first late frame renders at
     * once and later late frames are paced.
     */
    private boolean behindSchedule;
    /**
     * Pts in microseconds of the previous frame, used as the base for ptsDiffMs.
     */
    private long lastPts;
    /**
     * Holds microseconds when seeded from the first frame, then milliseconds once a frame is
     * rendered.
     */
    private long renderedPts;
    /**
     * Time in milliseconds on the System.nanoTime clock of the last rendered release, 0 before the
     * first render.
     */
    private long lastRenderTime;
    private Handler handler;
    /**
     * The first output format change is treated as expected; any later one turns on fastForward in
     * the new path.
     */
    private boolean firstFormatChange = true;
    private boolean fastForward = false;
    /**
     * Alternates between 0 and 1 to decide which late frame is dropped in the new path.
     */
    private int dropCounter = 0;
    /**
     * Set from outside the class and called without a null check on dequeue, so it must be
     * assigned before decoderActive becomes true.
     */
    MediaCodec codec;
    /**
     * Active polls since the last heartbeat log; reset after more than 2000.
     */
    long outputPollCount;
    /**
     * Volatile because it is written by another thread; while false the loop sleeps 10 ms per pass
     * instead of touching the codec.
     */
    public volatile boolean decoderActive;
    public boolean firstFrameRendered;
    /**
     * Frame timing statistics below are averaged and reset every 1000 frames.
     */
    private long lastFrameNanos;
    private long totalRenderNanos;
    private long frameCount;
    private long sleepCount;
    private long totalSleepMs;
    private long lastReleaseTime;
    private boolean useNewRender;
    // Last seen pts in ms
    static long lastRenderedMs = 0;

    /**
     * postfix only distinguishes the log tag; index is fixed at 0.
     */
    public VideoOutputRunnable(int postfix, Handler handler, VideoFormatListener listener, boolean useNewRender) {
        this.index = 0;
        this.tag = "VideoOutput_" + postfix;
        this.logger = Logger2.configureTag(this.tag, LogCategories.LogCategory.Video);
        this.handler = handler;
        this.decoderActive   = false;
        this.firstFrameRendered = false;
        this.totalRenderNanos = 0;
        this.lastFrameNanos   = 0;
        this.frameCount = 0;
        this.totalSleepMs = 0;
        this.sleepCount = 0;
        this.lastReleaseTime = 0;
        this.useNewRender = useNewRender;
        this.listener = listener;
    }

    // Any action other than playback start stops the render loop
    private void sendAction(String method) {
        if (!method.equals("VIDEO_PLAYBACK_STARTED")) this.running = false;
        // The message carries no what code, so the handler must read the "action" string from the
        // Bundle.
        Bundle bundle = new Bundle();
        bundle.putString("action", method);
        Message msg = new Message();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Unlike sendAction, this never stops the loop.
     */
    private void sendActionWithSize(String method, int width, int height) {
        Bundle bundle = new Bundle();
        bundle.putString("action", method);
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        Message msg = new Message();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    
    @Override
    public final void run() {
        Logger2.verbose(tag, "VideoOutputRunnable thread: starting");
        this.running = true;

        this.outputPollCount = 0;
        lastRenderTime = 0;
        behindSchedule = false;

        // Counts passes made while the decoder is inactive, for the idle heartbeat log.
        long idlePollCount = 0;

        while (this.running) {
            // Every break frame ends only the current pass, so the heartbeat checks after the
            // block still run.
            frame: {
            int status;
            if (!decoderActive) {
                idlePollCount++;
                try { Thread.sleep(10); } catch (InterruptedException ex) { /* continue */ }
                break frame;
            }
            outputPollCount++;

            // bufferInfo gets populated by MediaCodec for each frame, it contains the length (in bytes), offset (in bytes) and the presentation time stamp in us.
            MediaCodec.BufferInfo bufferInfo;
            if(this.useNewRender) {
                bufferInfo = new MediaCodec.BufferInfo();
                try {
                    // The timeout is 1000 microseconds, so an empty decoder costs at most about 1
                    // ms per pass.
                    status = codec.dequeueOutputBuffer(bufferInfo, 1000);
                } catch (IllegalStateException ex) {
                    Logger2.debug(tag, "renderOutput: "+"Error dequeueOutputBuffer msg=" + ex.getStackTrace());
                    ex.printStackTrace();
                    sendAction("VIDEO_DECODER_FAILED");
                    break frame;
                } catch (Throwable ex) {
                    Logger2.debug(tag, "renderOutput: "+"Error dequeueOutputBuffer msg=");
                    sendAction("VIDEO_DECODER_FAILED");
                    break frame;
                }

                if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    break frame;
                } else if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    break frame;
                } else if (status >= 0) {
                    long pts = bufferInfo.presentationTimeUs;
                    // Example: a pts of 5,000,040,000 µs gives ptsTimeMS 5,000,040.
                    long ptsTimeMS = pts / 1000;
                    if (pts == 0) {
                        sendAction("VIDEO_DECODER_FAILED");
                    }
                    // Pts values are taken to be on this same clock, since they are compared
                    // directly with it.
                    long currentTimeMicroSec = System.nanoTime() / 1000;
                    long currentTimeMS = currentTimeMicroSec / 1000;
                    // Seeding lastPts with the first pts makes ptsDiffMs 0 for the first frame.
                    if (!firstFrameRendered) {
                        Logger2.info(tag, "First decoded image is received at time=" + currentTimeMS + "ms");
                        renderedPts = pts;
                        lastPts = pts;
                    }

                    // Three quarters of the pts step since the previous frame, in ms
                    long ptsDiffMs = ((pts - lastPts)*3/4) / 1000;
                    // With frames 40,000 µs apart, ptsDiffMs is 40000*3/4/1000 = 30, so the pacing
                    // target is 30 ms after the previous render.
                    long adjustedSleep = 0;

                    // The field is static, so it is shared by every instance of this class.
                    if(ptsTimeMS != lastRenderedMs) {
                        lastRenderedMs = ptsTimeMS;
                    }

                    boolean releaseBuffer;

                    // A pts going backwards is not rendered
                    if(pts < lastPts) {
                        Logger2.debug(tag, "pts older than the last rendered one, shouldn't happen - pts="+pts+" previousPts="+lastPts);
                        // The buffer is still released, just not drawn, and lastPts keeps the
                        // newer value.
                        releaseBuffer = false;
                    } else {
                        releaseBuffer = true;
                        lastPts = pts;

                        if (pts >= currentTimeMicroSec) {
                            behindSchedule = false;

                            // The frame is due at or after the paced time: sleep until its pts
                            if(ptsTimeMS >= lastRenderTime + ptsDiffMs) {
                                // Example: ptsTimeMS 1050, now 1000, lastRenderTime 990 and
                                // ptsDiffMs 30 give 1050 >= 1020, so the sleep is 50 ms.
                                adjustedSleep = ptsTimeMS - currentTimeMS;

                            // Otherwise sleep until the paced time
                            } else {
                                // Example: ptsTimeMS 1015 is below 1020, so with now 1000 the
                                // sleep is 1020 - 1000 = 20 ms.
                                if(currentTimeMS < lastRenderTime + ptsDiffMs) {
                                    adjustedSleep = lastRenderTime + ptsDiffMs - currentTimeMS;
                                }
                            }
                            // We are late, catch up
                        } else {
                            // Without fastForward, a late frame arriving under 5 ms after the last
                            // render waits a fixed 5 ms.
                            if(!fastForward && currentTimeMS - lastRenderTime < 5) {
                                adjustedSleep = 5;
                                Logger2.verbose(tag, "very fast forward");
                            } else {
                                // With fastForward, late frames are spaced by ptsDiffMs instead.
                                if(fastForward && currentTimeMS < lastRenderTime + ptsDiffMs) {
                                    adjustedSleep = lastRenderTime + ptsDiffMs - currentTimeMS;
                                    Logger2.verbose(tag, "smooth fast forward");
                                }
                            }

                            if (!behindSchedule) behindSchedule = true;

                            if(!firstFrameRendered) {
                                // The first frame is always shown at once, however late it is.
                                adjustedSleep = 0;
                            } else if (currentTimeMS > ptsTimeMS + (1000/50)) {
                                // Frame is more than 20 ms late
                                if (dropCounter == 0) {
                                    // 1000/50 is 20 ms. A frame this late with the counter at 0 is
                                    // released undrawn and the counter becomes 1.
                                    Logger2.warn(tag, "dropping frame: pts older than now from -" + (currentTimeMicroSec - pts) / 1000 + " ms / time since last rendered frame: " + (currentTimeMS - lastRenderTime) + " ms");
                                    dropCounter = 1;
                                    adjustedSleep = 0;
                                    releaseBuffer = false;
                                } else {
                                    // A late frame met with the counter at 1 is rendered and the
                                    // counter returns to 0, so in a run of late frames every other
                                    // one is dropped.
                                    dropCounter++;
                                    if (dropCounter > 0) {
                                        dropCounter = 0;
                                    }
                                }
                            }
                        }
                    }

                    // Sleeping for more than 3s is treated as a decoder failure
                    if(firstFrameRendered && adjustedSleep > 3000) {
                        // The failure report stops the loop only after this pass, so this frame
                        // still sleeps and is released.
                        Logger2.warn(tag, "renderOutput: " + "abnormal sleep period " + adjustedSleep + " ms");
                        sendAction("VIDEO_DECODER_FAILED");
                    }

                    // An interrupt just cuts the wait short and the frame is released anyway.
                    if(adjustedSleep > 0) {
                        try {
                            totalSleepMs += adjustedSleep;
                            sleepCount++;
                            Thread.sleep(adjustedSleep);
                        } catch (InterruptedException e) { }
                    }

                    // Measures the time between consecutive releases, including any sleep.
                    totalRenderNanos += (System.nanoTime() - lastFrameNanos);
                    lastFrameNanos = System.nanoTime();
                    frameCount++;

                    // After 1000 frames the averages are logged, nanoseconds divided by 1,000,000
                    // to give ms, and all counters are reset.
                    if (frameCount > 999) {
                        Logger2.verbose(tag, "Average rendertime ms per frame = " + totalRenderNanos / frameCount / 1000000);
                        Logger2.verbose(tag, "Average sleeptime ms per frame = " + totalSleepMs / frameCount);
                        Logger2.verbose(tag, "Average sleepcounter = " + sleepCount);
                        totalRenderNanos = 0;
                        frameCount = 0;
                        totalSleepMs = 0;
                        sleepCount = 0;
                    }
                    try {
                        long nano = System.nanoTime();
                        long micro = nano / 1000;
                        // nowMS is on the same clock as currentTimeMS, so lastRenderTime stays
                        // comparable with later frames.
                        long nowMS = micro / 1000;

                        if(releaseBuffer) {
                            renderedPts      = ptsTimeMS;
                            lastRenderTime   = nowMS;
                            if (codec != null) {
                                // Passing true sends the buffer to the surface configured on the
                                // codec.
                                codec.releaseOutputBuffer(status, true);
                            }

                            if (firstFrameRendered == false) {
                                // Sent once, on the first rendered frame; it does not stop the
                                // loop.
                                sendAction("VIDEO_PLAYBACK_STARTED");

                                Logger2.verbose(tag, "renderOutput: " + "First NAL Released with pts=" + ptsTimeMS + " now=" + nowMS);

                                firstFrameRendered=true;
                            }
                        } else {
                            Logger2.verbose(tag, "renderOutput: " + "not rendering");
                            // Passing false hands the buffer back to the codec without displaying
                            // it, which is still needed to free it.
                            codec.releaseOutputBuffer(status, false);
                        }

                        lastReleaseTime = nowMS;
                    } catch (IllegalStateException ex) {
                        Logger2.debug(tag, "renderOutput: " + "Error releaseOutputBuffer msg=" + ex.getStackTrace());
                        // A failed release is reported, which ends the loop after this pass.
                        sendAction("VIDEO_DECODER_FAILED");
                    }
                } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The first format change is expected; later ones enable fast-forward pacing
                    if(firstFormatChange) {
                        firstFormatChange = false;
                    }else {
                        fastForward = true;
                    }

                    // 263 "width" and "height" are used only when the matching crop keys are
                    // absent.
                    MediaFormat newFormat = codec.getOutputFormat();
                    int width  = newFormat.getInteger("width");   // set by MediaFormat in native layer
                    if (newFormat.containsKey("crop-left") && newFormat.containsKey("crop-right")) {
                        // Crop bounds are inclusive: crop-left 0 and crop-right 1919 give a width
                        // of 1920.
                        width = newFormat.getInteger("crop-right") + 1 - newFormat.getInteger("crop-left");
                    }
                    int height = newFormat.getInteger("height");   // set by MediaFormat in native layer
                    if (newFormat.containsKey("crop-top") && newFormat.containsKey("crop-bottom")) {
                        height = newFormat.getInteger("crop-bottom") + 1 - newFormat.getInteger("crop-top");
                    }
                    Logger2.info(tag, "#### INFO_OUTPUT_FORMAT_CHANGED width="+width+" height="+height+" pts="+bufferInfo.presentationTimeUs);

                    // The size goes both to the handler and directly to the listener, both called
                    // on this thread.
                    sendActionWithSize("VIDEO_FORMAT_CHANGED", width, height);
                    this.listener.onVideoSizeChanged(width, height);
                } else {
                    // Any other negative status counts as a decoder failure.
                    Logger2.debug(tag, "renderOutput: " + "Decoder unknown error status=" + status);
                    sendAction("VIDEO_DECODER_FAILED");
                }

            } else { // Old render path
                // The old path has no fast-forward mode and no alternating drop.
                MediaCodec.BufferInfo codecBuffer = new MediaCodec.BufferInfo();

                try {
                    status = codec.dequeueOutputBuffer(codecBuffer, 1000);

                    if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if(outputPollCount > 2000) {
                            // Only logged when the poll count has passed 2000 before the heartbeat
                            // reset.
                            Logger2.info(tag, "oldRenderOutput: " + "no output more than 2000 times, " + (status == MediaCodec.INFO_TRY_AGAIN_LATER ? "MediaCodec.INFO_TRY_AGAIN_LATER" : "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED"));
                        }
                        break frame;
                    } else if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        if(outputPollCount > 2000) {
                            Logger2.info(tag, "oldRenderOutput: " + "no output more than 2000 times, " + (status == MediaCodec.INFO_TRY_AGAIN_LATER ? "MediaCodec.INFO_TRY_AGAIN_LATER" : "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED"));
                        }
                        break frame;
                    }
                } catch (IllegalStateException ex) {
                    Logger2.debug(tag, "oldRenderOutput: "+"Error dequeueOutputBuffer msg=" + ex.getStackTrace());
                    ex.printStackTrace();
                    sendAction("VIDEO_DECODER_FAILED");
                    break frame;
                } catch (Throwable ex) {
                    Logger2.debug(tag, "oldRenderOutput: "+"Error dequeueOutputBuffer msg=");
                    sendAction("VIDEO_DECODER_FAILED");
                    break frame;
                }

                // Statuses from 0 upward are buffer indexes to release.
                if (status >= 0) {
                    long pts = codecBuffer.presentationTimeUs;
                    if (pts == 0) {
                        sendAction("VIDEO_DECODER_FAILED");
                    }

                    long currentTimeMicroSec = System.nanoTime() / 1000;
                    long currentTimeMS = currentTimeMicroSec / 1000;

                    if (!firstFrameRendered) {
                        Logger2.info(tag, "oldRenderOutput: " + "First image Received at time=" + currentTimeMS + "ms");
                        renderedPts = pts;
                        lastPts = pts;
                    }

                    // Three quarters of the pts step since the previous frame, in ms
                    long ptsDiffMs = ((pts - lastPts)*3/4) / 1000;

                    boolean renderEarlier = true;
                    long sleep = 0;

                    // Example: pts 5,000,500 µs with now 5,000,000 µs gives (500 + 1000) / 1000 =
                    // 1 ms, rounding up so the frame is not shown early.
                    if (pts >= currentTimeMicroSec) { // Frame is due in the future
                        sleep = (pts - currentTimeMicroSec + 1000) / 1000; // Adding 1000 so the frame is not rendered too early

                        behindSchedule = false;

                        // Render up to 1s old images
                    } else if (pts + 1000000L >= currentTimeMicroSec) {
                        Logger2.warn(tag, "oldRenderOutput: " + "rendering with pts older than now (pts=" + pts / 1000 + ", now=" + currentTimeMS + " ms mLastRenderImage=" + lastRenderTime + ")");

                        // The first late frame after being on schedule renders at once; later late
                        // frames wait until ptsDiffMs after the last render.
                        if (!behindSchedule) behindSchedule = true;
                        else {
                            sleep = Math.max(0, ptsDiffMs + lastRenderTime - currentTimeMS);
                        }
                        // Don't render frames more than one second old
                    } else {

                        Logger2.warn(tag, "oldRenderOutput: " + "dropping frame, pts too old (pts=" + pts / 1000 + ", now=" + currentTimeMS + " ms)");
                        // Despite its name, renderEarlier false means the buffer is released
                        // undrawn.
                        renderEarlier = false;
                    }

                    // Updated for every frame, including dropped ones and pts that go backwards,
                    // which make ptsDiffMs negative.
                    lastPts = pts;
                    if (firstFrameRendered == true && sleep > 3000) {
                        Logger2.warn(tag, "oldRenderOutput: " + "abnormal sleep period " + sleep + " ms");
                        sendAction("VIDEO_DECODER_FAILED");
                    }

                    // Keep at least the paced interval since the last rendered frame
                    if (currentTimeMS + sleep - lastRenderTime < ptsDiffMs) {
                        // Example: now 1000, sleep 0, lastRenderTime 990 and ptsDiffMs 30 give 10
                        // < 30, so the sleep becomes 20 ms.
                        sleep = Math.max(0, ptsDiffMs + lastRenderTime - currentTimeMS);
                        Logger2.verbose(tag, "oldRenderOutput: " + "readjusting sleep to " + sleep);
                    }


                    if(sleep > 0) {
                        try {
                            totalSleepMs += sleep;
                            sleepCount++;
                            Thread.sleep(sleep);
                        } catch (InterruptedException e) {}
                    }

                    totalRenderNanos += (System.nanoTime() - lastFrameNanos);
                    lastFrameNanos = System.nanoTime();
                    frameCount++;


                    if (frameCount > 999) {
                        Logger2.info(tag, "Average rendertime ms per frame = " + totalRenderNanos / frameCount / 1000000);
                        Logger2.info(tag, "Average sleeptime ms per frame = " + totalSleepMs / frameCount);
                        Logger2.info(tag, "Average sleepcounter = " + sleepCount);
                        totalRenderNanos = 0;
                        frameCount = 0;
                        totalSleepMs = 0;
                        sleepCount = 0;
                    }

                    try {
                        long nano = System.nanoTime();
                        long micro = nano / 1000;
                        long nowMS = micro / 1000;

                        // Only rendered frames move lastRenderTime, so pacing is measured from the
                        // last frame actually shown.
                        if (renderEarlier) {
                            renderedPts = pts/1000;
                            lastRenderTime = nowMS; // actual time render was done

                            if (codec != null) {
                                codec.releaseOutputBuffer(status, true);
                            }

                            // Time for first frame release
                            if (firstFrameRendered == false) {

                                sendAction("VIDEO_PLAYBACK_STARTED");

                                Logger2.verbose(tag, "oldRenderOutput: " + "First NAL Released with pts=" + (pts/1000) + " now=" + nowMS);
                                firstFrameRendered = true;
                            }
                        } else {

                            Logger2.verbose(tag, "oldRenderOutput: " + "not rendering");
                            // Releasing with false frees the buffer without drawing it.
                            codec.releaseOutputBuffer(status, false);
                        }

                        lastReleaseTime = nowMS;
                    } catch (IllegalStateException ex) {
                        Logger2.debug(tag, "oldRenderOutput: " + "Error releaseOutputBuffer msg=" + ex.getStackTrace());
                        sendAction("VIDEO_DECODER_FAILED");
                    }
                } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                    // Same inclusive crop arithmetic as the new path, but fastForward is never
                    // changed here.
                    MediaFormat newFormat = this.codec.getOutputFormat();
                    int width  = newFormat.getInteger("width");   // set by MediaFormat in native layer
                    if (newFormat.containsKey("crop-left") && newFormat.containsKey("crop-right")) {
                        width = newFormat.getInteger("crop-right") + 1 - newFormat.getInteger("crop-left");
                    }
                    int height = newFormat.getInteger("height");   // set by MediaFormat in native layer
                    if (newFormat.containsKey("crop-top") && newFormat.containsKey("crop-bottom")) {
                        height = newFormat.getInteger("crop-bottom") + 1 - newFormat.getInteger("crop-top");
                    }
                    Logger2.info(tag, "#### INFO_OUTPUT_FORMAT_CHANGED width="+width+" height="+height );

                    sendActionWithSize("VIDEO_FORMAT_CHANGED", width, height);
                    this.listener.onVideoSizeChanged(width, height);
                } else {
                    Logger2.debug(tag, "oldRenderOutput: "+"Decoder unknown error status="+status);
                    sendAction("VIDEO_DECODER_FAILED");
                }
            }
            }

            // Runs after every pass, including ones ended by break frame. It logs a heartbeat
            // every 2000 active polls and resets the counter the old path's try-again log checks.
            if (outputPollCount > 2000) {
                Logger2.info(tag, "VideoOutputRunnable thread: running");
                outputPollCount = 0;
            }
            // At 10 ms per idle pass, this logs about every 20 s while the decoder is inactive.
            if (idlePollCount > 2000) {
                Logger2.info(tag, "VideoOutputRunnable thread: idle");
                idlePollCount = 0;
            }
        }
        // Reached only after running was cleared, by sendAction or by code outside this class.
        Logger2.verbose(tag, "VideoOutputRunnable thread: stopped");
    }
}
