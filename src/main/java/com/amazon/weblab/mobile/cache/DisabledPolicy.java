package com.amazon.weblab.mobile.cache;

import com.amazon.weblab.mobile.model.TreatmentAssignment;

/**
 * Never refreshes on reads: treatments change only through explicit updates.
 */
class DisabledPolicy implements ICachePolicy {
    private ICacheRefresher mListener;

    @Override
    public void setListener(final ICacheRefresher listener) {
        mListener = listener;
    }

    @Override
    public void onTreatmentRead(final TreatmentAssignment treatment) {
        // Reads never refresh under this policy.
    }
}
