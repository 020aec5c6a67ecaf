package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

/**
 * Refreshes a treatment when it is read after the expiration the service suggested for it.
 */
class AutoPolicy implements ICachePolicy {
    private volatile ICacheRefresher mListener;

    @Override
    public void setListener(final ICacheRefresher listener) {
        mListener = listener;
    }

    @Override
    public void onTreatmentRead(final TreatmentAssignment treatment) {
        final ICacheRefresher listener = mListener;
        if (listener != null && treatment != null
                && treatment.getSuggestedExpiration().getTime() <= System.currentTimeMillis()) {
            listener.refreshTreatment(treatment);
        }
    }
}
