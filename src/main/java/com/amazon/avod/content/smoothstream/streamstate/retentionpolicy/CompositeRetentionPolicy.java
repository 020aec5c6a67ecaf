package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Retention policy class, assess if a fragment should be retained, based on some conditions captured by the sub class.
 *
 */
public class CompositeRetentionPolicy implements RetentionPolicy {

    private final RetentionPolicy mPrePlayerBindPolicy;
    private final RetentionPolicy mPostPlayerBindPolicy;

    /**
     * mPrePlayerBindPolicy will be used before player is bound to the content session, else, mPostPlayerBindPolicy will be used.
     */
    public CompositeRetentionPolicy(@Nonnull final RetentionPolicy prePlayerBindPolicy, @Nonnull final RetentionPolicy postPlayerBindPolicy) {
        mPrePlayerBindPolicy = Preconditions.checkNotNull(prePlayerBindPolicy, "prePlayerBindPolicy");
        mPostPlayerBindPolicy = Preconditions.checkNotNull(postPlayerBindPolicy, "postPlayerBindPolicy");
    }

    /**
     * Binding state is read on every call, so one instance switches from the pre-bind to the
     * post-bind policy as soon as the player binds. It switches back if the state reports unbound
     * again.
     */
    @Override
    public boolean shouldRetain(final SmoothStreamingURI targetFragment, final long playHeadInNanoseconds, @Nonnull final ContentSessionContext context) {
        return !context.getState().isBoundToPlayer() ?
                mPrePlayerBindPolicy.shouldRetain(targetFragment, playHeadInNanoseconds, context) : mPostPlayerBindPolicy.shouldRetain(targetFragment, playHeadInNanoseconds, context);
    }
}
