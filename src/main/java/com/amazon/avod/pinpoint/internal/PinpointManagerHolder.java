/*
 * Lazily creates and holds the single analytics manager. initialize builds a Cognito caching
 * credentials provider and a PinpointConfiguration in US East 1, then stores the resulting
 * manager. It does this only when reporting is enabled and both the application id and the
 * identity pool id are non-empty. getPinpointManager returns that manager, or absent until then. A
 * repeat call after success does nothing, while a call after a skipped attempt reads the config
 * again.
 */
package com.amazon.avod.pinpoint.internal;

import android.content.Context;

import com.amazon.avod.util.DLog;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.regions.Regions;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;

/**
 * Holds the app's analytics manager, created once reporting is enabled and the application and
 * identity pool are configured.
 */
public class PinpointManagerHolder {
    /**
     * The credentials provider and the manager configuration share this one region.
     */
    private static final Regions REGION = Regions.US_EAST_1;

    private final PinpointConfig mConfig;
    /**
     * Volatile so that getPinpointManager, which is unsynchronized, sees a manager stored by
     * initialize on another thread.
     */
    private volatile Optional<PinpointManager> mPinpointManager = Optional.absent();

    private PinpointManagerHolder(@Nonnull final PinpointConfig config) {
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    @Nonnull
    public static PinpointManagerHolder getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Creates the manager if none exists yet and reporting is enabled and configured; otherwise
     * leaves it absent.
     */
    public synchronized void initialize(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        if (mPinpointManager.isPresent()) {
            return;
        }
        final String applicationId = mConfig.getApplicationId();
        final String identityPoolId = mConfig.getIdentityPoolId();
        // The config is read before the check, so both ids are reused for building the manager. A
        // null or empty id skips creation without an error.
        if (!mConfig.isReportingEnabled() || Strings.isNullOrEmpty(applicationId) || Strings.isNullOrEmpty(identityPoolId)) {
            DLog.logf("Pinpoint: reporting disabled or not configured; no manager created");
            return;
        }
        // Prefers the application context so the long-lived manager is built on it rather than on
        // the passed context. Falls back to the given context when getApplicationContext returns
        // null.
        final Context applicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        final CognitoCachingCredentialsProvider credentialsProvider =
                new CognitoCachingCredentialsProvider(applicationContext, identityPoolId, REGION);
        mPinpointManager = Optional.of(new PinpointManager(
                new PinpointConfiguration(applicationContext, applicationId, REGION, credentialsProvider)));
    }

    /**
     * @return the manager, absent until {@link #initialize(Context)} created one
     */
    @Nonnull
    public Optional<PinpointManager> getPinpointManager() {
        // Callers must handle the absent case, since reporting may be disabled or initialize may
        // not have run yet.
        return mPinpointManager;
    }

    private static final class SingletonHolder {
        private static final PinpointManagerHolder INSTANCE = new PinpointManagerHolder(PinpointConfig.getInstance());
    }
}
