package com.amazon.avod.userdownload.rights;

import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventPersistance;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The event policy of release-rights events: retries like {@link DefaultEventPolicy}, and tells
 * the completion listener each time a release event is done with, whether it succeeded or finally
 * failed.
 */
class ReleaseRightsPolicy extends DefaultEventPolicy {
    private final RightsManager.ReleaseRightsEventCompletionListener mCompletionListener;

    ReleaseRightsPolicy(@Nonnull final RightsManager.ReleaseRightsEventCompletionListener completionListener,
            final int maxRetries) {
        super(maxRetries);
        mCompletionListener = Preconditions.checkNotNull(completionListener, "completionListener");
    }

    @Override
    protected void reportSuccess(final Event event, final EventPersistance persistence) {
        super.reportSuccess(event, persistence);
        mCompletionListener.onReleaseRightsEventCompletion();
    }

    @Override
    protected void reportFailure(final Event event, final String failureCategory, final EventPersistance persistence) {
        super.reportFailure(event, failureCategory, persistence);
        mCompletionListener.onReleaseRightsEventCompletion();
    }
}
