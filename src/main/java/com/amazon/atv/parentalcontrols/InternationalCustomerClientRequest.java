/*
 * Abstract request base that adds a required Client to the InternationalCustomerRequest fields and
 * folds it into equals and hashCode on top of the superclass results. Subclasses supply a concrete
 * Builder that sets client before construction.
 */
package com.amazon.atv.parentalcontrols;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.concurrent.NotThreadSafe;

//
//  IMPORTANT: This class is currently is (partly) thread safe, even if it has
//  equals / hashcode. Adding mutable non-final class fields to the class would
//  break thread safety.
//

public abstract class InternationalCustomerClientRequest extends InternationalCustomerRequest {

    public final Client client;
    
    protected InternationalCustomerClientRequest(Builder builder) {
        super(builder);

        // A subclass Builder that leaves client null makes construction fail with a
        // NullPointerException carrying this message.
        client = Preconditions.checkNotNull(builder.client,
                "Unexpected null field: client");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof InternationalCustomerClientRequest)) {
            return false;
        }
        final InternationalCustomerClientRequest other = (InternationalCustomerClientRequest) o;
        // super.equals runs first, so client is compared only after the inherited state matches.
        return super.equals(o) && 
                Objects.equal(client, other.client);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), client);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("client", client)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static abstract class Builder extends InternationalCustomerRequest.Builder {

        /**
         * Public and mutable; read once by the constructor above.
         */
        public Client client;

    }

};
