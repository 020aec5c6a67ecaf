package com.amazon.atv.parentalcontrols;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.concurrent.NotThreadSafe;

//
//  IMPORTANT: This class is currently is (partly) thread safe, even if it has
//  equals / hashcode. Adding mutable non-final class fields to the class would
//  break thread safety.
//

public abstract class InternationalCustomerRequest extends InternationalRequest {

    
    
    /**
     * Adds no state; construction is left entirely to the superclass.
     */
    protected InternationalCustomerRequest(Builder builder) {
        super(builder);

        
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof InternationalCustomerRequest)) {
            return false;
        }
        final InternationalCustomerRequest other = (InternationalCustomerRequest) o;
        // Equality is decided by super.equals alone, because this class has no fields.
        return super.equals(o) && 
                ((true));
    }

    @Override
    public int hashCode() {
        // The superclass hash is wrapped in Objects.hashCode. A super hash of 7 gives 31 + 7 = 38,
        // so the result differs from super's hash but stays consistent with equals.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added, so this prints just the runtime class's simple name with empty
        // braces.
        return MoreObjects.toStringHelper(this)
            
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static abstract class Builder extends InternationalRequest.Builder {

        

    }

};
