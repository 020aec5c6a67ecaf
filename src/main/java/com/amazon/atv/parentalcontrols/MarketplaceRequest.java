/*
 * Abstract base for requests that carry a required marketplace identifier. A subclass fills a
 * Builder subclass and passes it to the protected constructor, which copies marketplaceId and
 * rejects null. Equality, hashing and the string form use only marketplaceId.
 */
package com.amazon.atv.parentalcontrols;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Represent a request that will be routed to a marketplace
 *
 */
public abstract class MarketplaceRequest
{

    public final String marketplaceId;


    protected MarketplaceRequest(final Builder builder)
    {
        super();
        // checkNotNull throws a NullPointerException with this message when the builder field was
        // never set, so marketplaceId is never null on a built instance.
        this.marketplaceId = Preconditions.checkNotNull(builder.marketplaceId, "Unexpected null field: marketplaceId");

    }


    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (!(obj instanceof MarketplaceRequest))
        {
            return false;
        }
        final MarketplaceRequest rhs = (MarketplaceRequest) obj;
        return Objects.equal(this.marketplaceId, rhs.marketplaceId);

    }


    @Override
    public int hashCode()
    {
        return Objects.hashCode(this.marketplaceId);

    }


    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this).add("marketplaceId", this.marketplaceId).toString();

    }


    @NotThreadSafe
    @VisibleForTesting
    public static abstract class Builder
    {
        /**
         * Starts as null; a caller must set it before constructing, or the constructor throws.
         */
        public String marketplaceId;



        public Builder()
        {
            super();
        }



    }

}
