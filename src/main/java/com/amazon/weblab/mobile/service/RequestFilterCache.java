package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * It is a cache for loading the treatments. The clients of this class need to
 * call <code>addTriggerRequest()</code> method whenever it decides to do a
 * Trigger call. Whenever the cache gets query for the same treatment that was
 * added previously, this cache returns true to check if the call should be
 * filtered. It is a LRU cache so whenever it gets full, it deletes the
 * least recently used entries. When a key is added to the cache its current
 * timestamp will be stored. When the cache gets queried if the timestamp has
 * not expired, it will return true to filter the request. If the timestamp has
 * expired, it returns false.
 *
 */
public class RequestFilterCache{
	private static final int CACHE_MAX_SIZE = 500;
	private Map<String, Long> requestsMap = null;
	private String weblabClientIdentifier;


	public RequestFilterCache(String weblabClientIdentifier){
		if(weblabClientIdentifier == null || weblabClientIdentifier.isEmpty()){
			throw new IllegalArgumentException(
					"weblabClientIdentifier can't be null nor empty");
		}
		this.weblabClientIdentifier = weblabClientIdentifier;
		// The wrapper guards each single get and put, but iterating its views is not covered, so
		// toString locks on this map itself.
		this.requestsMap = Collections
				.synchronizedMap(new LRUCache<String, Long>(CACHE_MAX_SIZE));
	}

	private String createKey(final SessionInfo sessionInfo,
			final CustomerInfo customerInfo, final TreatmentAssignment treatmentAssignment){
		// A null session or a null directed id adds nothing to the key, so entries without them
		// share keys. The treatment assignment must not be null.
		return (sessionInfo == null?"":sessionInfo.getSessionId())
				+ (customerInfo == null? "": (customerInfo.getDirectedId() == null? "": customerInfo.getDirectedId()))
				+ treatmentAssignment.getWeblabName() + treatmentAssignment.getTreatment();
	}

	private boolean hasExpired(Long cacheTimeStamp){
		// Filtering duration in minutes converted to milliseconds
		int filteringDurationInMinutes = PlatformWeblabsGlobalState.getFilteringDurationInMinutes();
		// The absolute gap also expires entries stamped in the future, for example after the clock
		// moved back. The window is in minutes: 5 minutes gives 300000 ms, and a gap of exactly
		// 300000 ms still filters.
		return (Math.abs(cacheTimeStamp
				- Calendar.getInstance().getTimeInMillis()) > filteringDurationInMinutes * 60 * 1000);
	}

	public void addTriggerRequest(final SessionInfo sessionInfo,
			final CustomerInfo customerInfo, final TreatmentAssignment treatmentAssignment){
		final String key = createKey(sessionInfo, customerInfo,
				treatmentAssignment);
		// Adding the same key again overwrites its stamp and restarts the filtering window.
		this.requestsMap.put(key, Calendar.getInstance().getTimeInMillis());
		MobileWeblabMetricTask.logMetric("RequestFilterCacheAddTriggerRequest",
			weblabClientIdentifier);
	}

	public boolean isCacheHit(SessionInfo sessionInfo, CustomerInfo customerInfo, TreatmentAssignment treatmentAssignment) {
		final String key = createKey(sessionInfo, customerInfo, treatmentAssignment);
		Long timestamp = this.requestsMap.get(key);
		// Missing or expired entries give false. Expired entries are not removed here; they stay
		// until the LRU evicts them or they are overwritten.
		return (timestamp != null) && !hasExpired(timestamp);
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		synchronized (this.requestsMap) {
			final Set<String> keys = this.requestsMap.keySet();
			if (keys.isEmpty()) {
				return "Empty map";
			}
			for (final String k : keys) {
				sb.append(k).append(" ");
			}
		}
		return sb.toString();
	}
}
