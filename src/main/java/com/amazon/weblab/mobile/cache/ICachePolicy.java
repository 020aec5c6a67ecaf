package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

/**
 * Decides, as kept treatments are read, when they are refreshed from the service; it asks its
 * {@link ICacheRefresher}.
 */
public interface ICachePolicy {
    void setListener(ICacheRefresher listener);

    /**
     * Called each time a kept treatment is read.
     */
    void onTreatmentRead(TreatmentAssignment treatment);
}
