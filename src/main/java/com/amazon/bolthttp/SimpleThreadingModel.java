package com.amazon.bolthttp;

import java.util.EnumMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Simple implementation of {@link ThreadingModel} that uses {@link ThreadPoolExecutor}s.
 * 
 * <p>Implemented as a map of {@link ExecutorType}s to {@link ThreadPoolExecutor} instances.
 * 
 */
@ThreadSafe
public final class SimpleThreadingModel implements ThreadingModel {

	/**
	 * Executors of all types (as defined in {@link ExecutorType}).
	 */
	private final EnumMap<ExecutorType, ThreadPoolExecutor> mExecutors;
	
	/**
	 * Constructs a new simple threading model, passing in how many
	 * threads to provide for each type of {@link ExecutorType}. 
	 * 
	 * <p>NOTE: A single thread is always used for {@link ExecutorType#OVERLORD}.
	 * 
	 * @param numNetworkThreads {@link ExecutorType#NETWORK}
	 * @param numCpuThreads {@link ExecutorType#CPU}
	 * @param numDiskThreads {@link ExecutorType#DISK}
	 */
	public SimpleThreadingModel(
			final int numNetworkThreads,
			final int numCpuThreads,
			final int numDiskThreads) {
		// Every pool needs at least one thread, so zero or negative counts are rejected.
		if (numNetworkThreads <= 0) {
			throw new IllegalArgumentException("numNetworkThreads <= 0");
		}
		if (numCpuThreads <= 0) {
			throw new IllegalArgumentException("numCpuThreads <= 0");
		}
		if (numDiskThreads <= 0) {
			throw new IllegalArgumentException("numDiskThreads <= 0");
		}
		
	    mExecutors = new EnumMap<>(ExecutorType.class);
		// One thread, so OVERLORD tasks run strictly one at a time.
		mExecutors.put(ExecutorType.OVERLORD, createExecutor(1));
		mExecutors.put(ExecutorType.NETWORK, createExecutor(numNetworkThreads));
		mExecutors.put(ExecutorType.CPU, createExecutor(numCpuThreads));
		mExecutors.put(ExecutorType.DISK, createExecutor(numDiskThreads));
	}
	
	@Override
	@Nonnull
	public ThreadPoolExecutor getExecutor(@Nonnull final ExecutorType type) {
		return mExecutors.get(type);
	}
	
	/**
	 * Utility method to configure a {@link ThreadPoolExecutor} appropriately.
	 */
	private static ThreadPoolExecutor createExecutor(final int numThreads) {
		// Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
		// past numThreads and extra tasks wait in priority order. PriorityBlockingQueue casts
		// elements to Comparable, so tasks must be Comparable runnables passed to execute();
		// submit() wraps them in FutureTask, which is not Comparable.
		final ThreadPoolExecutor tpe = new ThreadPoolExecutor(numThreads, numThreads, 60 * 1000, TimeUnit.MILLISECONDS,
				new PriorityBlockingQueue<Runnable>());
		// Lets even core threads exit after 60 seconds idle, so an unused pool holds no threads.
		tpe.allowCoreThreadTimeOut(true);
		return tpe;
	}
}
