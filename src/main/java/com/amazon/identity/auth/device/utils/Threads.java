package com.amazon.identity.auth.device.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class Threads {
	public static final Executor commonThreadPool = new NamedExecutor("MAPCommonThreadPool");

	private static Handler workerHandler;
	private static Thread workerThread;
	private static final Object[] handlerLock = new Object[0];

	/**
	 * 
	 * Executes a runnable on a thread
	 */
	public static void execute(final Runnable runnable) {
		commonThreadPool.execute(runnable);
	}

	public static void postToMainThread(final Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Executes a runnable safely not on the main thread
	 */
	public static void executeSafely(final Runnable runnable) {
		if (!isMainThread()) {
			runnable.run();
		} else {
			execute(runnable);
		}
	}

	/**
	 * Creates a NamedWorker thread
	 */
	public static NamedWorker createNamedWorker(final String name) {
		return new NamedWorker(name);
	}

	/**
	 * Checks if current thread is running on main thread.
	 */
	public static boolean isMainThread() {
		return Looper.getMainLooper() != null && Looper.getMainLooper() == Looper.myLooper();
	}

	public static Handler getWorkerHandler() {
		synchronized (handlerLock) {
			if (null != workerHandler) {
				return workerHandler;
			}

			workerThread = new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					final Handler handler = new Handler();
					synchronized (handlerLock) {
						workerHandler = handler;
						handlerLock.notifyAll();
					}
					Looper.loop();
				}
			};

			workerThread.start();
			// Wait until the worker thread has created its handler
			while (null == workerHandler) {
				try {
					handlerLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			return workerHandler;
		}
	}
}
