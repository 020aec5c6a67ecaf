package com.amazon.avod.session;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Provider;

/**
 * Provides {@link SessionRetriever} instances of a type based on a map.
 */
@ThreadSafe
class TypedSessionRetrieverProvider {
    /**
     * A concurrent map lets overrides and lookups run on different threads without locking.
     */
    private final Map<SessionRetrieverType, Provider<SessionRetriever>> mRetrieverMap =
            Maps.newConcurrentMap();
    
    /**
     * Every built-in provider returns a new retriever on each get call, so each forType call
     * yields a separate instance.
     */
    public TypedSessionRetrieverProvider() {
        mRetrieverMap.put(SessionRetrieverType.NONE, new Provider<SessionRetriever>() {
            @Override
            public SessionRetriever get() {
                return new NoopSessionRetriever();
            }
        });
        mRetrieverMap.put(SessionRetrieverType.DCM, new Provider<SessionRetriever>() {
            @Override
            public SessionRetriever get() {
                return new DcmSessionRetriever();
            }
        });
        mRetrieverMap.put(SessionRetrieverType.COOKIE, new Provider<SessionRetriever>() {
            @Override
            public SessionRetriever get() {
                return new CookieSessionRetriever();
            }
        });
    }

    /**
     * @param type The type of retriever to return an instance of.
     * @return a new session retriever instance of the specified type.
     * @throws IllegalStateException If no retriever of the specified type is configured, or
     * the configured retriever provider returned an unexpected value of {@code null}.
     */
    @Nonnull
    public SessionRetriever forType(@Nonnull final SessionRetrieverType type) {
        Preconditions.checkNotNull(type);
        
        final Provider<SessionRetriever> retrieverProvider = mRetrieverMap.get(type);
        // This can only fail if the enum has a type that is never registered, because the
        // constructor registers NONE, DCM and COOKIE.
        Preconditions.checkState(retrieverProvider != null, "Provider for type [%s] not configured.", type);
        
        final SessionRetriever retriever = retrieverProvider.get();
        // Overridden providers are outside this class's control, so a null result is rejected here
        // rather than passed on.
        Preconditions.checkState(retriever != null, "Provider for type [%s] returned bad value - null.", type);
        
        return retriever;
    }
    
    /**
     * Overrides the provider for the specified retriever type with a supplied value.
     * @param type The type of retriever override.
     * @param retrieverProvider The provider to use.
     */
    public void overrideRetrieverProvider(@Nonnull final SessionRetrieverType type, @Nonnull final Provider<SessionRetriever> retrieverProvider) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(retrieverProvider);
        // put replaces any existing provider for the type. Only later forType calls are affected,
        // and retrievers already created are kept.
        mRetrieverMap.put(type, retrieverProvider);
    }
}
