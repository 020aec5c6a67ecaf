package com.amazon.avod.acos.internal;

import android.content.Context;

import com.amazon.android.os.SharedAssetStorage;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Singleton that serves as a gateway to the platform sharing API
 */
public class AmazonSharingProxy {
    //Format parameter: "Call", "Success" or "Failure"
    //The metric types carry the context passed to forceFixPermissions
    private static final String METRIC = "FixFilePermissions:%s";

    /** Initialize on construction to guarantee the return value is always a valid object. */
    private static class Holder {
        /**
         * Class-loading semantics make the first getInstance call build the instance once,
         * thread-safely and without locking.
         */
        private static final AmazonSharingProxy INSTANCE = new AmazonSharingProxy();
    }

    private interface Logic {
        /**
         * Forces the file permissions to be repaired on the secured storage space
         * @param context The secured storage context, must be associated with the storage location at the time of issuing this request
         * @return True if the permissions were corrected and the space may be used again, false otherwise
         */
        boolean forceFixPermissions(@Nonnull String context);
    }

    private static class NoOpLogic implements Logic {
        @Override public boolean forceFixPermissions(@Nonnull final String context) {
            // This is the default until initialize is called, so permission repair always reports
            // failure.
            return false;
        }
    }

    private static class ProxyLogic implements Logic {
        private final Context mContext;

        public ProxyLogic(@Nonnull final Context context) {
            mContext = Preconditions.checkNotNull(context, "context");
        }

        @Override public boolean forceFixPermissions(@Nonnull final String context) {
            // "Call" is counted before the platform call and Success or Failure after it. The
            // caller's context is attached as the metric type.
            Profiler.reportCounterMetric(new SimpleCounterMetric(
                    String.format(METRIC, "Call"), ImmutableList.of("Counter", context)));

            final boolean ok = SharedAssetStorage.forceFixPermissions(mContext);

            Profiler.reportCounterMetric(new SimpleCounterMetric(
                    String.format(METRIC, ok ? "Success" : "Failure"), ImmutableList.of("Counter", context)));

            return ok;
        }
    }

    /**
     * Volatile so that a logic set by initialize on one thread is seen by forceFixPermissions on
     * others.
     */
    private volatile Logic mLogic;

    private AmazonSharingProxy() {
        mLogic = new NoOpLogic();
    }

    /**
     * Gets the only instance of this class
     * @return only instance of this class
     */
    public static AmazonSharingProxy getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @see Logic#forceFixPermissions(String)
     */
    public boolean forceFixPermissions(@Nonnull final String context) {
        return mLogic.forceFixPermissions(context);
    }

    /**
     * Initializes this singleton. It is safe to call more than once but not required.
     * @param context a context
     */
    public void initialize(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        // Each call replaces the logic with one bound to the latest context.
        mLogic = new ProxyLogic(context);
    }
}
