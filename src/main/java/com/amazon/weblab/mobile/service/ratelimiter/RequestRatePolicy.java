package com.amazon.weblab.mobile.service.ratelimiter;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;

import java.util.Collection;

/**
 * A rule limiting how often treatments are looked up, judged from the history of recent lookups.
 */
interface RequestRatePolicy {
    /**
     * @return true if the lookup may be made now
     */
    boolean allowRequest(SessionInfo sessionInfo, CustomerInfo customerInfo, Collection<String> weblabs,
            RequestHistory requestHistory);

    /**
     * @return the number of recent lookups the policy needs to see
     */
    int historySizeRequired();

    /**
     * @return true if the policy is the one to apply after the latest lookup
     */
    boolean isPolicyApplicable(RequestHistory requestHistory);
}
