package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Collection;

/**
 * Refreshes kept treatments when a cache policy asks for it.
 */
public interface ICacheRefresher {
    /** Refreshes every treatment. */
    void refresh();

    /** Refreshes one treatment. */
    void refreshTreatment(TreatmentAssignment treatment);

    /** Refreshes several treatments. */
    void refreshTreatment(Collection<TreatmentAssignment> treatments);
}
