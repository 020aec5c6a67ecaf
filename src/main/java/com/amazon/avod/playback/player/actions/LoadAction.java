package com.amazon.avod.playback.player.actions;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An {@link Action} to load the content of a title, to be played later.
 */
public class LoadAction extends Action {
    private final VideoSpecification mVideoSpecification;
    private final ContentSession mContentSession;

    /**
     * @param videoSpecification what to play.
     * @param contentSession the content session that delivers it.
     */
    public LoadAction(@Nonnull final VideoSpecification videoSpecification,
                      @Nonnull final ContentSession contentSession) {
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mContentSession = Preconditions.checkNotNull(contentSession, "contentSession");
    }

    @Override
    public ActionType getActionType() {
        return ActionType.InitialLoad;
    }

    @Nonnull
    public VideoSpecification getVideoSpecification() {
        return mVideoSpecification;
    }

    @Nonnull
    public ContentSession getContentSession() {
        return mContentSession;
    }
}
