package com.amazon.avod.cache;

import com.amazon.atv.discovery.TimeToLive;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Represents a TTL based expiry event.
 */
public class TTLExpiryEvent implements Serializable
{
    private final long mTTLMillis;
    @Nonnull
    private final CacheUpdatePolicy mCacheUpdatePolicy;

    @JsonCreator
    public TTLExpiryEvent( @JsonProperty("maxAgeMillis") final long ttlMillis,
                @JsonProperty("updatePolicy") @Nonnull final CacheUpdatePolicy updatePolicy )
    {
        mTTLMillis = ttlMillis;
        mCacheUpdatePolicy = Preconditions.checkNotNull( updatePolicy, "cacheUpdatePolicy" );
    }
    
    public TTLExpiryEvent( @Nonnull final TimeToLive discoveryTTL )
    {
        Preconditions.checkNotNull( discoveryTTL, "discoveryTTL" );
        
        // Seconds to milliseconds; for example, maxAgeSeconds 300 becomes 300000.
        mTTLMillis = TimeUnit.SECONDS.toMillis( discoveryTTL.maxAgeSeconds ); 
        
        // An update policy string that does not match a known policy falls back to StaleIfError.
        mCacheUpdatePolicy = CacheUpdatePolicy.fromString( discoveryTTL.updatePolicy.getValue() ).or( CacheUpdatePolicy.StaleIfError );
    }
    
    /**
     * @return The number of milliseconds to tolerate prior to making a request to refresh the cache.
     */
    @Nonnull
    public long getTTLMillis() {
        return this.mTTLMillis;
    }
    
    /**
     * @return Gets the policy for which we should comply when we detect an expired cache.
     */
    @Nonnull
    public CacheUpdatePolicy getUpdatePolicy()
    {
        return this.mCacheUpdatePolicy;
    }
    
    /**
     * Tests if this expiry event trigger has been reached.
     * 
     * @param responseTimestampMillis The timestamp of when the response was last loaded.
     * @return <code>true</code> if the time-to-live (TTL) trigger has been reached, <code>false</code> otherwise.
     */
    public boolean isTriggered( final long responseTimestampMillis ) {
        
        // This value is the age of the response in milliseconds, not a future timestamp.
        final long nextSyncTimestampMillis = System.currentTimeMillis() - responseTimestampMillis;
        
        // The comparison is strict. With a TTL of 60000, an age of exactly 60000 is not triggered,
        // but 60001 is. A TTL of 0 triggers once at least 1 ms has passed.
        return nextSyncTimestampMillis > this.mTTLMillis;
    }
}
