package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;

import javax.annotation.Nonnull;

/**
 * Told when a task of a playback workflow fails with a {@link MediaException}.
 */
public interface ExceptionCallback {
    void call(@Nonnull MediaException mediaException);
}
