package com.amazon.avod.userdownload.internal;

import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Ints;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * A simple factory class for generating {@link UserDownloadQueue} objects, from which UserDownloads
 * with download / delete queueing logic may be obtained.
 */
class DownloadQueueFactory {

    /**
     * Download states which indicate that a UserDownload can be queued for download.
     */
    public static final ImmutableSet<UserDownloadState> DOWNLOAD_STATES =
            ImmutableSet.of(UserDownloadState.QUEUED,
                            UserDownloadState.PAUSED,
                            UserDownloadState.WAITING,
                            UserDownloadState.DOWNLOADING,
                            UserDownloadState.ERROR);

    /**
     * Download states which indicate that a UserDownload can be queued for delete.
     */
    public static final ImmutableSet<UserDownloadState> DELETE_STATES =
            ImmutableSet.of(UserDownloadState.DELETING,
                            UserDownloadState.DELETE_REQUESTED);

    /**
     * These filters and orderings hold no per-queue state, so they are built once and shared by
     * every queue.
     */
    private static final UserDownloadFilter DOWNLOAD_STATE_FILTER = UserDownloadFilter.newMatchingStateFilter(DOWNLOAD_STATES);
    private static final UserDownloadFilter DELETE_STATE_FILTER = UserDownloadFilter.newMatchingStateFilter(DELETE_STATES);

    /**
     * Filter out UserDownloads which have an invalid license but have enough data to refresh their
     * license.
     */
    private static final UserDownloadFilter LICENSE_FILTER = UserDownloadFilter.not(new LicenseRepairPendingFilter());

    private static final Ordering<UserDownload> QUEUE_POSITION_COMPARATOR = new QueuePositionComparator();

    private static final Ordering<UserDownload> IS_USER_REQUESTED_COMPARATOR = new IsUserRequestedComparator();

    private final UserDownloadPersistence mDownloadPersistence;
    private final DownloadSharing mDownloadSharing;
    private final AndroidIdentity mIdentity;

    DownloadQueueFactory(@Nonnull final UserDownloadPersistence downloadPersistence,
                         @Nonnull final DownloadSharing downloadSharing,
                         @Nonnull final AndroidIdentity identity) {
        mDownloadPersistence = Preconditions.checkNotNull(downloadPersistence, "downloadPersistence");
        mDownloadSharing = Preconditions.checkNotNull(downloadSharing, "downloadSharing");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
    }

    /**
     * Generate a deletion queue instance.
     */
    @Nonnull
    public UserDownloadQueue newDeletionQueue() {
        // Deletion order is queue position only; the package and owner ranking apply just to the
        // download queue.
        return new UserDownloadQueue() {

            @Override
            @Nonnull
            Ordering<UserDownload> getQueueComparator(@Nonnull final User user) {
                return QUEUE_POSITION_COMPARATOR;
            }

            @Override
            @Nonnull
            UserDownloadFilter getQueueFilter(@Nonnull final User user) {
                return UserDownloadFilter.and(DELETE_STATE_FILTER, new AccessibleToUserFilter(user));
            }

        };
    }

    /**
     * Generate a download queue instance.
     */
    @Nonnull
    public UserDownloadQueue newDownloadQueue() {
        return new UserDownloadQueue() {

            @Override
            @Nonnull
            Ordering<UserDownload> getQueueComparator(@Nonnull final User user) {
                // Keys apply in order, each only breaking ties of the one before: package check
                // first, then owner, then ascending queue position.
                return Ordering.compound(ImmutableList.of(IS_USER_REQUESTED_COMPARATOR,
                                                          new OwningUserComparator(user),
                                                          QUEUE_POSITION_COMPARATOR));
            }

            @Override
            @Nonnull
            UserDownloadFilter getQueueFilter(@Nonnull final User user) {
                // Drops downloads waiting for a license refresh; a download with an invalid
                // license but no refresh prerequisites still passes.
                return UserDownloadFilter.and(DOWNLOAD_STATE_FILTER, LICENSE_FILTER, new AccessibleToUserFilter(user));
            }

        };
    }

    /**
     * <p>Base class for implementation of the different types of queues exposed by this
     * {@link DownloadQueueFactory}.</p>
     */
    public abstract class UserDownloadQueue {

        @Nonnull
        abstract Ordering<UserDownload> getQueueComparator(@Nonnull final User contextUser);

        @Nonnull
        abstract UserDownloadFilter getQueueFilter(@Nonnull final User contextUser);

        /**
         * Get a snapshot of the UserDownloads which are currently in this queue for the
         * given user.
         */
        @Nonnull
        public ImmutableList<UserDownload> getQueueSnapshot(@Nonnull final User user) {
            // Reads all persisted downloads at call time; the filtered view is copied while
            // sorting, so the returned list does not change later. The sort is stable and keeps
            // duplicates, so full ties stay in persistence order.
            final Collection<UserDownload> filteredDownloads =
                    Collections2.filter(mDownloadPersistence.getAllDownloads(),
                                        getQueueFilter(user));

            return getQueueComparator(user).immutableSortedCopy(filteredDownloads);
        }

        /**
         * Get a snapshot of the UserDownloads which are currently in this queue for
         * the given user.
         */
        @Nonnull
        public ImmutableList<UserDownload> getQueueSnapshot(@Nonnull final Optional<User> user) {
            // An absent user yields an empty list rather than an error.
            return user.isPresent() ? getQueueSnapshot(user.get()) : ImmutableList.<UserDownload>of();
        }

        /**
         * Get a snapshot of the UserDownloads which are currently in this queue for
         * the given user ID.
         */
        @Nonnull
        public ImmutableList<UserDownload> getQueueSnapshot(@Nonnull final String userId) {
            // An ID not registered in the household resolves to absent, which gives an empty
            // snapshot.
            return getQueueSnapshot(mIdentity.getHouseholdInfo().getRegisteredUser(userId));
        }

        /**
         * Determine if the given download is contained within the current snapshot of
         * this queue for the given user.
         */
        public boolean isInQueue(@Nonnull final User user, @Nonnull final UserDownload userDownload) {
            // Only the filter is applied; the download is not looked up in persistence, so this
            // can be true for a download that is not stored.
            return getQueueFilter(user).apply(userDownload);
        }

        /**
         * Determine if the given download is contained within the current snapshot of
         * this queue for the given user.
         */
        public boolean isInQueue(@Nonnull final Optional<User> user,
                                 @Nonnull final UserDownload userDownload) {
            // An absent user is never in any queue.
            return user.isPresent() ? isInQueue(user.get(), userDownload) : false;
        }

    }

    /**
     * Compares two UserDownloads by their queue positions. <code>UserDownload</code>s with lower
     * queue positions are considered to be "less than", and should therefore precede those with
     * higher positions in the <code>Queue</code> order.
     */
    private static class QueuePositionComparator extends Ordering<UserDownload> {

        @Override
        public int compare(@Nonnull final UserDownload lhs, @Nonnull final UserDownload rhs) {
            // Ascending: lower positions come first, and equal positions compare as 0.
            return Ints.compare(lhs.getQueuePosition(), rhs.getQueuePosition());
        }

    }

    /**
     * Compares two UserDownloads by their owning user.  Downloads belonging to a specific
     * user will come before those owned by other users.
     */
    private static class OwningUserComparator extends Ordering<UserDownload> {
        private final User mUser;

        private OwningUserComparator(@Nonnull final User user) {
            mUser = Preconditions.checkNotNull(user, "user");
        }

        @Override
        public int compare(@Nonnull final UserDownload lhs, @Nonnull final UserDownload rhs) {
            // Objects.equal tolerates null IDs; a null owner ID matches only a null account ID.
            final boolean lhsIsMatched = Objects.equal(lhs.getOwnerId(), mUser.getAccountId());
            final boolean rhsIsMatched = Objects.equal(rhs.getOwnerId(), mUser.getAccountId());
            // Arguments are swapped so matches sort first: lhs owned by the user and rhs not gives
            // compare(false, true) < 0, placing lhs ahead.
            return Booleans.compare(rhsIsMatched, lhsIsMatched);
        }
    }

    /**
     * Compares two UserDownloads by the property of whether or not the underlying download was
     * requested by the user.  Downloads explicitly requested by the user will be ranked higher
     * than non-user-requested downloads.
     */
    private static class IsUserRequestedComparator extends Ordering<UserDownload> {

        @Override
        public int compare(@Nonnull final UserDownload lhs, @Nonnull final UserDownload rhs) {
            final boolean lhsIsMatch = Objects.equal(lhs.getOwningAppPackageName(), "com.amazon.readynowcore");
            final boolean rhsIsMatch = Objects.equal(rhs.getOwningAppPackageName(), "com.amazon.readynowcore");
            // False orders before true, so downloads whose owning package equals the fixed name
            // sort after all others.
            return Booleans.compare(lhsIsMatch, rhsIsMatch);
        }

    }

    /**
     * Filter UserDownloads by whether or not they require their licenses to be repaired.
     */
    private static class LicenseRepairPendingFilter extends UserDownloadFilter {

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            final boolean hasNoValidLicense = !UserDownloadLicenseHelper.hasValidLicense(download);
            final boolean hasRefreshPrereqs = UserDownloadLicenseHelper.hasRefreshLicensePrerequisites(download);
            // True only when both hold; LICENSE_FILTER negates this to drop such downloads from
            // the download queue.
            return hasNoValidLicense && hasRefreshPrereqs;
        }

    }

    /**
     * Filter which determines if a user trying to access a download is
     * allowed to access the download.
     */
    private class AccessibleToUserFilter extends UserDownloadFilter {

        private final User mAccessorUser;

        private AccessibleToUserFilter(final User user) {
            mAccessorUser = Preconditions.checkNotNull(user, "accessorUser");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload userDownload) {
            // Both the owner and the accessor must be registered in the household before sharing
            // is checked; the && short-circuits, so isSharingAllowed is never called for an
            // unregistered owner or accessor. Household info is fetched again for each download.
            return mIdentity.getHouseholdInfo().getRegisteredUser(userDownload.getOwnerId()).isPresent()
                    && mIdentity.getHouseholdInfo().getRegisteredUser(mAccessorUser.getAccountId()).isPresent()
                    && mDownloadSharing.isSharingAllowed(mAccessorUser, userDownload);
        }
    }

}
