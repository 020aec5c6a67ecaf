/*
 * Wraps one weblab's treatment assignment so callers can read the treatment synchronously and
 * record a trigger asynchronously. The constructor validates and stores the assignment, session,
 * customer, executor, service proxy and client identifier. recordTrigger submits recordTriggerImpl
 * to the executor, which picks a local override, a non-triggerable override, or a service proxy
 * call, and logs a metric for each outcome. getTreatmentAndRecordTrigger returns the treatment
 * string together with the pending trigger future.
 */
package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.service.IServiceProxy;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Base implementation of IMobileWeblab.
 */
class WeblabBase implements IMobileWeblab {
    /**
     * All six fields are assigned only in the constructor, after every argument has passed
     * validation, so the other methods use them without null checks.
     */
    private TreatmentAssignment mTreatment;
    private SessionInfo mSessionInfo;
    private CustomerInfo mCustomerInfo;
    private ExecutorService mExecutor;
    private IServiceProxy mProxy;
    private String mClientIdentifier;

    WeblabBase(final TreatmentAssignment treatment,
               final SessionInfo session,
               final CustomerInfo customer,
               final ExecutorService executor,
               final IServiceProxy proxy,
               final String clientIdentifier) {

        if (treatment == null) {
            throw new IllegalArgumentException("treatment can't be null");
        }
        if (session == null) {
            throw new IllegalArgumentException("session can't be null");
        }
        if (customer == null) {
            throw new IllegalArgumentException("customer can't be null");
        }
        if (executor == null) {
            throw new IllegalArgumentException("executor can't be null");
        }
        // This check holds only at construction. If the executor is shut down later, submit in
        // recordTrigger throws RejectedExecutionException to the caller.
        if (executor.isShutdown()) {
            throw new IllegalArgumentException("executor can't be shut down");
        }
        if (proxy == null) {
            throw new IllegalArgumentException("proxy can't be null");
        }
        // The identifier is passed with every metric this class logs, so both null and empty
        // values are rejected.
        if (clientIdentifier == null || clientIdentifier.isEmpty()) {
            throw new IllegalArgumentException("clientIdentifier can't be null nor empty");
        }

        mTreatment = treatment;
        mSessionInfo = session;
        mCustomerInfo = customer;
        mExecutor = executor;
        mProxy = proxy;
        mClientIdentifier = clientIdentifier;
    }

    @Override
    public String getName() {
        return mTreatment.getWeblabName();
    }

    @Override
    public MobileWeblabTreatmentAndTriggerResult getTreatmentAndRecordTrigger()
            throws RejectedExecutionException {
        // The treatment is read before the trigger is submitted. If submit throws
        // RejectedExecutionException, the caller gets that exception and no result object.
        final String treatmentAssignment = mTreatment.getTreatment();
        final Future<MobileWeblabTriggerResult> triggerResult = recordTrigger();
        return new MobileWeblabTreatmentAndTriggerResult(treatmentAssignment, triggerResult);
    }

    @Override
    public String getTreatmentAssignment() {
        return mTreatment.getTreatment();
    }

    @Override
    public Future<MobileWeblabTriggerResult> recordTrigger() throws RejectedExecutionException {
        // Returns as soon as the task is queued. A MobileWeblabException from recordTriggerImpl
        // reaches the caller only as the cause of the ExecutionException thrown by Future.get.
        return mExecutor.submit(new Callable<MobileWeblabTriggerResult>() {
            @Override
            public MobileWeblabTriggerResult call() throws MobileWeblabException {
                return recordTriggerImpl();
            }
        });
    }

    private MobileWeblabTriggerResult recordTriggerImpl() throws MobileWeblabException {
        try {
            MobileWeblabTriggerResult result;

            // Check if locally locked weblab...
            if (mTreatment.isLocked()) {
                // The lock is checked before canTrigger, so a locked assignment reports
                // OVERRIDDEN_LOCALLY and never reaches the service, whatever canTrigger would
                // return.
                result = MobileWeblabTriggerResult.OVERRIDDEN_LOCALLY;
                MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.WEBLAB_BASE_RECORD_TRIGGER_OVERRIDEN_LOCALLY,
                                                 mClientIdentifier);
            } else if (!mTreatment.canTrigger()) {
                // The assignment can't trigger: return the 'Overridden' result and count it, either directly
                // or as a periodic metric.
                result = MobileWeblabTriggerResult.OVERRIDDEN;
                // When periodic reporting is enabled, each overridden trigger adds 1.0 to an
                // accumulated metric, so ten such triggers add 10.0.
                if (PlatformWeblabsGlobalState.isPeriodicMetricReportingDisabled()) {
                    MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.WEBLAB_BASE_RECORD_TRIGGER_OVERRIDEN,
                                                     mClientIdentifier);
                } else {
                    MobileWeblabMetricTask.incrementPeriodicMetric(MobileWeblabMetricNames.WEBLAB_BASE_RECORD_TRIGGER_OVERRIDEN,
                                                                   mClientIdentifier,
                                                                   1.0);
                }
            } else {
                // Record trigger with the service
                result = mProxy.recordTrigger(mTreatment, mSessionInfo, new CustomerInfo(mCustomerInfo.getDirectedId()));
                // The proxy received a new CustomerInfo built from the directed ID alone. This
                // success metric is logged only if the proxy call returns; if it throws, only the
                // failure metric below is logged.
                MobileWeblabMetricTask.logMetric(MobileWeblabMetricNames.WEBLAB_BASE_RECORD_TRIGGER_SUCCESS,
                                                 mClientIdentifier);
            }

            return result;

        } catch (MobileWeblabException e) {
            // Logs the exception message as a failure metric, then rethrows the same exception so
            // the submitted future completes exceptionally.
            MobileWeblabMetricTask.logErrorMetric(MobileWeblabMetricNames.WEBLAB_BASE_RECORD_TRIGGER_FAILURE,
                                                  e.getMessage(),
                                                  mClientIdentifier);
            throw e;
        }
    }
}
