/*
 * Lists the lifecycle states of a user download, each with the name used to persist it, and groups
 * them into work-needed, complete and deletion sets. On class load, the static block passes the
 * union of these sets and an empty blacklist to Preconditions2.checkFullSetWithBlacklist.
 * fromPersistenceName maps stored text back to a state, falling back to QUEUED.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

public enum UserDownloadState {
    QUEUEING("Queueing"),
    QUEUED("Queued"),
    DOWNLOADING("Downloading"),
    DOWNLOADED("Downloaded"),
    ERROR("Error"),
    WAITING("Waiting"),
    PAUSED("Paused"),

    /* Deletion States */

    DELETE_REQUESTED("DeleteRequested"),
    DELETING("Deleting"),
    DELETED("Deleted");

    /**
     * Set of states for which work is waiting to be done.
     */
    public static final ImmutableSet<UserDownloadState> IDLE_WORK_IN_PROGRESS_STATES = ImmutableSet.of(
            PAUSED,
            QUEUED,
            WAITING
    );

    /**
     * Besides the idle states, this adds QUEUEING, DOWNLOADING and ERROR, so a download in error
     * still counts as needing work.
     */
    public static final ImmutableSet<UserDownloadState> WORK_NEEDED_STATES = ImmutableSet.<UserDownloadState>builder()
            .addAll(IDLE_WORK_IN_PROGRESS_STATES)
            .add(QUEUEING)
            .add(DOWNLOADING)
            .add(ERROR)
            .build();

    /**
     * DOWNLOADED is the only complete state.
     */
    public static final ImmutableSet<UserDownloadState> COMPLETE_STATES = ImmutableSet.<UserDownloadState>builder()
            .add(DOWNLOADED)
            .build();

    /**
     * Set of states representing the deletion of a download.
     */
    public static final ImmutableSet<UserDownloadState> DELETION_STATES = ImmutableSet.<UserDownloadState>builder()
            .add(DELETE_REQUESTED)
            .add(DELETING)
            .add(DELETED)
            .build();

    static {
        // Verify each state in this class for completeness
        Preconditions2.checkFullSetWithBlacklist(
                UserDownloadState.class,
                ImmutableSet.<UserDownloadState>builder()
                        .addAll(WORK_NEEDED_STATES)
                        .addAll(COMPLETE_STATES)
                        .addAll(DELETION_STATES)
                        .build(),
                ImmutableSet.<UserDownloadState>of());
    }

    /**
     * Written to storage and matched by fromPersistenceName, so changing a value affects how
     * stored downloads are read.
     */
    private final String mPersistenceName;

    private UserDownloadState(final String persistenceName) {
        mPersistenceName = Preconditions.checkNotNull(persistenceName, "persistenceName");
    }

    /**
     * Get the {@link UserDownloadState} corresponding to a persistenceName.
     * Returns {@link UserDownloadState#QUEUED} if none are found, reporting a weak failure.
     */
    @Nonnull
    public static UserDownloadState fromPersistenceName(@Nonnull final String persistenceName) {
        Preconditions.checkNotNull(persistenceName, "persistenceName");

        // Matching ignores case, so "downloaded" maps to DOWNLOADED.
        for (final UserDownloadState downloadState : UserDownloadState.values()) {
            if (downloadState.getPersistenceName().equalsIgnoreCase(persistenceName)) {
                return downloadState;
            }
        }
        // An unknown name, such as "Done", yields QUEUED after the failure is reported through
        // Preconditions2.failWeakly.
        final UserDownloadState downloadState = UserDownloadState.QUEUED;

        Preconditions2.failWeakly("DownloadStatus corresponding to persistenceName %s was not found returning %s", persistenceName, downloadState);
        return downloadState;
    }

    public String getPersistenceName() {
        return mPersistenceName;
    }
}
