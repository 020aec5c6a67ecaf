package com.amazon.avod.session;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Supplies current {@link SessionConfig} object.
 */
@ThreadSafe
public class SessionConfigSupplier {
    /**
     * With NONE as the default, DCM or cookie retrieval only happens after an override.
     */
    private static final SessionRetrieverType RETRIEVER_TYPE = SessionRetrieverType.NONE;
    private static final long DCM_RETRIEVAL_TIMEOUT_MILLIS = 2000L;
    private static final long DCM_RETRY_INTERVAL_MILLIS = 100;
    
    /**
     * This is volatile so a config replaced on one thread is visible to readers on others. The
     * object is immutable, so it is replaced rather than modified.
     */
    private volatile SessionConfig mSessionConfig = new SessionConfig(
            RETRIEVER_TYPE, DCM_RETRIEVAL_TIMEOUT_MILLIS, DCM_RETRY_INTERVAL_MILLIS);

    /**
     * @return Singleton instance for this class.
     */
    public static SessionConfigSupplier getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Nonnull
    public SessionConfig getServerConfig() {
        return mSessionConfig;
    }
    
    /**
     * Overrides the default retriever type used to retrieve the sessionId. Must be
     * invoked before {@link SessionManager#initialize(android.content.Context)}.
     * @param type If {@code null}, defaults to the default retriever default of {@code NONE}
     */
    public void overrideDefaultRetrieverType(@Nullable final SessionRetrieverType type) {
        // A null type restores the default. The timing values are always reset to the constants.
        final SessionRetrieverType retrieverType = type == null ? RETRIEVER_TYPE : type;
        
        mSessionConfig = new SessionConfig(
                retrieverType, DCM_RETRIEVAL_TIMEOUT_MILLIS, DCM_RETRY_INTERVAL_MILLIS);
    }
    
    /**
     * A thread-safe lazily instantiated singleton.
     */
    private static class SingletonHolder {
        /**
         * The instance is created on the first getInstance call, when this holder class loads.
         */
        public static final SessionConfigSupplier INSTANCE = new SessionConfigSupplier();
    }
}
