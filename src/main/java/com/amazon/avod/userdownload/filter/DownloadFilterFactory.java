package com.amazon.avod.userdownload.filter;

import com.amazon.avod.identity.User;
import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.filter.internal.NotInDeletionStatesDownloadsFilter;
import com.amazon.avod.userdownload.filter.internal.ReadyNowFilter;
import com.amazon.avod.userdownload.filter.internal.VisibleDownloadsFilter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Singleton factory class which returns a consistent {@link UserDownloadFilter}.
 */
public class DownloadFilterFactory {
    private final VisibleDownloadsFilter mVisibleDownloadsFilter;
    private final ReadyNowFilter mReadyNowFilter;
    private final NotInDeletionStatesDownloadsFilter mNotInDeletionStatesDownloadsFilter;
    private final AccessBasedFilterProvider mAccessBasedFilterProvider;

    /**
     * The ReadyNowFacilitator is read from the Downloads singleton. That singleton must therefore
     * be usable by the time getInstance is first called.
     */
    private DownloadFilterFactory() {
        this(Downloads.getInstance().getReadyNowFacilitator());
    }

    /**
     * The visible and ReadyNow filters share one facilitator, so they judge downloads against the
     * same state.
     */
    private DownloadFilterFactory(@Nonnull final ReadyNowFacilitator readyNowFacilitator) {
        this(new VisibleDownloadsFilter(readyNowFacilitator),
                 new ReadyNowFilter(readyNowFacilitator),
                 new NotInDeletionStatesDownloadsFilter(),
                 new AccessBasedFilterProvider());
    }

    /**
     * Here tests supply every collaborator. Passing null for any of them throws at construction.
     */
    @VisibleForTesting
    DownloadFilterFactory(
            @Nonnull final VisibleDownloadsFilter visibleDownloadsFilter,
            @Nonnull final ReadyNowFilter readyNowFilter,
            @Nonnull final NotInDeletionStatesDownloadsFilter notInDeletionStatesDownloadsFilter,
            @Nonnull final AccessBasedFilterProvider accessBasedFilterProvider) {
        mVisibleDownloadsFilter = Preconditions.checkNotNull(visibleDownloadsFilter, "visibleDownloadsFilter");
        mReadyNowFilter = Preconditions.checkNotNull(readyNowFilter, "readyNowFilter");
        mNotInDeletionStatesDownloadsFilter = Preconditions.checkNotNull(notInDeletionStatesDownloadsFilter, "notInDeletionStatesDownloadsFilter");
        mAccessBasedFilterProvider = Preconditions.checkNotNull(accessBasedFilterProvider, "accessBasedFilterProvider");
    }

    /**
     * @return the singleton instance.
     */
    @Nonnull
    public static DownloadFilterFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return a filter to use when filtering download states for downloads callbacks.
     */
    @Nonnull
    public UserDownloadFilter forDownloadsCallback() {
        // The same instance is returned on every call. It is not scoped to any user.
        return mVisibleDownloadsFilter;
    }

    /**
     * @return a filter which only accepts downloads that are not in a deletion state
     */
    @Nonnull
    public UserDownloadFilter notInDeletionStatesDownloads() {
        return mNotInDeletionStatesDownloadsFilter;
    }

    /**
     * @return the ReadyNow filter.
     */
    @Nonnull
    public UserDownloadFilter readyNowFilter() {
        return mReadyNowFilter;
    }

    /**
     * {@link #readyNowFilter()} for a given {@link User}.
     */
    @Nonnull
    public UserDownloadFilter readyNowFilterForUser(@Nonnull final User user) {
        Preconditions.checkNotNull(user, "user");
        // The access filter goes first. Predicates.and stops at the first false, so the ReadyNow
        // check runs only on downloads the user can access.
        return UserDownloadFilter.and(mAccessBasedFilterProvider.newAccessBasedFilter(user),
                                      mReadyNowFilter);
    }

    /**
     * {@link #forDownloadsCallback()} for a given {@link User}.
     */
    @Nonnull
    public UserDownloadFilter visibleDownloadsForUser(@Nonnull final User user) {
        Preconditions.checkNotNull(user, "user");
        return UserDownloadFilter.and(mAccessBasedFilterProvider.newAccessBasedFilter(user),
                                      mVisibleDownloadsFilter);
    }

    /**
     * {@link #visibleDownloadsForUser(User)} for an optional user; rejects all if the user is absent.
     */
    @Nonnull
    public UserDownloadFilter visibleDownloadsForUser(@Nonnull final Optional<User> user) {
        // A null Optional throws. An absent user gets a filter that rejects everything, never an
        // unscoped one.
        Preconditions.checkNotNull(user, "userOptional");
        if (user.isPresent()) {
            return visibleDownloadsForUser(user.get());
        }

        return UserDownloadFilter.rejectAll();
    }

    /**
     * This is created lazily on the first getInstance call, so construction does not happen at
     * class load.
     */
    private static class SingletonHolder {
        private static final DownloadFilterFactory INSTANCE = new DownloadFilterFactory();
    }

    /**
     * Creates access based filters.
     */
    static class AccessBasedFilterProvider {
        /**
         * @return a filter which will filter any downloads which are inaccessible to the given user.
         */
        public UserDownloadFilter newAccessBasedFilter(@Nonnull final User user) {
            // The provider is passed through the constructor, so the creation of access filters
            // can be replaced.
            Preconditions.checkNotNull(user, "user");
            return UserDownloadFilter.newAccessBasedFilter(user);
        }
    }
}
