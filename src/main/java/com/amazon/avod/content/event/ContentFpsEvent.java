/*
 * Holds the new frame rate of the content being played. The content, the session type and the
 * creation time come from ContentEventBase.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

/**
 * Posted when the frame rate of the content being played changed.
 */
public class ContentFpsEvent extends ContentEventBase {
    private final double mFramesPerSecond;

    public ContentFpsEvent(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
            final double framesPerSecond) {
        super(content, sessionType);
        // The rate is stored as given, so a zero, negative or NaN value reaches the handlers
        // unchanged.
        mFramesPerSecond = framesPerSecond;
    }

    public double getFramesPerSecond() {
        return mFramesPerSecond;
    }
}
