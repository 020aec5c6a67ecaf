/*
 * Abstract request base that adds an optional customer identifier to the inherited marketplace
 * request state; concrete subclasses supply a Builder subclass whose public fields the constructor
 * copies once.
 */
package com.amazon.atv.parentalcontrols;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import javax.annotation.concurrent.NotThreadSafe;

public abstract class CustomerRequest extends MarketplaceRequest {
    
    public final Optional<String> customerId;
    
    protected CustomerRequest(final Builder builder) {
        super(builder);
        // A null customerId on the builder becomes an absent Optional, so this field itself is
        // never null.
        this.customerId = Optional.fromNullable(builder.customerId);
    }
    
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof CustomerRequest)) {
            return false;
        }
        final CustomerRequest rhs = (CustomerRequest)other;
        // Both the inherited comparison and the customerId match must hold; hashCode below mixes
        // in the inherited hash to stay consistent with this.
        return super.equals(other)
                && Objects.equal(this.customerId, rhs.customerId);
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.customerId);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("customerId", this.customerId)
                .toString();
    }
    
    @VisibleForTesting
    @NotThreadSafe
    public abstract static class Builder extends MarketplaceRequest.Builder {
        
        public String customerId;
    }
}
