/*
 * Polls the caption queue every 5 ms while the manager is running, gives each block the next
 * sequence number and posts a render task to the main thread, delayed until the block's display
 * time.
 */
package com.valvovik.sye.syeClient.closedCaptions;

import android.os.Handler;
import android.os.Looper;

import com.valvovik.sye.syeClient.util.TimeUtils2;

final class CaptionWorker implements Runnable {
	final CaptionManager captionManager;
	private long nextSequence;
	Long lastRenderedSequence;
	private Handler handler;

	CaptionWorker(CaptionManager captionManager) {
		this.captionManager = captionManager;
		nextSequence = 0;
		lastRenderedSequence = null;
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	final public void run() {
		while (captionManager.running.get()) {
			if (!captionManager.listeners.isEmpty()) {
				final CaptionBlock event = captionManager.listeners.dequeue();
				final long sequence = nextSequence++;
				// Display time is in microseconds, the posting delay in milliseconds
				long delta = (event.getDisplayTime() - TimeUtils2.currentMicros()) / 1000L;
				if (delta < 0L) {
					delta = 0L;
				}
				handler.postDelayed(new CaptionRenderTask(this, sequence, event), delta);
			}
			if (captionManager.running.get()) {
				try {
					Thread.sleep(5L);
				} catch (InterruptedException ignored) {
					//Ignored
				}
			}
		}
	}

}
