/*
 * Runs the caption pipeline. Cea608Object and Cea708Captions blocks queued by addEvent/addCaptions
 * are drained by one background thread that start() launches with CaptionWorker, and each block is
 * then rendered on the main thread into every registered CaptionRenderTarget. The running flag
 * gates both enqueueing and the worker loop, so blocks added before start() or after stop() are
 * dropped. The render tasks read renderers and the visible flag on the main thread.
 */
package com.valvovik.sye.syeClient.closedCaptions;

import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.valvovik.sye.syeClient.closedCaptions.cea608.Cea608Object;
import com.valvovik.sye.syeClient.closedCaptions.cea708.Cea708Captions;
import com.valvovik.sye.syeClient.closedCaptions.cea708.Cea708Painter;
import com.valvovik.sye.syeClient.util.SyncQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CaptionManager implements CaptionsController {
	/**
	 * Pending blocks for the worker thread, filled only while running is true; CaptionWorker
	 * numbers them in the order dequeue returns them.
	 */
	SyncQueue<CaptionBlock> listeners = new SyncQueue<>();
	/**
	 * Renderers may be added or removed from any thread; render tasks lock this list while
	 * iterating, which the synchronized wrapper requires.
	 */
	public List<CaptionRenderTarget> renderers = Collections.synchronizedList(new ArrayList<CaptionRenderTarget>());
	AtomicBoolean running = new AtomicBoolean(false);
	private final String tag = "SyeClosedCaptionManager";

	/**
	 * Values 0 and 4 are View.VISIBLE and View.INVISIBLE; off the main thread the change is posted
	 * to the view's handler, and skipped if the view has none.
	 */
	public static void setVisibilityOnMainThread(final View v, final boolean show) {
		if (Looper.getMainLooper() == Looper.myLooper()) {
			v.setVisibility(show ? 0 : 4);
		} else {
			Handler h = v.getHandler();

			if (h != null) {
				h.post(new Runnable() {
					@Override
					public final void run() {
						v.setVisibility(show ? 0 : 4);
					}

				});
			}
		}
	}

	/**
	 * When false, render tasks still consume blocks and advance the sequence but draw nothing.
	 */
	public boolean visible = true;
	private Thread thread;
	private Runnable worker;
	private static String fontMetrics;

	// Relative character widths of the caption typefaces, comma-separated
	public static String measureFontMetrics() {
		// Computed once and cached in the static field: for each of nine typefaces, the width of
		// 32 'm' at size 64 is scaled by 3/4 and divided per character and per size unit, e.g.
		// 1228.8 / (4/3) / 32 / 64 = 0.45.
		if (TextUtils.isEmpty(fontMetrics)) {
			TextPaint textPaint = new TextPaint();
			String text = "mmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmm";
			float size = 64, charWidth;
			textPaint.setAntiAlias(true);
			textPaint.setSubpixelText(true);
			textPaint.setTextSize(size);

			textPaint.setTypeface(Cea708Painter.monospaceTypeface);
			charWidth = textPaint.measureText(text) / (4f / 3f) / (float) text.length() / size;
			String metrics = "" + charWidth;

			textPaint.setTypeface(Cea708Painter.serifMonospaceTypeface);
			charWidth = textPaint.measureText(text) / (4f / 3f) / (float) text.length() / size;
			metrics += "," + charWidth;

			textPaint.setTypeface(Cea708Painter.serifTypeface);
			charWidth = textPaint.measureText(text) / (4f / 3f) / (float) text.length() / size;
			metrics += "," + charWidth;

			textPaint.setTypeface(Cea708Painter.monospaceAltTypeface);
			charWidth = textPaint.measureText(text) / (4f / 3f) / (float) text.length() / size;
			metrics += "," + charWidth;

			textPaint.setTypeface(Cea708Painter.sansSerifTypeface);
			charWidth = textPaint.measureText(text) / (4f / 3f) / (float) text.length() / size;
			metrics += "," + charWidth;

			textPaint.setTypeface(Cea708Painter.casualTypeface);
			charWidth = textPaint.measureText(text) / (4f / 3f) / (float) text.length() / size;
			metrics += "," + charWidth;

			textPaint.setTypeface(Cea708Painter.cursiveTypeface);
			charWidth = textPaint.measureText(text) / (4f / 3f) / (float) text.length() / size;
			metrics += "," + charWidth;

			textPaint.setTypeface(Cea708Painter.smallCapsTypeface);
			charWidth = textPaint.measureText(text) / (4f / 3f) / (float) text.length() / size;
			metrics += "," + charWidth;

			textPaint.setTypeface(Cea708Painter.defaultTypeface);
			charWidth = textPaint.measureText(text) / (4f / 3f) / (float) text.length() / size;
			fontMetrics = metrics + "," + charWidth;

		}

		return fontMetrics;
	}

	public CaptionManager() {
		// One worker is reused across start/stop cycles, so its sequence numbers keep increasing
		// after a restart.
		this.worker = new CaptionWorker(this);
	}

	@Override
	final public void start() {
		synchronized (this) {
			if (running.compareAndSet(false, true)) {
				thread = new Thread(worker, "CC Manager");
				thread.start();
			}
		}
	}

	@Override
	final public void addEvent(@NonNull final Cea608Object v) {
		synchronized (this) {
			// Checked under the same lock as stop(), so nothing is enqueued once stop has cleared
			// the flag.
			if (running.get()) {
				listeners.enqueue(v);
			}
		}
	}

	@Override
	final public void addCaptions(@NonNull final Cea708Captions v) {
		synchronized (this) {
			if (running.get()) {
				listeners.enqueue(v);
			}
		}
	}

	@Override
	final public void addRenderer(@NonNull final CaptionRenderTarget v) {
		renderers.add(v);
		if (v instanceof View) {
			CaptionManager.setVisibilityOnMainThread((View) v, visible);
		}
	}

	@Override
	final public void stop() {
		synchronized (this) {
			// Clearing the flag ends the worker loop within about one 5 ms sleep, and join blocks
			// until then; render tasks already posted to the main thread are not cancelled.
			if (running.compareAndSet(true, false)) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					throw new RuntimeException("Thread was interrupted while waiting for handlerThread to join.", e);
				}
				thread = null;
			}
		}
	}

	@Override
	final public void removeRenderer(@NonNull final CaptionRenderTarget v) {
		renderers.remove(v);
	}

}
