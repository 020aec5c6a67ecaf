package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Delegates to a list of admittance policies and short-circuits the first time
 * one returns a result other than ALLOWED.  If all policies return ALLOWED, the result from canAdmit()
 * will be ALLOWED.
 */
public class BooleanAndAdmittancePolicy implements AdmittancePolicy {
    
    private final ImmutableList<AdmittancePolicy> mDelegates;
    
    public BooleanAndAdmittancePolicy(final ImmutableList<AdmittancePolicy> delegates) {
        // This throws IllegalStateException, not IllegalArgumentException. An empty list would
        // otherwise admit every record.
        Preconditions.checkState(!delegates.isEmpty(), "delegate list shouldn't be empty!");
        
        this.mDelegates = delegates;
    }
    
    @Override
    public AdmittancePolicyResult canAdmit(final WritableCacheRecord record) {
        Preconditions.checkNotNull(record, "record");
        
        // Delegate order matters. After a denial, later delegates are never consulted, so a
        // stateful delegate only updates its state when every delegate before it allowed.
        for (final AdmittancePolicy delegate : mDelegates) {
            final AdmittancePolicyResult result = delegate.canAdmit(record);
            if (result != AdmittancePolicyResult.ALLOWED) {
                DLog.logf("BooleanAndAdmittancePolicy - Cache denied for %s: %s", record.getSpecification(), result.toString());
                return result;
            }
        }
        
        return AdmittancePolicyResult.ALLOWED;
    }
}
