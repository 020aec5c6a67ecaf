package com.amazon.avod.session;

import android.content.Context;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The retriever of {@link SessionRetrieverType#NONE}: no session id is used, so there is never one.
 */
public class NoopSessionRetriever implements SessionRetriever {
    @Override
    public void initialize(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
    }

    @Nullable
    @Override
    public String retrieveSessionId() {
        return null;
    }

    @Override
    public String toString() {
        return "NoopSessionRetriever";
    }
}
