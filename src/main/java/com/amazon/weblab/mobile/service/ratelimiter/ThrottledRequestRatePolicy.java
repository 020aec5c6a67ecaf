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
 * Implements a cool down period after a getTreatmentAssignment call
 * to a service which stated that its request rate was too high:
 *
 * 1. getTreatmentAssignment is called.
 * 2. ThrottledServiceCallException is thrown
 * 3. the client must wait some time for the rate to reduce
 */
class ThrottledRequestRatePolicy implements RequestRatePolicy {

	private static final int MIMIMUM_COOLDOWN_TIME_IN_MINUTES = 60;
	private static final int COOLDOWN_JITTER_TIME_IN_MINUTES = 60;
	private final int mCoolDownPeriodInMinutes;

	/**
	 * Creates a policy with a randomized cooldown period.
	 */
	ThrottledRequestRatePolicy() {
		// The random cooldown is drawn once per instance and reused for every throttled call.
		this(getCoolDownPeriodInMinutes());
	}

	/**
	 * Creates a policy with the given cooldown period.
	 */
	ThrottledRequestRatePolicy(final int coolDownPeriodInMinutes) {
		this.mCoolDownPeriodInMinutes = coolDownPeriodInMinutes;
	}

	@Override
	public boolean allowRequest(final SessionInfo sessionInfo, final CustomerInfo customerInfo,
			final Collection<String> weblabs,
			final RequestHistory requestHistory) {
		final List<GetTreatmentAssignmentEntry> historyEntries = requestHistory.getHistoryEntries();
		// This is the last entry, whatever its status. The limiter consults a policy only after at
		// least one call is recorded.
		final GetTreatmentAssignmentEntry latestSuccess = historyEntries.get(historyEntries.size() - 1);

		final boolean allowRequest;

		// Only a throttled latest call blocks. The limiter makes this policy active only in that
		// case.
		if (latestSuccess.getServiceCallStatus() != ServiceCallStatus.THROTTLED) {
			allowRequest = true;
		}
		else{
			final long lastEntryTime = latestSuccess.getElapsedRealtime();
			final long refreshTime = lastEntryTime + TimeUnit.MINUTES.toMillis(this.mCoolDownPeriodInMinutes);
			final long now = SystemClock.elapsedRealtime();
			// The request must come strictly after the cooldown. A call throttled at 1,000,000 ms
			// with 75 minutes (4,500,000 ms) allows requests only after 5,500,000 ms.
			allowRequest =  refreshTime < now;
		}

		return allowRequest;
	}

	/**
	 * Provides a randomized cooldown period of at least 60 and less than 120 minutes.
	 */
	private static int getCoolDownPeriodInMinutes() {
		return MIMIMUM_COOLDOWN_TIME_IN_MINUTES + new Random().nextInt(COOLDOWN_JITTER_TIME_IN_MINUTES);
	}

	@Override
	public int historySizeRequired() {
		return 1;
	}

	@Override
	public boolean isPolicyApplicable(final RequestHistory requestHistory) {
		final List<GetTreatmentAssignmentEntry> historyEntries = requestHistory.getHistoryEntries();
		final ServiceCallStatus status = historyEntries.get(historyEntries.size() - 1).getServiceCallStatus();

		// Unlike backoff, nothing needs resetting here: the same fixed cooldown applies afresh to
		// each throttled call.
		return status == ServiceCallStatus.THROTTLED;
	}
}
