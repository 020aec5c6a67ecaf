/*
 * Runs on the main thread to draw one block on every renderer, unless a higher-numbered block
 * already ran: if block 3 is posted with 0 ms delay and block 2 with 100 ms, block 2 is dropped.
 */
package com.valvovik.sye.syeClient.closedCaptions;

final class CaptionRenderTask implements Runnable {
	CaptionRenderTask(CaptionWorker worker, long sequence, CaptionBlock block) {
		this.worker = worker;
		this.sequence = sequence;
		this.block = block;
	}

	final CaptionWorker worker;
	final long sequence;
	final CaptionBlock block;

	@Override
	final public void run() {
		if ((worker.lastRenderedSequence == null) || (sequence > worker.lastRenderedSequence)) {
			synchronized (worker.captionManager.renderers) {
				for (CaptionRenderTarget renderTarget :
						worker.captionManager.renderers) {
					if (worker.captionManager.visible) {
						renderTarget.render(block);
					}
				}
			}
			worker.lastRenderedSequence = sequence;
		}
	}
}
