package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.google.common.base.Preconditions;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Message posted after eligibility to run secondary downloads changes (e.g.
 * after a seek or playback position change)
 */
public class ContentEventSecondaryDownloadEligibilityStateChanged extends ContentEventBase {

    private final boolean mIsEligible;
    private final boolean mWasSeek;
    private final boolean mIsLastCancellation;
    private final Collection<DownloadRequest> mCancelledRequests;

    /**
     * Constructor.
     *
     * @param eligibleForSecondary true if allowed to download secondary.
     * @param wasSeek true if the eligibility changed as a result of a seek.
     * @param isLastCancellation true if this is the last cancellation event emitted for this event.
     * @param cancelledRequests Any download requests that have at least been queued leading up to
     *            and upon this eligibility transition.
     * @param content associated with this event.
     * @param type content session type associated with this event/chunk.
     */
    public ContentEventSecondaryDownloadEligibilityStateChanged(
            final boolean eligibleForSecondary,
            final boolean wasSeek,
            final boolean isLastCancellation,
            @Nonnull final Collection<DownloadRequest> cancelledRequests,
            @Nonnull final PlayableContent content,
            @Nonnull final ContentSessionType type) {
        // Content and type are null-checked before being passed to the base constructor, so a null
        // fails here with a named message.
        super(Preconditions.checkNotNull(content, "content"),
                Preconditions.checkNotNull(type, "sessionType"));
        mIsEligible = eligibleForSecondary;
        mWasSeek = wasSeek;
        mIsLastCancellation = isLastCancellation;
        // The collection is kept as given, not copied, so getCancelledRequests() returns this same
        // instance.
        mCancelledRequests = Preconditions.checkNotNull(cancelledRequests, "cancelledRequests");
    }

    /**
     * @return true if secondary downloads are allowed, false if otherwise.
     */
    public boolean areSecondaryDownloadsAllowed() {
        return mIsEligible;
    }

    /**
     * @return Collection of download requests that were outstanding at the time this event was
     *         posted.
     */
    @Nonnull
    public Collection<DownloadRequest> getCancelledRequests() {
        return mCancelledRequests;
    }

    /**
     * @return true if the caller will not be issuing any additional cancellation events.
     */
    public boolean isLastCancellation() {
        // Lets listeners tell the final cancellation event from earlier ones for the same change.
        return mIsLastCancellation;
    }

    /**
     * @return true if the content positions triggered by a seek user action.
     */
    public boolean stateChangeDueToSeek() {
        return mWasSeek;
    }
}
