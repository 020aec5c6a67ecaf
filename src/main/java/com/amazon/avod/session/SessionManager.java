package com.amazon.avod.session;

import android.content.Context;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.session.perf.SessionTags;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Provider;

/**
 * Retrieves and tracks the amazon.com sessionId.
 * <p>
 * Note that the object maintains a reference to the current mRetriever type - e.g. DCM, cookie-based, 
 * none - as provided by a {@link SessionConfigSupplier}. This reference is populated at initialization
 * time and not subsequently updated.
 * <p>
 * This class is thread-safe; callers must invoke {@link #initialize(Context)} before it is used and
 * be careful to only initialize it once.
 */
@ThreadSafe
public class SessionManager {
    private final SessionConfigSupplier mConfigSupplier;
    private final TypedSessionRetrieverProvider mRetrieverProvider;
    
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    
    /**
     * This is assigned once in initialize and read by retrieveSessionId after the latch check.
     */
    private volatile SessionRetriever mRetriever = null;
    /**
     * This stays null until the first successful retrieval. Failures never overwrite it.
     */
    private volatile String mSessionId = null;
    
    /**
     * Used to construct a new {@link SessionManager} object. Intended for test purposes only - use the
     * {@link SessionManager#getInstance()} default instance instead.
     * 
     * @param configSupplier Configuration object - must not be {@code null}
     * @param retrieverProvider Retriever provider - must not be {@code null}
     */
    @VisibleForTesting
    SessionManager(@Nonnull final SessionConfigSupplier configSupplier, @Nonnull final TypedSessionRetrieverProvider retrieverProvider) {
        this.mConfigSupplier = Preconditions.checkNotNull(configSupplier);
        this.mRetrieverProvider = Preconditions.checkNotNull(retrieverProvider);
    }

    /**
     * Hide the default ctor.
     */
    private SessionManager() {
        // The shared supplier is also what DcmSessionRetriever's default constructor reads, so
        // overrides made here apply there too.
        this(SessionConfigSupplier.getInstance(), new TypedSessionRetrieverProvider());
    }
    
    /**
     * Gets the single instance of SessionManager.
     * 
     * @return single instance of SessionManager
     */
    public static SessionManager getInstance() {
        return SingletonHolder.sInstance;
    }
    
    /**
     * This forces a new instance to be instantiated and is ONLY for testing purpose.
     * 
     * This will replace the SessionManager instance. It is done so to prevent failure in one unit test from polluting the state 
     * for the rest of them.
     */
    @OnlyForTesting
    public static void resetInstance() {
        // References that callers obtained earlier still point to the old instance.
        SingletonHolder.sInstance = new SessionManager();
    }
    
    /**
     * @return The current retrieved sessionId. {@code null} if no retrieval successful, yet.
     * The contents of this string will vary depending on the mRetriever type.
     */
    public String getSessionId() {
        mInitializationLatch.checkInitialized();
        return mSessionId;
    }
    
    /**
     * Initializes the {@link SessionManager} with the specified context.
     * Must be called before any other methods on this class are invoked.
     */
    public void initialize(@Nonnull final Context context) {
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        
        final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, SessionTags.TRACE_INITIALIZATION);
        
        // The type is read only once. Later changes to the supplier do not replace the retriever.
        final SessionRetrieverType retrieverType = mConfigSupplier.getServerConfig().getRetrieverType();
        // This throws IllegalStateException if no provider exists for the type or the provider
        // returns null.
        mRetriever = mRetrieverProvider.forType(retrieverType);
        
        // The latch completes only if this returns normally. A DCM retriever is ready for use once
        // this call finishes.
        mRetriever.initialize(context);
        DLog.logf("Using retriever type %s.", retrieverType);
        
        Profiler.endTrace(key);
        mInitializationLatch.complete();
    }
    
    /**
     * Overrides the default retriever type used to retrieve the sessionId. Must be
     * invoked before {@link #initialize(Context)}.
     * @param type If {@code null}, defaults to the default retriever default of {@code NONE}
     */
    public void overrideDefaultRetrieverType(@Nullable final SessionRetrieverType type) {
        // initialize reads the retriever type only once, so a change after it has started would
        // have no effect.
        mInitializationLatch.checkNotStarted();
        mConfigSupplier.overrideDefaultRetrieverType(type);
    }
    
    /**
     * Overrides the provider used to create the retriever of the given type.
     * 
     * Must be called before {@link #initialize(Context)}
     */
    public void overrideRetrieverProvider(@Nonnull final SessionRetrieverType type, @Nonnull final Provider<SessionRetriever> retrieverProvider) {
        mInitializationLatch.checkNotStarted();
        mRetrieverProvider.overrideRetrieverProvider(type, retrieverProvider);
    }
    
    /**
     * Retrieves new amazon.com sessionId and places it into SessionManager.
     * Keeps the current sessionId if retrieval fails.
     */
    public void retrieveSessionId() {
        // Retrievals are serialized. A DCM retrieval can hold this lock for its full retry
        // timeout, blocking other callers.
        synchronized (this) {
            mInitializationLatch.checkInitialized();

            Profiler.trigger(SessionTags.RETRIEVAL_START);
            
            // A single read of the volatile field keeps the call and the log messages on the same
            // retriever.
            final SessionRetriever retriever = mRetriever;
            
            try {
                final String newSessionId = retriever.retrieveSessionId();
                DLog.devf("Successfully retrieved sessionId from %s.", retriever);
                // This is only assigned on success, so any failure keeps the previous id, which
                // may be null.
                mSessionId = newSessionId;
                Profiler.trigger(SessionTags.RETRIEVAL_SUCCESS);
            } catch (final InterruptedException ex) {
                DLog.exceptionf(ex, "Interrupted while retrieving from %s. Keeping current sessionId.", retriever);
                Profiler.trigger(SessionTags.RETRIEVAL_FAILURE);
                // The exception is swallowed here, so the interrupt flag is restored for code
                // further up the stack.
                Thread.currentThread().interrupt();
            } catch (final ExecutionException ex) {
                DLog.exceptionf(ex, "Failed to retrieve from %s. Keeping current sessionId.", retriever);
                Profiler.trigger(SessionTags.RETRIEVAL_FAILURE);
            }
        }
    }
    
    /**
     * Does nothing if {@link SessionManager} has been initialized. Otherwise waits for it to be initialized.
     */
    public void waitOnInitialized() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }
    
    /**
     * A thread-safe lazily instantiated singleton (Initialization on Demand Holder Idiom).
     */
    private static class SingletonHolder {
        /**
         * This is volatile so that a replacement made by resetInstance is visible to getInstance
         * on other threads.
         */
        private static volatile SessionManager sInstance = new SessionManager();
    }
}
