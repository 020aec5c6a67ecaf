package com.amazon.avod.userdownload.filter;

import com.amazon.avod.identity.User;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.internal.DownloadSharing;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * A predicate based filter that provides a number of specialized methods for filtering out UserDownload states.
 */
public abstract class UserDownloadFilter implements Predicate<UserDownload> {

    /**
     * @return a filter that accepts any download.
     */
    @Nonnull
    public static UserDownloadFilter acceptAll() {
        // A new wrapper is built on every call.
        return new DownloadPredicateWrapper(Predicates.<UserDownload>alwaysTrue());
    }

    /**
     * @return a filter that accepts only downloads accepted by all specified filters.
     */
    @Nonnull
    public static UserDownloadFilter and(@Nonnull final UserDownloadFilter... filters) {
        // Predicates.and checks filters in the given order and stops at the first rejection. With
        // no filters at all it accepts every download.
        return new DownloadPredicateWrapper(Predicates.and(filters));
    }

    /**
     * @return a filter that accepts only downloads that matches exactly this instance.
     */
    @Nonnull
    public static UserDownloadFilter matches(@Nonnull final UserDownload userDownload) {
        // A match is decided by UserDownload.equals, not by identity.
        return new DownloadFilter(userDownload);
    }

    /**
     * @return a new filter which filters states that are accessible to the given user.
     */
    @Nonnull
    public static UserDownloadFilter newAccessBasedFilter(@Nonnull final User user) {
        // DownloadSharing is taken from the Downloads singleton when the filter is created, not
        // each time it is applied.
        return new AccessBasedDownloadFilter(Downloads.getInstance().getDownloadSharing(), user);
    }

    /**
     * @return a new filter which filters states that are accessible to the given optional user;
     * rejects all if opt user is absent.
     * @see #newAccessBasedFilter(User)
     */
    @Nonnull
    public static UserDownloadFilter newAccessBasedFilter(@Nonnull Optional<User> optUser) {
        // An absent user gives the same behaviour as rejectAll.
        return optUser.isPresent() ? newAccessBasedFilter(optUser.get()) : new DownloadPredicateWrapper(Predicates.<UserDownload>alwaysFalse());
    }

    /**
     * @return a filter which returns only downloads that match the given drmAssetId.
     */
    @Nonnull
    public static UserDownloadFilter newDrmAssetIdFilter(@Nonnull final String drmAssetId) {
        return new DrmAssetIdFilter(drmAssetId);
    }

    /**
     * @return a filter which filters all downloads which have a furthest milestone equal to the given milestone
     */
    @Nonnull
    public static UserDownloadFilter newFurthestMilestoneFilter(@Nonnull final ProgressMilestone milestone) {
        return new FurthestMilestoneFilter(milestone);
    }

    /**
     * @return A filter which returns only downloads that are in the given states
     */
    @Nonnull
    public static UserDownloadFilter newMatchingStateFilter(@Nonnull final Iterable<UserDownloadState> states) {
        // The states are copied, so later changes to the source do not affect the filter.
        // Duplicates collapse, and a null element throws. An empty input rejects every download.
        return new StateBasedFilter(ImmutableSet.copyOf(states));
    }

    /**
     * @return A filter which returns only downloads that are in the given states
     */
    @Nonnull
    public static UserDownloadFilter newMatchingStateFilter(@Nonnull final UserDownloadState... states) {
        return new StateBasedFilter(ImmutableSet.copyOf(states));
    }

    /**
     * @return A filter that will reject all downloads except those whose errors match the given MediaErrorCode.
     */
    @Nonnull
    public static UserDownloadFilter newMediaErrorCodeFilter(@Nonnull final MediaErrorCode... mediaErrorCodes) {
        // If no codes are given, every download is rejected.
        return new ErrorCodeFilter(ImmutableSet.copyOf(mediaErrorCodes));
    }

    /**
     * @return a filter which will only return downloads which are owned by the given owner id.
     */
    @Nonnull
    public static UserDownloadFilter newOwnerIdFilter(@Nonnull final String downloadOwnerId) {
        return new OwnerIdFilter(downloadOwnerId);
    }

    /**
     * @return a filter which returns only downloads owned by the given app
     */
    @Nonnull
    public static UserDownloadFilter newOwningAppFilter(@Nonnull final String packageName) {
        return new OwningAppFilter(packageName);
    }

    /**
     * @return a filter that accepts downloads that does not match the given filter.
     */
    @Nonnull
    public static UserDownloadFilter not(@Nonnull final UserDownloadFilter filter) {
        // Negation keeps the null check of the wrapper. A null download still throws rather than
        // being accepted.
        return new DownloadPredicateWrapper(Predicates.not(filter));
    }

    /**
     * @return a filter that rejects all downloads.
     */
    @Nonnull
    public static UserDownloadFilter rejectAll() {
        return new DownloadPredicateWrapper(Predicates.<UserDownload>alwaysFalse());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract boolean apply(@Nonnull final UserDownload userDownload);

    /**
     * Accepts a download only if it is accessible at all and the user is allowed to share it.
     */
    private static class AccessBasedDownloadFilter extends UserDownloadFilter {
        private final DownloadSharing mDownloadSharing;
        private final User mUser;

        AccessBasedDownloadFilter(@Nonnull final DownloadSharing downloadSharing,
                                  @Nonnull final User user) {
            mDownloadSharing = Preconditions.checkNotNull(downloadSharing, "downloadSharing");
            mUser = Preconditions.checkNotNull(user, "user");
        }


        @Override
        public boolean apply(@Nonnull final UserDownload userDownload) {
            // The sharing check runs only when the download is accessible.
            Preconditions.checkNotNull(userDownload, "download");
            return mDownloadSharing.isDownloadAccessible(userDownload) &&
                   mDownloadSharing.isSharingAllowed(mUser, userDownload);
        }

    }

    /**
     * Filter which only accepts the given download.
     */
    private static class DownloadFilter extends UserDownloadFilter {
        private final UserDownload mDownload;

        DownloadFilter(@Nonnull final UserDownload download) {
            mDownload = Preconditions.checkNotNull(download, "download");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload input) {
            Preconditions.checkNotNull(input, "download");
            // The stored download must not be null, so equals is always called on the incoming
            // download.
            return input.equals(mDownload);
        }
    }

    /**
     * Wraps existing {@link Predicate}s in a {@link UserDownloadFilter}.
     */
    private static class DownloadPredicateWrapper extends UserDownloadFilter {
        private final Predicate<UserDownload> mPredicate;

        DownloadPredicateWrapper(@Nonnull final Predicate<UserDownload> predicate) {
            mPredicate = Preconditions.checkNotNull(predicate, "predicate");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload input) {
            // Every filter here throws on a null download instead of rejecting it.
            Preconditions.checkNotNull(input, "download");
            return mPredicate.apply(input);
        }
    }

    /**
     * Filters downloads based on their drmAssetId.
     */
    private static class DrmAssetIdFilter extends UserDownloadFilter {
        private final String mDrmAssetId;

        DrmAssetIdFilter(@Nonnull final String drmAssetId) {
            mDrmAssetId = Preconditions.checkNotNull(drmAssetId, "drmAssetId");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");
            // A download with no drmAssetId becomes null here. Because equals(null) is false, such
            // downloads never match.
            return mDrmAssetId.equals(download.getDrmAssetId().orNull());
        }
    }

    /**
     * Implementation of the {@link UserDownloadFilter} which only accepts downloads which match the given set
     * of {@link MediaErrorCode}s.
     */
    private static class ErrorCodeFilter extends UserDownloadFilter {
        private final ImmutableSet<MediaErrorCode> mMediaErrorCodes;

        ErrorCodeFilter(@Nonnull final ImmutableSet<MediaErrorCode> mediaErrorCodes) {
            mMediaErrorCodes = Preconditions.checkNotNull(mediaErrorCodes, "mediaErrorCodes");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");
            // Downloads without an error code are always rejected, whatever codes were given.
            if (!download.getErrorCode().isPresent()) {
                return false;
            }

            return mMediaErrorCodes.contains(download.getErrorCode().get());
        }
    }

    /**
     * {@link #newFurthestMilestoneFilter(ProgressMilestone)}
     */
    private static class FurthestMilestoneFilter extends UserDownloadFilter {
        private final ProgressMilestone mMilestone;

        FurthestMilestoneFilter(@Nonnull final ProgressMilestone milestone) {
            mMilestone = Preconditions.checkNotNull(milestone, "milestone");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");
            // The milestone is compared with ==, not equals.
            return mMilestone == download.getFurthestMilestone();
        }
    }

    /**
     * {@link #newOwnerIdFilter(String)}
     */
    private static class OwnerIdFilter extends UserDownloadFilter {
        private final String mDownloadOwnerId;

        OwnerIdFilter(@Nonnull final String downloadOwnerId) {
            mDownloadOwnerId = Preconditions.checkNotNull(downloadOwnerId, "downloadOwnerId");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");
            // Objects.equal tolerates a null owner id on the download. Since the stored id is
            // never null, such a download is rejected.
            return Objects.equal(mDownloadOwnerId, download.getOwnerId());
        }
    }

    /**
     * {@link #newOwningAppFilter(String)}
     */
    private static class OwningAppFilter extends UserDownloadFilter {
        private final String mOwningApp;

        OwningAppFilter(@Nonnull final String owningApp) {
            mOwningApp = Preconditions.checkNotNull(owningApp, "owningApp");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");
            // A null package name on the download is rejected, because the stored name is never
            // null.
            return Objects.equal(mOwningApp, download.getOwningAppPackageName());
        }
    }

    /**
     * {@link #newMatchingStateFilter(Iterable)}
     */
    private static class StateBasedFilter extends UserDownloadFilter {
        private final ImmutableSet<UserDownloadState> mStates;

        /**
         * Both newMatchingStateFilter overloads pass a set of UserDownloadState, even though the
         * parameter type is raw.
         */
        StateBasedFilter(@Nonnull final ImmutableSet states) {
            mStates = Preconditions.checkNotNull(states, "states");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");
            return mStates.contains(download.getState());
        }
    }
}
