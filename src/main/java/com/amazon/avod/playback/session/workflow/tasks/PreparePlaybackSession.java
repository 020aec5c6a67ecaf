/*
 * Prepares the session context before any engine work: it starts lifecycle profiling, falls back
 * from surround-sound audio to STEREO when the device reports no Dolby Digital Plus support, and
 * stores the resulting VideoSpecification back in the context. It then binds the event reporter to
 * the playback event transport and posts an InitialLoadingEvent carrying the start time and
 * content identifiers. Finally it requires a current household user and, for non-trailers, looks
 * up a download of the title visible to that user, recording either that download and its owner's
 * account or no download and the user's account. Because it runs through SimpleTask.run, a thrown
 * MediaException goes to the exception callback and the task is reported as failed instead of
 * succeeded.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.event.playback.InitialLoadingEvent;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.DownloadFilterFactory;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * Ensures that the system is set up to play back the content specified by the {@link VideoSpecification}
 * inside of the {@link PlaybackSessionContext}.
 */
public class PreparePlaybackSession extends SimpleTask {
    /**
     * Read once from the owning session at construction; execute pulls the profiler, reporters,
     * transport, download manager and identity from it.
     */
    private final PlaybackSessionResources mPlaybackSessionResources;
    /**
     * Shared context that this task writes the video spec, account ID and download into for the
     * tasks that follow.
     */
    private final PlaybackSessionContext mPlaybackSessionContext;
    private final DownloadFilterFactory mDownloadFilterFactory;

    /**
     * Constructs a new PreparePlaybackSession task.
     * 
     * @param playbackSession
     *  The {@link PlaybackSession} that owns this task.
     * @param eventBus
     *  The {@link EventBus} that will manage the task lifecycle events.
     * @param exceptionCallback
     *  The {@link ExceptionCallback} to fire if an exception occurrs during execution.
     */
    public PreparePlaybackSession(final @Nonnull PlaybackSession playbackSession,
            final @Nonnull EventBus eventBus,
            final @Nonnull ExceptionCallback exceptionCallback) {
        // Production path uses the shared DownloadFilterFactory instance; the overload below lets
        // tests inject their own.
        this(playbackSession, eventBus, DownloadFilterFactory.getInstance(), exceptionCallback);
    }

    @VisibleForTesting
    PreparePlaybackSession(final @Nonnull PlaybackSession playbackSession,
            final @Nonnull EventBus eventBus,
            final @Nonnull DownloadFilterFactory downloadFilterFactory,
            final @Nonnull ExceptionCallback exceptionCallback) {
        super(eventBus, exceptionCallback);
        // A null playbackSession fails here with a NullPointerException from the getResources
        // call, so no explicit check is needed.
        mPlaybackSessionResources = playbackSession.getResources();
        mPlaybackSessionContext = playbackSession.getContext();
        mDownloadFilterFactory = Preconditions.checkNotNull(downloadFilterFactory, "downloadFilterFactory");
    }

    /**
     * Profiling is initialized first, with the event reporter's playback reporter, so it covers
     * every later step of this task.
     */
    @Override
    protected void execute() throws MediaException {
        /* Initialize Lifecycle Profiling */
        mPlaybackSessionResources.getLifecycleProfiler().initialize(
                mPlaybackSessionResources.getEventReporter().getPlaybackReporter());

        // Local copy that may be replaced by a STEREO variant below before it is written back.
        VideoSpecification videoSpecification = mPlaybackSessionContext.getVideoSpec();

        /*
         * If the user has requested AC_3 audio and the device does not support it, update the
         * audio type to STEREO
         */
        if (videoSpecification.getAudioFormat().isSurroundSound() && !mPlaybackSessionResources.getPlaybackSupportEvaluator().isDolbyDigitalPlusSupported(null)) {
            DLog.warnf("Requested AC-3 (Dolby 5.1) audio not supported by this device.  Falling back to STEREO.");
            // Builds a new spec from the requested one with only the audio format set to STEREO;
            // the original object is not modified.
            videoSpecification = VideoSpecification.newBuilder(videoSpecification).setAudioFormat(AudioFormat.STEREO).build();
        }

        // Written back in both cases, so later steps read the spec actually played, e.g.
        // PreparePlayerEngine initializes the engine with this audio format.
        mPlaybackSessionContext.setVideoSpec(videoSpecification);

        /*
         * Bind the event reporter to the playback event transport and post the initial loading event.
         */
        final SmoothStreamingVideoPresentationEventReporter eventReporter = mPlaybackSessionResources.getEventReporter();
        final PlaybackEventTransport playbackEventTransport = mPlaybackSessionResources.getPlaybackEventTransport();
        // Binding happens before the initial loading event is posted on the same transport.
        eventReporter.bindForPlayback(playbackEventTransport);

        // Derives the title ID and unique identifier placed in the loading event from the possibly
        // adjusted spec.
        final PlayableContent playableContent = PlayableContent.newPlayableContent(videoSpecification);
        final InitialLoadingEvent initialLoadingEvent = new InitialLoadingEvent(
                videoSpecification.getStartTime(), playableContent.getTitleId(),
                playableContent.getUniqueIdentifier());

        playbackEventTransport.postEvent(initialLoadingEvent);

        final UserDownloadManager downloadManager = mPlaybackSessionResources.getDownloadManager();
        // Absent when the household has no current user.
        final Optional<User> primaryUserOpt = mPlaybackSessionResources.getIdentity().getHouseholdInfo().getCurrentUser();
        if (!primaryUserOpt.isPresent()) {
            // Thrown before the account ID or download is set, so the context keeps whatever
            // values it had for these fields.
            throw new DrmLicensingException(LicenseError.AIV_DRM_USERID_NOT_PROVIDED);
        }

        final Optional<UserDownload> download;

        // Trailers never play from a download, so they always use the current user's account
        // below.
        if (videoSpecification.isTrailer()) {
            download = Optional.absent();
        } else {
            // Looks the title up by its ID, filtered to downloads the current user is allowed to
            // see.
            download = downloadManager.getDownloadForAsin(
                    videoSpecification.getTitleId(),
                    mDownloadFilterFactory.visibleDownloadsForUser(primaryUserOpt));
        }

        if (download.isPresent()) {
            final UserDownload presentDownload = download.get();
            // The account comes from the download's owner, which can be a different household
            // member than the current user.
            mPlaybackSessionContext.setAccountId(presentDownload.getOwnerId());
            mPlaybackSessionContext.setDownload(presentDownload);
        } else {
            mPlaybackSessionContext.setAccountId(primaryUserOpt.get().getAccountId());
            // Cleared explicitly; PrepareStreamingResources treats a null download as a streaming
            // request.
            mPlaybackSessionContext.setDownload(null);
        }
    }
}
