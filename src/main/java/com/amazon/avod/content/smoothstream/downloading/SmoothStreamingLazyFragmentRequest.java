/*
 * Represents one fragment download handed to the download service. Its parameters come from a
 * FragmentDownloadController only when first needed, not at construction. The constructor fixes
 * the shared collaborators, and initialize binds the per-request session, URI, try count,
 * controller and listener. Every getter that needs the adjusted URI, manifest URL or timeout goes
 * through initDownloadParams, which asks the controller once and caches the answer. The save
 * callback then validates the downloaded bytes and writes them to the content store, with a
 * separate path for DASH manifests.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.quality.FragmentDownloadParameters;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.ExternalFourCCMapper;
import com.amazon.avod.media.VideoStreamType;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.SaveCallback;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Closeables;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A fragment request whose download parameters and manifest URL are resolved lazily from its
 * {@link FragmentDownloadController} the first time they are needed.
 */
class SmoothStreamingLazyFragmentRequest implements DownloadRequest {
    private final FragmentValidator mValidator;
    private final SmoothStreamingContentStore mContentStore;
    private final SmoothStreamingRequestPrioritizationUtils mPrioritizationUtils;
    private final long mTimeOutInNanos;
    private final SurgingResourcePool<GrowableBuffer> mBufferPool;

    /**
     * Set by initialize; it must be non-null before any getter reaches initDownloadParams, or that
     * call throws NullPointerException.
     */
    private FragmentDownloadController mController;
    private DownloadListener mListener;
    private SmoothStreamingURI mUri;
    private int mTryCount;
    private ContentSessionContext mContext;
    private ContentUrl mManifestUrl;
    /**
     * Resolved once, together with mManifestUrl, under the instance lock in initDownloadParams;
     * null until then.
     */
    private FragmentDownloadParameters mDownloadParams;
    /**
     * Optional value from setEnqueuePriority; while null, the enqueue priority is recomputed from
     * the current play position on each call.
     */
    private DownloadRequestPriority mEnqueuePriority;

    /**
     * Create a lazily bound download request instance.
     *
     * @param validator Fragment validator which checks the integrity of a downloaded fragment.
     * @param contentStore Content store which saves the fragment.
     * @param prioritizationUtils Prioritization utils for computing the required download priority.
     * @param timeOutInNanos Download timeout.
     * @param bufferPool Pool of buffers from which the validator can request a buffer.
     */
    SmoothStreamingLazyFragmentRequest(@Nonnull final FragmentValidator validator,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final SmoothStreamingRequestPrioritizationUtils prioritizationUtils,
            final long timeOutInNanos,
            @Nonnull final SurgingResourcePool<GrowableBuffer> bufferPool) {

        mValidator = validator;
        mContentStore = contentStore;
        mPrioritizationUtils = prioritizationUtils;
        mTimeOutInNanos = timeOutInNanos;
        mBufferPool = bufferPool;
    }

    /**
     * Audio types are checked before video: DDP and the three AAC variants get audio tags, H264
     * and H265 get video tags, and null, empty or unrecognized codes keep the 0x10000000 default.
     */
    static int getStatsTagFromFourCC(final String fourCC) {
        int statsTag = 0x10000000;
        if (!Strings.isNullOrEmpty(fourCC)) {

            AudioStreamType audioFourCC = AudioStreamType.Companion.fromFourCC(fourCC);
            VideoStreamType videoFourCC = ExternalFourCCMapper.INSTANCE.mapVideoCodecToStreamType(fourCC);

            if (audioFourCC == AudioStreamType.DDP) {
                statsTag = 0x10000EC3;
            } else if (audioFourCC == AudioStreamType.AACH || audioFourCC == AudioStreamType.AACHV2 ||
                       audioFourCC == AudioStreamType.AACL) {
                statsTag = 0x10000AAC;
            } else if (videoFourCC == VideoStreamType.H264) {
                statsTag = 0x10000264;
            } else if (videoFourCC == VideoStreamType.H265) {
                statsTag = 0x10000265;
            }
        }
        return statsTag;
    }

    /**
     * Returns the URI chosen by the controller, which may differ from the mUri given to
     * initialize; it triggers lazy resolution first.
     */
    public SmoothStreamingURI getAdjustedUri() {
        initDownloadParams();
        return mDownloadParams.getSmoothStreamingURI();
    }

    /**
     * Returns the priority fixed by setEnqueuePriority if one was set, otherwise a freshly
     * computed one.
     */
    @Nonnull
    @Override
    public DownloadRequestPriority getEnqueuePriority() {
        return mEnqueuePriority != null ? mEnqueuePriority : getPriority();
    }

    /**
     * The size hint is the adjusted URI's chunk size, so the first call here can be the one that
     * resolves the parameters.
     */
    @Override
    public long getExpectedDownloadSize() {
        SmoothStreamingURI adjustedUri = getAdjustedUri();
        return adjustedUri.getDownloadChunkSize();
    }

    @Nonnull
    @Override
    public Map<String, String> getHeaders() {
        initDownloadParams();

        return getAdjustedUri().getDownloadHeaders();
    }

    @Nonnull
    @Override
    public DownloadListener getListener() {
        return mListener;
    }

    public ContentUrl getManifestUrl() {
        initDownloadParams();

        return mManifestUrl;
    }

    /**
     * Computed anew on every call from the session type, the adjusted URI and the play position at
     * that moment, so the result shifts as playback advances.
     */
    @Nonnull
    @Override
    public DownloadRequestPriority getPriority() {
        return mPrioritizationUtils.computeFragmentPriority(mContext.getEffectiveSessionType(),
                getAdjustedUri(),
                mContext.getState().getPlayPositionInNanos());
    }

    @Nonnull
    @Override
    public SaveCallback getSaveCallback() {
        // Each call returns a new callback, and each save resolves the adjusted URI and manifest
        // URL when it runs.
        return new SaveCallback() {
            @Override
            public void save(final InputStream inputStream, final int size) throws ContentException {
                SmoothStreamingURI adjustedUri = getAdjustedUri();

                // A malformed absolute URL becomes null here instead of throwing; it is handed
                // only to the validator on the non-DASH path.
                URL absoluteURL = URLUtils.nullWhenMalformed(
                        adjustedUri.getAbsoluteUrl(getManifestUrl().getUrl()));
                // DASH fragments are validated and stored by the content store in one call; other
                // manifests go through a pooled buffer and a validating stream.
                if (ContentUrl.isDashUrl(mManifestUrl)) {
                    // If the manifest type is DASH we just validate and store the fragment in the content store.
                    mContentStore.validateAndStoreFragment(mContext, adjustedUri,
                            inputStream, size, mValidator, mManifestUrl.getUrl());

                } else {
                    // The buffer is borrowed for the validator, and the finally block returns it
                    // to the pool even when validation or storing throws.
                    GrowableBuffer buffer = mBufferPool.requestResource();
                    InputStream validatedInputStream = null;

                    try {
                        // Whether the fragment is audio is read from the stream of the URI given
                        // to initialize, not from the adjusted one.
                        validatedInputStream = mValidator.openValidatedStream(inputStream, size, mUri.getStream().isAudio(),
                                buffer, absoluteURL);

                        mContentStore.storeFragment(mContext, adjustedUri, validatedInputStream,
                                size, mManifestUrl.getUrl());
                    } finally {
                        mBufferPool.releaseResource(buffer);
                        // validatedInputStream is still null if openValidatedStream threw; Guava's
                        // closeQuietly accepts null and swallows close failures, so they cannot
                        // hide the original exception.
                        Closeables.closeQuietly(validatedInputStream);
                    }
                }
            }
        };
    }

    @Override
    public int getStatsTag() {
        SmoothStreamingURI adjustedUri = getAdjustedUri();
        // The stats tag follows the codec of the adjusted URI's quality level, so an H265 quality
        // level yields 0x10000265.
        return getStatsTagFromFourCC(adjustedUri.getQualityLevel().getFourCC());
    }

    @Override
    public long getTimeoutInNanos() {
        initDownloadParams();
        // The timeout returned is the controller's slow-fragment timeout; mTimeOutInNanos is only
        // an input to getDownloadParameters.
        return mDownloadParams.getSlowFragmentTimeoutInNanos();
    }

    @Nonnull
    @Override
    public String getUrl() {
        initDownloadParams();

        String urlBase = getManifestUrl().getUrl();
        final SmoothStreamingURI adjustedUri = getAdjustedUri();
        // The fragment path from the adjusted URI is resolved against the manifest URL.
        return adjustedUri.getAbsoluteUrl(urlBase);
    }

    /**
     * The null check sits inside the lock, so concurrent first callers make a single controller
     * call and all see the same parameters and manifest URL.
     */
    protected void initDownloadParams() {
        synchronized (this) {
            if (mDownloadParams == null) {
                mDownloadParams = mController.getDownloadParameters(mUri, mTryCount, mTimeOutInNanos);
                mManifestUrl = mController.getManifestUrl();
            }
        }
    }

    /**
     * Binds this request to one fragment attempt; it must run before any getter, because
     * mController, mUri and mContext are dereferenced there.
     */
    public void initialize(final ContentSessionContext context, final SmoothStreamingURI uri,
                           final int tryCount, final FragmentDownloadController controller, final DownloadListener listener) {
        mController = controller;
        mListener = listener;
        mContext = context;
        mTryCount = tryCount;
        mUri = uri;
    }

    @Override
    public void setEnqueuePriority(@Nonnull final DownloadRequestPriority enqueuePriority) {
        // Null is rejected, so getEnqueuePriority falls back to computing only when nothing was
        // ever set.
        mEnqueuePriority = Preconditions.checkNotNull(enqueuePriority, "enqueuePriority");
    }

    @Override
    public boolean shouldDisableCompression() {
        // Always true, so every such request asks the download service not to use compression.
        return true;
    }
}
