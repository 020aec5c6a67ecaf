package com.amazon.avod.session;

import android.content.Context;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fetches the id of the customer's session, the way the server config's
 * {@link SessionRetrieverType} asks for.
 */
public interface SessionRetriever {
    /**
     * Called once before the first {@link #retrieveSessionId()}.
     */
    void initialize(@Nonnull Context context);

    /**
     * @return the session id, or null if there is none
     * @throws InterruptedException if interrupted while waiting for the id
     * @throws ExecutionException if fetching the id failed
     */
    @Nullable
    String retrieveSessionId() throws InterruptedException, ExecutionException;
}
