package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.FragmentValidationMode;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingDirectBufferPool;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import static com.amazon.avod.content.ContentException.ContentError.CDN_ERROR;

/**
 * Validates downloaded media content, according to the configured validation mode.
 */
@ThreadSafe
public class FragmentValidator {

    /**
     * Initial number of elements in the validation buffer pool.
     */
    private static final int BUFFER_POOL_INITIAL_CAPACITY = 0;

    /**
     * Initial size used by the validation buffer pool when constructing new buffers.
     */
    private static final int INITIAL_BUFFER_SIZE_BYTES = (int)DataUnit.MEGABYTES.toBytes(1);

    /**
     * The configured validation mode for downloaded media content.
     */
    private final FragmentValidationMode mFragmentValidationMode;

    /**
     * The API used to validate the downloaded media content.
     */
    private final Mp4FragmentParser mMp4FragmentParser;

    /**
     * A {@link SurgingResourcePool} of {@link DirectBuffer}s handed to the fragment validation API
     * by {@link #openValidatedStream(InputStream, int, boolean, GrowableBuffer, URL)}.
     */
    private final SurgingResourcePool<DirectBuffer> mFragmentValidationBufferPool;

    /**
     * Creates an instance of {@link FragmentValidator}.
     *
     * @param mp4FragmentParser Gets used to validate the fragment.
     * @param playbackConfig Provides the fragment validation mode.
     */
    public FragmentValidator(final Mp4FragmentParser mp4FragmentParser,
                             final SmoothStreamingPlaybackConfig playbackConfig) {
        // The field is final, so this instance keeps the mode read at construction.
        mFragmentValidationMode = playbackConfig.getDownloadValidationMode();
        mMp4FragmentParser = mp4FragmentParser;
        // With an initial capacity of 0, the pool holds no buffers until the first validation asks
        // for one. Each new buffer starts at 1 MB.
        mFragmentValidationBufferPool = new SurgingDirectBufferPool(BUFFER_POOL_INITIAL_CAPACITY,
                                                                    INITIAL_BUFFER_SIZE_BYTES);
    }

    /**
     * Provides an {@link InputStream} for the fragment data with validation applied, according to
     * the validation mode.
     *
     * @param stream The {@link InputStream} to read the fragment from.
     * @param fragmentLength The length in bytes of the fragment.
     * @param isFinalFragment Whether or not this fragment is the final fragment of a content item.
     * @param tempBuffer A buffer used to temporarily hold fragment data while it is validated.
     * @param fragmentUrl the fragment URL to validate
     * @return stream Returns either an {@link InputStream} over the already validated fragment data,
     *         or the given {@link InputStream} if no fragment validation is enabled
     * @throws ContentException if the fragment data could not be validated
     */
    public InputStream openValidatedStream(final InputStream stream,
                                           final int fragmentLength,
                                           final boolean isFinalFragment,
                                           final GrowableBuffer tempBuffer,
                                           @Nullable final URL fragmentUrl) throws ContentException {
        // With mode NONE, the caller's stream is returned untouched and nothing is read from it.
        InputStream validatedFragmentStream = stream;
        DLog.devf("validating fragment with mode %s", mFragmentValidationMode.name());

        // check if fragment validation should be performed
        if (mFragmentValidationMode != FragmentValidationMode.NONE) {
            // Each call takes its own pooled buffer, so concurrent calls validate without sharing
            // scratch space.
            DirectBuffer validationBuffer = mFragmentValidationBufferPool.requestResource();

            // The finally block returns the validation buffer to the pool on success and on
            // failure, so failing fragments do not drain the pool.
            try {
                // Make sure the tempBuffer can hold fragmentLength bytes, so that
                // "fragmentLength" can be used as the end offset below.
                tempBuffer.ensureCapacity(fragmentLength);

                // Read all the fragment data from the InputStream into a byte[] buffer, and then
                // check it based on the configured fragment validation mode:
                // - if validation fails: A CDN_ERROR ContentException will be thrown
                // - if validation succeeds: a stream over the first fragmentLength bytes of the
                //   buffer will be returned
                final byte[] tempByteBuffer = tempBuffer.getBuffer();
                // Throws EOFException if the stream ends before fragmentLength bytes have been
                // read.
                ByteStreams.readFully(stream, tempByteBuffer, 0, fragmentLength);
                // HEADER_ONLY asks the parser to check headers only. Any other mode except NONE
                // requests full validation.
                final boolean validationPassed =
                        mMp4FragmentParser.validate(tempByteBuffer,
                                                    0,
                                                    fragmentLength,
                                                    mFragmentValidationMode ==
                                                    FragmentValidationMode.HEADER_ONLY,
                                                    isFinalFragment,
                                                    validationBuffer);
                if (!validationPassed) {
                    throw new ContentException(CDN_ERROR, "fragment failed validation!", null, fragmentUrl);
                }

                // ByteArrayInputStream reads the array from tempBuffer without copying it, and the
                // limit hides any capacity beyond fragmentLength. The caller must not reuse
                // tempBuffer until this stream has been consumed.
                validatedFragmentStream = ByteStreams.limit(new ByteArrayInputStream(tempByteBuffer), fragmentLength);
            } catch (final Exception e) {
                // Any exception from reading or parsing is logged and rethrown as a CDN_ERROR
                // ContentException. That exception carries the fragment URL, which may be null.
                DLog.warnf("Fragment validation failed with: %s", e);
                throw new ContentException(CDN_ERROR, "fragment validation threw unexpected exception!", e, fragmentUrl);
            } finally {
                // return the validation buffer to the pool
                mFragmentValidationBufferPool.releaseResource(validationBuffer);
            }
        }

        return validatedFragmentStream;
    }

    /**
     * Validates the given fragment data in-place if Fragment Validation is enabled, according to
     * the configured fragment validation mode.
     *
     * @param fragmentData The fragment data to validate.
     * @param isFinalFragment Whether or not this fragment is the final fragment of a content item.
     * @return true if fragment validation is disabled, otherwise the result of validating the
     *         fragment data.
     * @throws ContentException if the fragment data could not be validated
     */
    public boolean validate(final ByteBuffer fragmentData, final boolean isFinalFragment) throws ContentException {
        // Unlike openValidatedStream, this works on data already in memory. It reports failure by
        // returning false.
        DLog.devf("validating fragment with mode %s", mFragmentValidationMode.name());
        // The check short-circuits, so the parser is never called when validation is off.
        return mFragmentValidationMode == FragmentValidationMode.NONE
                || mMp4FragmentParser.validate(fragmentData, isFinalFragment);
    }

}
