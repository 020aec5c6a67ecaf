package com.amazon.avod.userdownload;

import com.amazon.avod.userdownload.reporting.PauseCause;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Handed out when downloads are paused; downloads stay paused until every token handed out has
 * been given back to resume. Tokens compare by identity, so each pause is its own token.
 */
public final class PauseToken {
    private final Object mRawToken;
    private final PauseCause mCause;

    public PauseToken(@Nonnull final Object rawToken, @Nonnull final PauseCause cause) {
        mRawToken = Preconditions.checkNotNull(rawToken, "rawToken");
        mCause = Preconditions.checkNotNull(cause, "cause");
    }

    /**
     * @return the object that stands for this token in the vendor's books.
     */
    @Nonnull
    public Object getRawToken() {
        return mRawToken;
    }

    @Nonnull
    public PauseCause getCause() {
        return mCause;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("token", System.identityHashCode(mRawToken))
                .add("cause", mCause)
                .toString();
    }
}
