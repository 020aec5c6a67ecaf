package com.amazon.weblab.mobile.service.ratelimiter;

import android.os.SystemClock;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.service.ServiceCallStatus;

import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 *
 * This implements an exponential back off retry policy. If a GetTreatmentAssignments  call fails
 * with an internal server error, back off from subsequent requests, as we don't know how long the server will
 * be unavailable.
 *
 * The current strategy waits
 * 1st attempt - [2s  + jitter]
 * 2nd attempt - [4s  + jitter]
 * 3rd attempt - [8s  + jitter]
 * 4th attempt - [16s + jitter]
 * ...
 *
 * The wait period is capped at 60 minutes.
 */
class ExponentialBackoffRequestRatePolicy  implements RequestRatePolicy {

	/**
	 * Starting wait. It doubles each time a retry is let through, so the windows run 2, 4, 8 ...
	 * seconds plus the jitter.
	 */
	private static final int MIN_WAIT_TIME_IN_SECONDS = 2;
	private static final int MAX_JITTER_TIME_IN_SECONDS = 60;
	/**
	 * 3600 seconds. Doubling stops here: 2048 doubles to 4096 and is clamped to 3600, so the int
	 * can never overflow.
	 */
	private static final int MAX_WAIT_TIME_IN_SECONDS = (int)TimeUnit.MINUTES.toSeconds(60);

	private int mWaitPeriodSeconds;
	private int mJitterTimeSeconds; // random extra wait added to every wait period


	ExponentialBackoffRequestRatePolicy() {
		// The jitter is drawn once per instance, 0 to 59 seconds, and is reused for every window.
		this(getJitterTimeInSeconds());
	}

	ExponentialBackoffRequestRatePolicy(final int jitterTime) {
		mJitterTimeSeconds = jitterTime;
		mWaitPeriodSeconds = MIN_WAIT_TIME_IN_SECONDS;
	}

	@Override
	public boolean allowRequest(final SessionInfo sessionInfo, final CustomerInfo customerInfo,
			final Collection<String> weblabs,
			final RequestHistory requestHistory) {
		final List<GetTreatmentAssignmentEntry> historyEntries = requestHistory.getHistoryEntries();
		// This is the last entry, whatever its status. The limiter asks a policy only after
		// recording a call, so the list is not empty.
		final GetTreatmentAssignmentEntry latestSuccess = historyEntries.get(historyEntries.size() - 1);

		// Uses the same clock that the limiter stamps entries with, so changes to the wall clock
		// do not shift the window.
		final long now = SystemClock.elapsedRealtime();
		final long lastHistoryEntry = latestSuccess.getElapsedRealtime();
		final boolean allowRequest;

		// Internal service errors are the only failures which should trigger this rate policy.
		if (latestSuccess.getServiceCallStatus() == ServiceCallStatus.INTERNAL_SERVER_ERROR
				&& now - lastHistoryEntry <= TimeUnit.SECONDS.toMillis(
				mWaitPeriodSeconds + mJitterTimeSeconds)) {
			// With a wait of 4 and a jitter of 10, requests up to 14,000 ms after the failure are
			// denied, including the boundary itself.
			allowRequest = false;
		}
		else {
			// Reached once the window has passed. The next failure then waits twice as long.
			allowRequest = true;
			// Increase the time we wait for the next try, but not past the max time
			mWaitPeriodSeconds = Math.min(mWaitPeriodSeconds * 2, MAX_WAIT_TIME_IN_SECONDS);
		}

		return allowRequest;
	}

	private static int getJitterTimeInSeconds() {
		return new Random().nextInt(MAX_JITTER_TIME_IN_SECONDS);
	}

	/**
	 * Only the latest entry is needed.
	 * @return 1
	 */
	@Override
	public int historySizeRequired() {
		return 1;
	}

	@Override
	public boolean isPolicyApplicable(final RequestHistory requestHistory) {
		final List<GetTreatmentAssignmentEntry> historyEntries = requestHistory.getHistoryEntries();
		final ServiceCallStatus status = historyEntries.get(historyEntries.size() - 1).getServiceCallStatus();
		final boolean applicable = (status == ServiceCallStatus.INTERNAL_SERVER_ERROR);

		// Reset the wait period once the latest call did not end with an internal server error.
		if (!applicable) {
			// Any result that is not an error restarts the sequence at 2 seconds. This happens
			// only because the limiter tests this policy first on every update.
			mWaitPeriodSeconds = MIN_WAIT_TIME_IN_SECONDS;
		}

		return applicable; }

}
