package com.amazon.avod.userdownload.internal;

import com.amazon.avod.threading.UIThreadUtils;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Responsible for vending and tracking {@link PauseToken}s.
 */
@ThreadSafe
public class PauseTokenVendor {

    /**
     * One lock guards both maps, so a token's guard entry and its cause entry are always added and
     * removed together.
     */
    private final Object mLock = new Object();
    @GuardedBy("mLock")
    private final Map<Object, PauseCause> mVendedTokenCauses;
    /* The {@link PauseToken} object doesn't participate in any finalization so it can't be used to track itself.
       A proxy is required. */
    @GuardedBy("mLock")
    private final Map<PauseToken, PauseTokenGuard> mVendedTokenGuard;

    public PauseTokenVendor() {
        mVendedTokenCauses = Maps.newHashMap();
        // Tokens are weak keys, so a token dropped without release takes its guard with it, and
        // the guard's finalizer reports the leak. The causes map is a strong HashMap keyed by the
        // raw object, so a leaked token's cause stays counted until releaseToken is called.
        mVendedTokenGuard = new WeakHashMap<PauseToken, PauseTokenGuard>();
    }

    /**
     * Returns the current {@link PauseCause}s of the vended {@link PauseToken}s.
     */
    public ImmutableSet<PauseCause> getVendedTokenCauses() {
        synchronized(mLock) {
            return ImmutableSet.copyOf(mVendedTokenCauses.values());
        }
    }

    /**
     * Returns true if this vendor has any outstanding (i.e. unclaimed by release) PauseTokens.
     */
    public boolean hasAnyVendedTokens() {
        synchronized(mLock) {
            return !mVendedTokenCauses.isEmpty();
        }
    }

    public void releaseToken(@Nonnull final PauseToken token) {
        Preconditions.checkNotNull(token, "token");

        synchronized(mLock) {
            // Releasing twice, or releasing a token this vendor never made, finds no guard. It
            // only logs the leak message.
            final PauseTokenGuard pauseTokenGuard = mVendedTokenGuard.remove(token);
            mVendedTokenCauses.remove(token.getRawToken());
            if (pauseTokenGuard != null) {
                pauseTokenGuard.release();
                DLog.devf("Releasing existing pause token: %s", token);
            } else {
                DLog.devf("Could not release existing pause token (leak): %s", token);
            }
        }
    }

    public PauseToken requestToken(@Nonnull final PauseCause cause) {
        Preconditions.checkNotNull(cause, "cause");

        synchronized(mLock) {
            // A fresh Object gives every token its own key, so two tokens with the same cause
            // never overwrite each other in the causes map.
            final PauseToken token = new PauseToken(new Object(), cause);

            final PauseTokenGuard tokenGuard = new PauseTokenGuard(token);
            mVendedTokenGuard.put(token, tokenGuard);
            mVendedTokenCauses.put(token.getRawToken(), token.getCause());

            DLog.devf("Created new pause token: %s", token);
            return token;
        }
    }

    /*
        Records where a token was allocated and reports that site if the guard is finalized
        without the token having been released.
    */
    private static class PauseTokenGuard {

        private final Throwable mAllocationSite;
        /**
         * Volatile because release runs on the caller's thread under the vendor lock, while
         * finalize runs on the finalizer thread without it.
         */
        private volatile boolean mWasReleased = false;

        public PauseTokenGuard(final PauseToken token) {
            // Created when the token is requested, so the stack trace it carries points at the
            // request site.
            mAllocationSite = new RuntimeException(String.format("PauseToken allocated here: %s", token));
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                // Anything thrown here is a RuntimeException, which is reported rather than ending
                // the finalizer. super.finalize runs either way.
                if (!mWasReleased) {
                    Throwables2.propagateIfWeakMode(mAllocationSite);
                }
            } catch (final RuntimeException e) {
                UIThreadUtils.reportException(e);
            } finally {
                super.finalize();
            }
        }

        public void release() {
            mWasReleased = true;
        }
    }
}
