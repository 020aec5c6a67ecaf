/*
 * Forwards each SmoothStreamingContentStore operation it implements to a delegate store, chosen on
 * every call by the abstract getDelegate from a session type. Methods that receive a
 * ContentSessionContext take the type from context.getSessionType(), and the others use their
 * explicit ContentSessionType argument. Arguments go to the delegate unchanged, and return values
 * and ContentExceptions come straight back from it. A subclass can supply one routing rule in
 * getDelegate, or override single operations to spread one call over several stores while
 * inheriting the rest.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.fileio.DiskUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subclasses must return a non-null store from getDelegate for every session type they will be
 * called with, because each forwarding method calls straight into the result and a null delegate
 * surfaces as a NullPointerException at that call.
 */
abstract class AbstractDecoratingContentStore implements SmoothStreamingContentStore {
    @Override
    public void begin(PlayableContent content, ContentSessionType contentSessionType, ContentManagementEventBus eventBus,
                      @Nullable ContentSessionContext contentSessionContext) throws ContentException {
        // begin and end are routed by the same session type, so a session's begin and end reach
        // the same store as long as getDelegate keeps returning the same store for that type.
        getDelegate(contentSessionType).begin(content, contentSessionType, eventBus, contentSessionContext);
    }

    @Override
    public void deleteAllContent(ContentSessionType contentSessionType, File storagePath) {
        getDelegate(contentSessionType).deleteAllContent(contentSessionType, storagePath);
    }

    @Override
    public void deleteErroredContent(ContentSessionType contentSessionType, File storagePath, PlayableContent content) {
        getDelegate(contentSessionType).deleteErroredContent(contentSessionType, storagePath, content);
    }

    @Override
    public void deleteErroredFragment(ContentSessionContext context, SmoothStreamingURI fragmentUri) {
        // Context-based methods route on context.getSessionType(), so the context must carry a
        // session type; the whole context, not just the type, is still handed to the delegate.
        getDelegate(context.getSessionType()).deleteErroredFragment(context, fragmentUri);
    }

    @Override
    public void deleteFragmentAtQuality(ContentSessionType contentSessionType, File storagePath, PlayableContent content,
            String encodeId, Integer bitrate, SmoothStreamingURI fragmentUri) {
        // encodeId and the boxed bitrate are passed on exactly as given, with no null or range
        // check at this level.
        getDelegate(contentSessionType).deleteFragmentAtQuality(contentSessionType, storagePath, content, encodeId, bitrate, fragmentUri);
    }


    @Override
    public void end(@Nonnull final ContentSessionType contentSessionType, @Nonnull final PlayableContent content) throws ContentException {
        getDelegate(contentSessionType).end(contentSessionType, content);
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(ContentSessionContext contentSessionContext, SmoothStreamingURI fragmentUri) throws ContentException {
        // A ContentException raised by the delegate, for example when the fragment is absent,
        // propagates to the caller untouched.
        return getDelegate(contentSessionContext.getSessionType()).getBestQualityAvailable(contentSessionContext, fragmentUri);
    }

    @Override
    public int getFragmentSize(ContentSessionContext contentSessionContext, SmoothStreamingURI fragmentUri) {
        return getDelegate(contentSessionContext.getSessionType()).getFragmentSize(contentSessionContext, fragmentUri);
    }

    @Override
    public boolean isAnyFragmentAvailable(ContentSessionContext context, SmoothStreamingURI fragmentUri) {
        return getDelegate(context.getSessionType()).isAnyFragmentAvailable(context, fragmentUri);
    }

    @Override
    public boolean isFragmentAvailable(ContentSessionContext context, SmoothStreamingURI fragmentUri) {
        return getDelegate(context.getSessionType()).isFragmentAvailable(context, fragmentUri);
    }

    @Override
    public boolean isManifestAvailable(ContentSessionType contentSessionType, File storagePath, PlayableContent content, String manifestFilename) {
        return getDelegate(contentSessionType).isManifestAvailable(contentSessionType, storagePath, content, manifestFilename);
    }

    @Override
    public boolean isStatFileAvailable(ContentSessionContext context, StreamIndex streamIndex){
        return getDelegate(context.getSessionType()).isStatFileAvailable(context, streamIndex);
    }

    @Override
    public ByteBuffer loadFragment(ContentSessionContext context,
            SmoothStreamingURI fragmentUri) throws ContentException {
        return getDelegate(context.getSessionType()).loadFragment(context, fragmentUri);
    }

    @Override
    public ByteBuffer loadManifest(ContentSessionType contentSessionType, File storagePath, PlayableContent content, String manifestFilename) throws ContentException {
        return getDelegate(contentSessionType).loadManifest(contentSessionType, storagePath, content, manifestFilename);
    }

    @Override
    public ByteBuffer loadStatFile(ContentSessionContext context, StreamIndex streamIndex) throws ContentException {
        return getDelegate(context.getSessionType()).loadStatFile(context, streamIndex);
    }

    @Override
    public void releaseBuffer(final ContentSessionType contentSessionType, ByteBuffer buffer) {
        // Because release is routed by session type, a buffer should be released with the same
        // type that was used to load it, so that it reaches the same store getDelegate picked for
        // the load.
        getDelegate(contentSessionType).releaseBuffer(contentSessionType, buffer);
    }

    @Override
    public void releaseContent(final ContentSessionType contentSessionType, File storagePath, PlayableContent content) {
        getDelegate(contentSessionType).releaseContent(contentSessionType, storagePath, content);
    }

    @Override
    public void releaseContent(ContentSessionType contentSessionType, File storagePath, PlayableContent content,
                               Optional<DiskUtils.DeletionProgressListener> listener) {
        // The Optional listener is forwarded as is, including an absent one; whether progress is
        // reported is up to the delegate.
        getDelegate(contentSessionType).releaseContent(contentSessionType, storagePath, content, listener);
    }

    @Override
    public void releaseFragment(ContentSessionContext context, SmoothStreamingURI fragmentUri) {
        getDelegate(context.getSessionType()).releaseFragment(context, fragmentUri);
    }

    @Override
    public void storeFragment(ContentSessionContext context,
            SmoothStreamingURI fragmentUri, InputStream content, int size, @Nullable String correctedFragmentBaseUrl) throws ContentException {
        // correctedFragmentBaseUrl may be null and is passed through without substitution.
        getDelegate(context.getSessionType()).storeFragment(context, fragmentUri, content, size, correctedFragmentBaseUrl);
    }

    @Override
    public void storeManifest(ContentSessionType contentSessionType, File storagePath, PlayableContent content, String manifestFilename, InputStream manifestData,
                              int size) throws ContentException {
        getDelegate(contentSessionType).storeManifest(contentSessionType, storagePath, content, manifestFilename, manifestData, size);
    }

    @Override
    public void storeStatFile(ContentSessionContext context, StreamIndex streamIndex,
            InputStream content, int size) throws ContentException {
        getDelegate(context.getSessionType()).storeStatFile(context, streamIndex, content, size);
    }

    @Override
    public void validateAndStoreFragment(ContentSessionContext context,
            SmoothStreamingURI fragmentUri, InputStream content, int size, FragmentValidator fragmentValidator, @Nullable String correctedFragmentBaseUrl) throws ContentException {
        // Validation and storage both happen inside the delegate; this layer neither calls the
        // validator nor catches its failures.
        getDelegate(context.getSessionType()).validateAndStoreFragment(context, fragmentUri, content, size, fragmentValidator, correctedFragmentBaseUrl);
    }

    /**
     * Called once per forwarded operation, so an implementation should be cheap and give the same
     * answer for the same type within a session.
     */
    protected abstract SmoothStreamingContentStore getDelegate(final ContentSessionType contentSessionType);
}
