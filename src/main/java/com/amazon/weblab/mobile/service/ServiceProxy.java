/*
 * Talks to the weblab service on behalf of one client: it fetches treatment assignments for a set
 * of weblab names and records triggers. Each call builds an AssignmentsServiceRequest or
 * TriggersServiceRequest, sends it through ServiceClient to a base path chosen from the
 * marketplace and endpoint, and turns the ServiceResponse assignments into TreatmentAssignment
 * objects that expire after the response TTL or the configured default. A RequestFilterCache
 * shared across recordTrigger calls answers repeat triggers locally. Allocation mismatches found
 * while triggering are pushed to the listener, and metrics are logged for successes, failures and
 * call times.
 */
package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.settings.Interval;
import com.amazon.weblab.mobile.settings.MobileWeblabServiceEndpoint;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class ServiceProxy implements IServiceProxy {

    private IMobileWeblabClientAttributes mAttributes;
    private Interval mDefaultTtl;
    private MobileWeblabServiceEndpoint mEndpointType;
    private ITriggerRequestListener mListener;
    /**
     * Holds triggers that the service accepted; recordTrigger consults it before sending and adds
     * to it only after a SUCCESSFUL result.
     */
    private RequestFilterCache mRequestFilterCache;
    private ServiceClient mClient;
    private BasePathProvider mBasePathProvider;

    /**
     * Checks every dependency up front so later calls can read the weblab map, default TTL and
     * endpoint without null checks. The filter cache and the client are keyed to the client
     * identifier, and the client gets the configured network retry count.
     */
    ServiceProxy(IMobileWeblabClientAttributes attr, IMobileWeblabRuntimeConfiguration runtimeConf, ITriggerRequestListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener can't be null.");
        }
        if (attr == null) {
            throw new IllegalArgumentException("attr can't be null.");
        }
        if (attr.getWeblabs() == null) {
            throw new IllegalArgumentException("weblab map in attr can't be null.");
        }
        if (runtimeConf == null) {
            throw new IllegalArgumentException("runtimeConf can't be null.");
        }
        if (runtimeConf.getTtl() == null) {
            throw new IllegalArgumentException("ttl in runtimeConf can't be null.");
        }
        if (runtimeConf.getEndpoint() == null) {
            throw new IllegalArgumentException("endpoint in runtimeConf can't be null.");
        }
        mListener = listener;
        mAttributes = attr;
        mDefaultTtl = runtimeConf.getTtl();
        mEndpointType = runtimeConf.getEndpoint();
        mRequestFilterCache = new RequestFilterCache(attr.getIdentifier());
        mBasePathProvider = new BasePathProvider();
        mClient = new ServiceClient(runtimeConf.getNetworkRetries(), attr.getIdentifier());
    }

    /**
     * Builds a weblab-to-TreatmentAssignment map from a response. When the DWR cache fix is
     * enabled, deactivated weblabs are added with their default treatment.
     */          
    private Map<String, TreatmentAssignment> constructRecordTriggerMap(
            MobileWeblabGetTreatmentAssignmentResponse aResponse) {

        Map<String, TreatmentAssignment> recordTriggerMap;
        // With the fix disabled, the response's assignments are returned as they are and
        // deactivated weblabs are dropped.
        if (!PlatformWeblabsGlobalState.isDWRCacheFixEnabled()) {
            recordTriggerMap = aResponse.getTreatmentAssignments();
        } else {
            recordTriggerMap = aResponse.getTreatmentAssignments();
            for (Map.Entry<String, MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder> entry : aResponse.getDeactivatedWeblabs().entrySet()) {
            	String weblabName = entry.getKey();
            	// Each deactivated weblab is built with the default treatment from the client
            	// attributes; a weblab missing from that map gives the builder null.
            	recordTriggerMap.put(weblabName, 
                    entry.getValue().build(mAttributes.getWeblabs().get(weblabName)));
            }
        }
        return recordTriggerMap;
    }
    /*
     * Return the Mobile Weblab Service Response
     */
    private MobileWeblabGetTreatmentAssignmentResponse constructTreatmentMap(Collection<String> weblabNames,
                                                                             Map<String, ServiceAssignment> serviceAssignments,
                                                                             Interval ttl) throws MobileWeblabException {
        // A null TTL falls back to the configured default; for example, a 300-second interval adds
        // 300,000 ms to the current time to give the expiry date shared by every entry.
        Interval interval = ttl == null ? mDefaultTtl : ttl;
        Date currentTime = Calendar.getInstance().getTime();
        long expiredTimeInMillis = currentTime.getTime()
                                   + interval.convertTo(TimeUnit.MILLISECONDS);
        Date expirationEpochTime = new Date(expiredTimeInMillis);
        HashMap<String, TreatmentAssignment> treatmentAssignments = new HashMap<String, TreatmentAssignment>(serviceAssignments.size());
        Map<String, MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder> deactivatedWeblabs = new HashMap<String, MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder>();
        // Only names the service answered for are kept; a requested name absent from
        // serviceAssignments produces no entry in either map.
        for (String weblabName : weblabNames) {
            if (serviceAssignments.containsKey(weblabName)) {
                ServiceAssignment serviceAssignment = serviceAssignments.get(weblabName);
                String version = serviceAssignment.getVersion();
                String treatment = serviceAssignment.getTreatment();

                // A missing treatment gets the Default version string, and a treatment without a
                // version gets the Locked version string; when both are present the service's
                // version is kept.
                if (treatment == null || version == null) {
                    if (treatment == null){
                        version = "com.amazon.weblab.mobile.version.Default";
                    }
                    else{
                        version = "com.amazon.weblab.mobile.version.Locked";
                    }
                }
                // Without the fix, a weblab with no served treatment takes the client's default
                // treatment, so it becomes deactivated only if that default is also null.
                if (!PlatformWeblabsGlobalState.isDWRCacheFixEnabled()) {
                    if (treatment == null) {
                        treatment = mAttributes.getWeblabs().get(weblabName);
                    }
                }
                // Entries with no treatment are kept as builders with the same creation and expiry
                // times, to be turned into assignments once a default treatment is supplied.
                if (treatment != null) {
                    TreatmentAssignment treatmentAsg = createTreatmentAssignment(
                            weblabName, treatment, version, currentTime, expirationEpochTime,
                            serviceAssignment.getMayTrigger());
                    treatmentAssignments.put(weblabName, treatmentAsg);
                } else {
                	deactivatedWeblabs.put(weblabName, 
                        new DeactivatedTreatmentAssignmentBuilder(weblabName, currentTime, expirationEpochTime));
                }
            }
        }
        return new MobileWeblabGetTreatmentAssignmentResponse(treatmentAssignments, deactivatedWeblabs);
    }

    /**
     * Get the treatment assignments of a session and customer.
     *
     * @param sessionInfo
     * @param customerInfo
     * @param weblabNames
     * @return TreatmentAssignments of the weblabs of the session.
     * @throws MobileWeblabException
     */
    @Override
    public MobileWeblabGetTreatmentAssignmentResponse getTreatmentAssignments(SessionInfo sessionInfo,
                                                          CustomerInfo customerInfo,
                                                          Collection<String> weblabNames) throws
                                                                                          MobileWeblabException {
        MobileWeblabGetTreatmentAssignmentResponse ret;
        // An empty name list returns empty maps right away, before sessionInfo is checked and
        // without any network call.
        if (weblabNames.isEmpty()) {
            ret = new MobileWeblabGetTreatmentAssignmentResponse(Collections.<String, TreatmentAssignment>emptyMap(), Collections.<String, MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder>emptyMap());
        } else {
            if (sessionInfo == null) {
                throw new IllegalArgumentException("sessionInfo can't be null.");
            }
            String basePath = mBasePathProvider.getBasePath(sessionInfo.getMarketplaceId(), mEndpointType);
            ServiceRequest serviceRequest = new AssignmentsServiceRequest(mAttributes,
                                                                          sessionInfo,
                                                                          customerInfo,
                                                                          weblabNames);

            try {
                // Wall-clock timestamps bracket only the network call; their difference is logged
                // as the invoke time.
                double startInvoke = System.currentTimeMillis();
                ServiceResponse response = mClient.invoke(basePath, serviceRequest);
                double endInvoke = System.currentTimeMillis();
                Map<String, ServiceAssignment> serviceAssignments = response.getAssignments();
                // A null or empty assignment map counts as a failure even though the call itself
                // succeeded, and it is logged under its own metric before throwing.
                if (serviceAssignments == null || serviceAssignments.isEmpty()) {
                    String msg = "Service doesn't return assignments.";
                    MobileWeblabMetricTask.logErrorMetric(
                            "ServiceProxyGetTreatmentAssignmentsNullOrEmptyFailure",
                            msg,
                            mAttributes.getIdentifier()
                    );
                    throw new MobileWeblabException(msg);
                }

                MobileWeblabMetricTask.logMetric("ServiceProxyGetTreatmentAssignmentsSuccess", mAttributes.getIdentifier());
                if (PlatformWeblabsGlobalState.isMlsVsDcmTestEnabled()) {
                    MobileWeblabMetricTask.logHighPriorityMetric(
                    	"ServiceProxyGetTreatmentAssignmentsSuccessDcm", 
                    	mAttributes.getIdentifier(),
                    	1); 
                }
                MobileWeblabMetricTask.logTimerMetric("ServiceProxyGetTreatmentAssignmentsInvokeTime",
                                                      endInvoke - startInvoke, mAttributes.getIdentifier());
                // The TTL from the response's max-age header sets the expiry of each assignment; a
                // null TTL falls back to the default.
                ret = constructTreatmentMap(weblabNames, serviceAssignments, response.getTtl());
            } catch (IOException e) {
                MobileWeblabMetricTask.logErrorMetric(
                        "ServiceProxyGetTreatmentAssignmentsFailure",
                        e.getMessage(),
                        mAttributes.getIdentifier());
                throw new MobileWeblabException(e);
            }
        }
        return ret;
    }

    /*
     * Sends a single trigger to the service and reports whether the allocation matched
     */
    private MobileWeblabTriggerResult recordTriggerImpl(TreatmentAssignment treatment,
            SessionInfo sessionInfo, CustomerInfo customerInfo) throws MobileWeblabException {

        MobileWeblabTriggerResult rv;
        // Relies on recordTrigger having already rejected a null sessionInfo.
        String basePath = mBasePathProvider.getBasePath(sessionInfo.getMarketplaceId(), mEndpointType);
        // Each call sends exactly one trigger, wrapped in a singleton collection.
        TriggersServiceRequest serviceRequest = new TriggersServiceRequest(mAttributes,
                                                                           sessionInfo,
                                                                           customerInfo,
                                                                           Collections.singleton(
                                                                                   treatment));
        try {
            double startInvoke = System.currentTimeMillis();
            ServiceResponse response = mClient.invoke(basePath, serviceRequest);
            double endInvoke = System.currentTimeMillis();
            // Any assignment returned for the triggered weblab is taken as an allocation mismatch;
            // a response without that weblab counts as success.
            if (response.getAssignments().containsKey(treatment.getWeblabName())) {
                rv = MobileWeblabTriggerResult.REJECTED_FOR_ALLOCATION_MISMATCH;
            } else {
                rv = MobileWeblabTriggerResult.SUCCESSFUL;
            }
            // The returned assignment goes through the same conversion as a fetch, including
            // deactivated weblabs when the fix is on, before it is handed to the listener.
            if (rv == MobileWeblabTriggerResult.REJECTED_FOR_ALLOCATION_MISMATCH) {
                // notify listener of the allocation returned by the service
                mListener.notifyMismatchAllocation(sessionInfo,
                        customerInfo,
                        constructRecordTriggerMap(constructTreatmentMap(Collections.singleton(treatment.getWeblabName()),
                                response.getAssignments(), response.getTtl())
                        )
                );
                MobileWeblabMetricTask
                        .logMetric("ServiceProxyRecordTriggerAllocationMismatch", mAttributes.getIdentifier());
                MobileWeblabMetricTask
                        .logTimerMetric("ServiceProxyRecordTriggerInvokeTime", endInvoke - startInvoke,
                                        mAttributes.getIdentifier());
            } else {
                MobileWeblabMetricTask.logMetric("ServiceProxyRecordTriggerSuccess", mAttributes.getIdentifier());
                MobileWeblabMetricTask
                        .logTimerMetric("ServiceProxyRecordTriggerInvokeTime", endInvoke - startInvoke,
                                        mAttributes.getIdentifier());
                
            }
        } catch (IOException e) {
            MobileWeblabMetricTask.logErrorMetric("ServiceProxyRecordTriggerFailure",
                                                  e.getMessage(), mAttributes.getIdentifier());
            throw new MobileWeblabException(e);
        } catch (UriTooLongException e) {
            MobileWeblabMetricTask.logErrorMetric("ServiceProxyRecordTriggerFailureURITooLong",
                    e.getMessage(), mAttributes.getIdentifier());
            throw new MobileWeblabException(e);
        }
        return rv;
    }

    /**
     * Shared factory for served and deactivated assignments; the final long argument is always 0
     * here.
     */
    private static TreatmentAssignment createTreatmentAssignment(String name,
                                                                 String treatment,
                                                                 String version,
                                                                 Date creationDate,
                                                                 Date expirationDate,
                                                                 boolean mayTrigger) {
        return new TreatmentAssignment(name, treatment, version, creationDate, expirationDate,
                                       mayTrigger,
                                       0L);
    }

    @Override
    public MobileWeblabTriggerResult recordTrigger(TreatmentAssignment treatment,
                                                   SessionInfo sessionInfo,
                                                   CustomerInfo customerInfo) throws
                                                                              MobileWeblabException {
        if (treatment == null) {
            throw new IllegalArgumentException("treatment can't be null.");
        }
        if (sessionInfo == null) {
            throw new IllegalArgumentException("sessionInfo can't be null.");
        }

        MobileWeblabTriggerResult rv;
        // A cache hit reports SUCCESSFUL without any network call and logs only a discard metric.
        if (mRequestFilterCache.isCacheHit(sessionInfo, customerInfo, treatment)) {
            MobileWeblabMetricTask
                    .logMetric("ServiceProxyRecordTriggerDiscardTrigger", mAttributes.getIdentifier());
            rv = MobileWeblabTriggerResult.SUCCESSFUL;
        } else {
            rv = recordTriggerImpl(treatment, sessionInfo, customerInfo);            
            // Only successful triggers are cached, so after a mismatch the same trigger is sent
            // again on the next call.
            if (rv == MobileWeblabTriggerResult.SUCCESSFUL) {
                mRequestFilterCache.addTriggerRequest(sessionInfo, customerInfo, treatment);
            }
            // After a real send, each extra treatment from the global state is triggered too,
            // whatever the main result was. Their results do not change the return value and they
            // are not cached, but an exception from any of them propagates out of this call.
            List<TreatmentAssignment> treatmentList = PlatformWeblabsGlobalState.getTreatmentsToTrigger();
            if (treatmentList != null) {
                for (TreatmentAssignment treatmentAssignment : treatmentList) {
                    recordTriggerImpl(treatmentAssignment, sessionInfo, customerInfo);
                }
            }
        }
        return rv;
    }

    /**
     * Defers building a deactivated weblab's assignment until its default treatment is known.
     * build always uses the Default version and mayTrigger false, and keeps the creation and
     * expiry dates captured when the response was parsed.
     */
    private static class DeactivatedTreatmentAssignmentBuilder 
            implements MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder {
    	
        private final Date mDateModified;
        private final Date mDateExpiration;
        private final String mWeblabName;
        public DeactivatedTreatmentAssignmentBuilder(String weblabName, Date dateModified, Date dateExpiration) {
            mDateModified = dateModified;
            mDateExpiration = dateExpiration;
            mWeblabName = weblabName;            
        }
        @Override
        public TreatmentAssignment build(String defaultTreatment) {
            return ServiceProxy.createTreatmentAssignment(mWeblabName, defaultTreatment, 
                            "com.amazon.weblab.mobile.version.Default", mDateModified, mDateExpiration, false);
        }
    }
}
