package com.amazon.atv.parentalcontrols;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * A customer request that targets a specific client.
 */
public abstract class CustomerClientRequest
        extends CustomerRequest {

    /** Internal storage for the value of the field "client". */
    public final Client client;

    /**
     * Construct an immutable {@code CustomerClientRequest} (via a {@link Builder}).
     */
    protected CustomerClientRequest(CustomerClientRequest.Builder builder) {
        // The CustomerRequest fields are set first. client is then required, and a null throws
        // NullPointerException with this message.
        super(builder);
        this.client = Preconditions.checkNotNull(builder.client,
                "Unexpected null field: client");
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof CustomerClientRequest)) {
            return false;
        }
        CustomerClientRequest other = (CustomerClientRequest) object;
        // Two requests are equal only if the inherited CustomerRequest fields match and the
        // clients match.
        return super.equals(object)
                && (Objects.equal(this.client, other.client));
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with client, matching equals.
        return Objects.hashCode(
                super.hashCode(),
                client);
    }

    @Override
    public String toString() {
        // Lists only client. Fields inherited from CustomerRequest do not appear.
        return MoreObjects.toStringHelper(this)
                .add("client", client)
                .toString();
    }

    /**
     * {@code Builder} base for constructing immutable {@link CustomerClientRequest} instances.
     * Note that builder instances are <b>not</b> thread-safe.
     */
    @VisibleForTesting
    @NotThreadSafe
    public abstract static class Builder extends CustomerRequest.Builder {

        /** Internal storage for the value of the field "client". */
        public Client client;
    }
}
