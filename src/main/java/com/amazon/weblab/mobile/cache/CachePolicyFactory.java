/*
 * Maps each MobileWeblabCachePolicyType to a new cache policy instance; only ON_FIRST uses the
 * interval.
 */
package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.settings.Interval;
import com.amazon.weblab.mobile.settings.MobileWeblabCachePolicyType;

public class CachePolicyFactory {

	public static ICachePolicy createCachePolicy(MobileWeblabCachePolicyType policy, Interval interval) {
		ICachePolicy cachePolicy = null;
		switch (policy) {
		case DISABLED:
			cachePolicy = new DisabledPolicy();
			break;
			
		case ON_FIRST:
			cachePolicy = new OnFirstPolicy(interval);
			break;

		case AUTO:
			cachePolicy = new AutoPolicy();
			break;
			
		default:
			// Reached by any enum constant without a case above.
			throw new UnsupportedOperationException(policy + " is not supported");
		}
		return cachePolicy;
	}
}
