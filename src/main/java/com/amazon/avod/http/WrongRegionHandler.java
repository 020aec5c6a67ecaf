/*
 * Listens for response handler events whose exception is an HttpStatusCodeException marked as
 * wrong region and, when its predicate allows, asks SyncScheduler for a global sync. The factory
 * methods choose the predicate: always, never, or only when the account id captured at
 * construction equals the current household user's account id. The predicate ignores its input and
 * runs after the exception checks, so identity is read only for wrong-region failures.
 */
package com.amazon.avod.http;

import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.sync.SyncScheduler;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.Request;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Watches for "wrong region" responses from server, indicating that cached identity
 * data is invalid and needs refreshing.
 */
public class WrongRegionHandler extends EventListener {
    /**
     * Gate applied after a wrong-region error is detected; its input is always null.
     */
    private final Predicate<Void> mShouldRun;

    private WrongRegionHandler(@Nonnull final Predicate<Void> predicate) {
        mShouldRun = Preconditions.checkNotNull(predicate, "shouldRun");
    }

    /**
     * @return an instance of this class that should always run upon encountering wrong_region response
     */
    @Nonnull
    public static WrongRegionHandler alwaysRun() {
        return new WrongRegionHandler(Predicates.<Void>alwaysTrue());
    }

    /**
     * @return a no-op instance of this class
     */
    @Nonnull
    public static WrongRegionHandler neverRun() {
        return new WrongRegionHandler(Predicates.<Void>alwaysFalse());
    }

    /**
     * @param currentAccountId
     *          the account id of the request
     * @return an instance that should run only if the current user is owner of this request
     */
    @Nonnull
    public static WrongRegionHandler runOnlyIfCurrentUser(@Nullable final String currentAccountId) {
        // The account id is captured now but compared with the current user only when a
        // wrong-region error arrives.
        return new WrongRegionHandler(new IsCurrentAccount(currentAccountId));
    }

    @Override
    public void onResponseHandlerEvent(@Nonnull final ResponseHandlerEvent event, @Nonnull final Request<?> forRequest) {
        // The && chain short-circuits, so the cast and the predicate, which may read Identity, run
        // only after the exception is confirmed as an HttpStatusCodeException.
        if ((event.getException() instanceof HttpStatusCodeException) && ((HttpStatusCodeException) event.getException()).isWrongRegion()
                && mShouldRun.apply(null)) {
            DLog.logf("WrongRegionHandler: service returned wrong_region error, syncing all caches and refreshing identity data now");
            // Each matching event schedules a sync; repeated wrong-region errors are not merged
            // here.
            SyncScheduler.getInstance().scheduleGlobalSync();
        }
    }

    /**
     * Compares the captured request account id with the current user's id each time it is
     * evaluated.
     */
    private static class IsCurrentAccount implements Predicate<Void> {
        private final String mRequestAccountId;

        public IsCurrentAccount(@Nullable final String requestAccountId) {
            mRequestAccountId = requestAccountId;
        }

        @Override
        public boolean apply(@Nullable final Void input) {
            final Identity identity = Identity.getInstance();
            final boolean runnable;
            // When identity is not yet initialized, the sync is skipped rather than deferred.
            if (!identity.isInitialized()) {
                DLog.logf("WrongRegionHandler: skipping - current user not yet known");
                runnable = false;
            } else {
                final User currentUser = identity.getHouseholdInfo().getCurrentUser().orNull();
                final String currentAccountId = (currentUser == null) ? null : currentUser.getAccountId();
                // Objects.equal treats two nulls as equal, so a null request account id matches
                // when there is no current user, and a non-null id never matches a missing user.
                if (!Objects.equal(currentAccountId, mRequestAccountId)) {
                    DLog.logf("WrongRegionHandler: skipping - current account (%s) != requesting account (%s)",
                            DLog.maskString(currentAccountId), DLog.maskString(mRequestAccountId));
                    runnable = false;
                } else {
                    runnable = true;
                }
            }
            return runnable;
        }
    }
}
