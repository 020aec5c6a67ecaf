package com.amazon.weblab.mobile.service.ratelimiter;

import android.os.SystemClock;
import android.util.Log;

import com.amazon.weblab.mobile.MobileWeblabMetricNames;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.service.IServiceProxy;
import com.amazon.weblab.mobile.service.InternalServerErrorException;
import com.amazon.weblab.mobile.service.MobileWeblabGetTreatmentAssignmentResponse;
import com.amazon.weblab.mobile.service.ServiceCallStatus;
import com.amazon.weblab.mobile.service.ThrottledServiceCallException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An {@link IServiceProxy} that rate limits getTreatmentAssignments calls to the wrapped proxy.
 */
public final class ServiceProxyGetAssignmentRateLimiter implements IServiceProxy {
	/** The tag string using for debugging purposes. */
	private static final String TAG = ServiceProxyGetAssignmentRateLimiter.class.getName();

	/** The history of recent getTreatmentAssignments calls. */
    protected RequestHistory mGetTreatmentAssignmentHistoryEntries;

	/** Maintain a list of all possible policies which will be tested against whenever a new
	 * getTreatmentAssignment() call is made.
	 */
	private final List<RequestRatePolicy> mRequestRatePolicies = new ArrayList<RequestRatePolicy>();

	/**
	 * This is a simple way of keeping track of which {@link RequestRatePolicy} is active.
	 * Whenever
	 * {@link ServiceProxyGetAssignmentRateLimiter#makeRequestAndUpdatePolicy(SessionInfo, CustomerInfo, Collection)}
	 * is called {@link ServiceProxyGetAssignmentRateLimiter#updateRateLimitPolicy()} will test every
	 * policy in {@link ServiceProxyGetAssignmentRateLimiter#mRequestRatePolicies} and test if it
	 * should be active.
	 */
	private RequestRatePolicy mCurrentPolicy;

	/** The client used to perform the  getTreatmentAssignments and recordTrigger service calls. */
	private final IServiceProxy mServiceProxy;
	/**
	 * Passed with every metric so that the metrics of different clients stay apart.
	 */
	private final String mClientIdentifier;

	public ServiceProxyGetAssignmentRateLimiter(final IServiceProxy serviceClient, String clientIdentifier) {
        this(serviceClient, createRatePoliciesOrderedByPriority(), clientIdentifier);
	}

    ServiceProxyGetAssignmentRateLimiter(final IServiceProxy serviceClient,
			final List<RequestRatePolicy> policies,
			final String clientIdentifier) {
		this.mServiceProxy = serviceClient;
		this.mClientIdentifier = clientIdentifier;
		// The policies must be set up first, because the history size is the largest
		// historySizeRequired among them. This includes the appended allow-all policy, which asks
		// for 0.
		this.initializePolicies(policies);
		this.initializeHistoryEntries();
	}

    private static List<RequestRatePolicy> createRatePoliciesOrderedByPriority() {
        // Backoff comes first so that updateRateLimitPolicy always reaches it and its wait resets
        // after any call that is not an error. An applicable policy placed ahead of it would end
        // the loop early and leave the wait grown.
        final List<RequestRatePolicy> policies = new ArrayList<RequestRatePolicy>(2);
        policies.add(new ExponentialBackoffRequestRatePolicy());
        policies.add(new ThrottledRequestRatePolicy());
        // An AllowAllRequestRatePolicy is appended as the last policy when the limiter is created.

        return policies;
    }

	/**
	 * Determines if the given request violates a request rate policy. If a policy is
	 * violated, {@link MobileWeblabException} is thrown.
	 *
	 * @throws MobileWeblabException if the getTreatmentAssignment request violates a request rate policy
	 */
	private void evaluateIfRequestIsAllowed(final SessionInfo sessionInfo,
			final CustomerInfo customerInfo,
			final Collection<String> weblabs) throws MobileWeblabException {
		// Ask the currently active policy whether the request may proceed.
		if (this.mCurrentPolicy != null && !this.mCurrentPolicy.allowRequest(sessionInfo, customerInfo, weblabs,
				this.mGetTreatmentAssignmentHistoryEntries)) {
			// The active policy rejected the request.
			Log.d(TAG, this.mCurrentPolicy.getClass().getSimpleName() + " rejected the request");
			MobileWeblabMetricTask.logErrorMetric(MobileWeblabMetricNames.policyDeniedRequest(this.mCurrentPolicy.getClass().getSimpleName()), "null", this.mClientIdentifier);
			// The request is denied before the service is called. Nothing is added to the history
			// and the policy is unchanged, so a denial never extends the wait.
			throw new MobileWeblabException(this.mCurrentPolicy.getClass().getSimpleName() + " rejected the request");
		} else if (this.mCurrentPolicy != null && this.mCurrentPolicy.getClass() != AllowAllRequestRatePolicy.class) {
			// A limiting policy is active but allowed the request.
			Log.d(TAG, this.mCurrentPolicy.getClass().getSimpleName() + " allowed the request");
			// Allow-all is skipped, so this metric counts only requests let through by a limiting
			// policy.
			MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.policyAllowRequest(this.mCurrentPolicy.getClass().getSimpleName()), this.mClientIdentifier);
		}
	}

	/**
	 * Sets up the data structures that maintains a rolling window of getTreatmentAssignments entries over time.
	 */
	private void initializeHistoryEntries() {
		int historySize = 0;

		for (final RequestRatePolicy policy : this.mRequestRatePolicies) {
			// The default policies give max(1, 1, 0) = 1 entry.
			historySize = Math.max(historySize, policy.historySizeRequired());
		}

		this.mGetTreatmentAssignmentHistoryEntries = new RequestHistory(historySize);
	}

	/**
	 * Keeps track of the order of policies that are tested during {@link
	 * #updateRateLimitPolicy()}. The policies must be in order of priority.
	 *
	 * @param policiesInOrderOfPriority the policies i.e. {@link ExponentialBackoffRequestRatePolicy}
	 * that the {@link ServiceProxyGetAssignmentRateLimiter} will consider when limiting
	 * access to the underlying service.
	 */
	private void initializePolicies(final List<RequestRatePolicy> policiesInOrderOfPriority) {
		this.mRequestRatePolicies.addAll(policiesInOrderOfPriority);

		// This policy represents the GetTreatmentAssignment default policy, i.e. no limitations.
		final RequestRatePolicy allowAllPolicy = new AllowAllRequestRatePolicy();

		// Added last because it is always applicable. updateRateLimitPolicy therefore always finds
		// a policy and never leaves mCurrentPolicy null.
		this.mRequestRatePolicies.add(allowAllPolicy);

		// allowAllPolicy can never be bypassed so initialize it as the first policy.
		this.mCurrentPolicy = allowAllPolicy;
	}

	/**
	 * Makes the getTreatmentAssignments request, records its outcome in the history and
	 * updates the active policy.
	 *
	 * @throws MobileWeblabException if the underlying service call fails
	 */
	private MobileWeblabGetTreatmentAssignmentResponse makeRequestAndUpdatePolicy(final
			SessionInfo sessionInfo,
			final CustomerInfo customerInfo,
			final Collection<String> weblabs)
					throws MobileWeblabException {

		// Make the GetTreatmentAssignment request and append the result
		ServiceCallStatus status = ServiceCallStatus.ERROR;

		// The status stays ERROR for any exception other than throttling or an internal server
		// error, so those calls are recorded too.
		MobileWeblabGetTreatmentAssignmentResponse response;
		try {
			// The entry is stamped after this returns, so waits and cooldowns count from the end
			// of the call.
			response = this.mServiceProxy.getTreatmentAssignments(sessionInfo, customerInfo, weblabs);
			status = ServiceCallStatus.SUCCESSFUL;
		} catch (final ThrottledServiceCallException e) {
			status = ServiceCallStatus.THROTTLED;
			// Rethrown to the caller. The finally block still records the THROTTLED status first.
			throw e;
		} catch (final InternalServerErrorException e) {
			status = ServiceCallStatus.INTERNAL_SERVER_ERROR;
			throw e;
		} finally {
			// record the call whatever its outcome, timed with the monotonic elapsed realtime clock
			this.mGetTreatmentAssignmentHistoryEntries.addEntry(
					new GetTreatmentAssignmentEntry(sessionInfo, customerInfo, weblabs, status, SystemClock.elapsedRealtime()));

			// update your rate limiter state
			this.updateRateLimitPolicy();
		}

		// Only reached after the call returned normally, so response is always assigned here.
		return response;
	}

	/**
	 * Activates the first policy, in order of priority, that applies to the current
	 * getTreatmentAssignments history.
	 */
	private void updateRateLimitPolicy() {
		// stop at the first applicable policy.
		for (final RequestRatePolicy policy : this.mRequestRatePolicies) {

			// The first applicable policy in priority order wins. THROTTLED selects the throttled
			// policy, an internal server error selects backoff, and anything else selects
			// allow-all.
			if (policy.isPolicyApplicable(this.mGetTreatmentAssignmentHistoryEntries)) {
				this.mCurrentPolicy = policy;
				// Logged after every call, including when allow-all is chosen.
				MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.policyApplied(this.mCurrentPolicy.getClass().getSimpleName()), this.mClientIdentifier);
				Log.d(TAG, this.mCurrentPolicy.getClass().getSimpleName() + " policy was applied");
				break;
			}
		}
	}

	/**
	 * Verifies the arguments of a getTreatmentAssignments call.
	 * @param sessionInfo must not be null
	 * @param customerInfo must not be null
	 * @param weblabs must not be null
	 */
	private void validateParams(final SessionInfo sessionInfo, final CustomerInfo customerInfo, final Collection<String> weblabs) {
		// Validate arguments
		if (sessionInfo == null) { throw new IllegalArgumentException("Session can't be null"); }
		if (customerInfo == null) { throw new IllegalArgumentException("Customer can't be null"); }
		if (weblabs == null) { throw new IllegalArgumentException("Weblab list can't be null"); }
	}

	//============================= IServiceProxy Functions ======================================
	/** {@inheritDoc} */
	@Override
	public MobileWeblabGetTreatmentAssignmentResponse getTreatmentAssignments(final SessionInfo sessionInfo,
			final CustomerInfo customerInfo,
			final Collection<String> weblabs) throws MobileWeblabException {
		MobileWeblabGetTreatmentAssignmentResponse response;
		// The lock spans the check, the service call and the history update. Concurrent callers
		// run one at a time, and each sees the history and policy state left by the previous call.
		synchronized (this) {
			// Validation comes first, so bad arguments are neither evaluated against a policy nor
			// recorded.
			this.validateParams(sessionInfo, customerInfo, weblabs);

			this.evaluateIfRequestIsAllowed(sessionInfo, customerInfo, weblabs);
			response = this.makeRequestAndUpdatePolicy(sessionInfo, customerInfo, weblabs);
		}

		return response;
	}

	/** {@inheritDoc} */
	@Override
	public MobileWeblabTriggerResult recordTrigger(final TreatmentAssignment assignment, final SessionInfo sessionInfo,
			final CustomerInfo customerInfo) throws MobileWeblabException {
		// Trigger calls pass straight through, with no rate limiting and outside the lock.
		return this.mServiceProxy.recordTrigger(assignment, sessionInfo, customerInfo);
	}

	/**
	 * This can be thought of as a "no op" policy as it will never conflict with any other
	 * {@link RequestRatePolicy}. The idea behind having such a policy is that it is used
	 * as a default policy to ensure that at any given time, a {@link RequestRatePolicy}
	 * is being applied.
	 */
	private static class AllowAllRequestRatePolicy implements RequestRatePolicy {

		@Override
		public boolean allowRequest(final SessionInfo sessionInfo, final CustomerInfo customerInfo,
				final Collection<String> weblabs,
				final RequestHistory history) {
			return true;
		}

		@Override
		public int historySizeRequired() {
			// Asks for no history, so it never enlarges the rolling window.
			return 0;
		}

		@Override
		public boolean isPolicyApplicable(final RequestHistory requestHistory) {
			// Always applicable, which is why it must stay last in the list.
			return true;
		}

	}
}
