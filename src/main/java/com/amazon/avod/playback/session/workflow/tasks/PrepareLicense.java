/*
 * Task that runs licensing once the content session, account, DRM scheme and renderer scheme are
 * in the session context. It writes the returned offline key id back into the context. Any
 * MediaException is rethrown, so the task fails. Before that, a DRM licensing failure during
 * playback of a download is also handed to the download manager.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Acquires the license for the session's content through the license acquirer, for the session's account,
 * and keeps the offline key id it returns. A session with no account fails. A licensing failure while playing
 * a download is also reported to the download manager.
 */
public class PrepareLicense extends SimpleTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;

    public PrepareLicense(@Nonnull EventBus eventBus,
                          @Nonnull ExceptionCallback exceptionCallback,
                          @Nonnull PlaybackSessionResources playbackSessionResources,
                          @Nonnull PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    protected void execute() throws MediaException {
        // Outside the try, so a missing content session throws NullPointerException and is never
        // reported to the download manager.
        final ContentSession contentSession = checkNotNull(mPlaybackSessionContext.getContentSession(), "contentSession");
        try {
            final String accountId = mPlaybackSessionContext.getAccountId();
            // Thrown inside the try, so a missing account reaches the download report below like
            // any other licensing failure.
            if (accountId == null) {
                throw new DrmLicensingException(LicenseError.AIV_DRM_USERID_NOT_PROVIDED);
            }
            // The previous offline key id goes in and the returned one replaces it, so a later run
            // passes the latest id.
            final String offlineKeyId = mPlaybackSessionResources.getLicenseAcquirer().doLicensing(contentSession,
                    accountId,
                    mPlaybackSessionContext.getDrmScheme(),
                    mPlaybackSessionContext.getRendererSchemeType(),
                    mPlaybackSessionContext.getOfflineKeyId());
            mPlaybackSessionContext.setOfflineKeyId(offlineKeyId);
        } catch (final MediaException ex) {
            final UserDownload userDownload = mPlaybackSessionContext.getDownload();
            // Only a DrmLicensingException during download playback is reported; other
            // MediaExceptions, and failures in streaming sessions, are just rethrown.
            if (userDownload != null && ex instanceof DrmLicensingException) {
                mPlaybackSessionResources.getDownloadManager().onPlaybackLicenseError(
                        userDownload,
                        ((DrmLicensingException) ex).toLicenseQueryException(null),
                        LicenseOperationCause.PLAYER_LICENSE_ERROR);
            }
            throw ex;
        }
    }
}
