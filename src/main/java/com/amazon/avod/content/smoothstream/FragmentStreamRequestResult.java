/*
 * Pairs the URI a fragment was requested with, the URI that answered, and the fetched bytes. The
 * constructor rejects nulls, so every reference getter returns a non-null value.
 */
package com.amazon.avod.content.smoothstream;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Holds the Uri that is fetched and the raw fetched input-stream
 */
public class FragmentStreamRequestResult {
    private final SmoothStreamingURI mResponsedURI;
    private final SmoothStreamingURI mRequestedURI;
    private final ByteBuffer mByteBuffer;

    public FragmentStreamRequestResult(@Nonnull final SmoothStreamingURI requestedUri, @Nonnull final SmoothStreamingURI responsedUri,
            @Nonnull final ByteBuffer byteBuffer) {
        this.mRequestedURI = Preconditions.checkNotNull(requestedUri, "requestedURI");
        this.mResponsedURI = Preconditions.checkNotNull(responsedUri, "responseURI");
        this.mByteBuffer = Preconditions.checkNotNull(byteBuffer, "byteBuffer");
    }

    public ByteBuffer getByteBuffer() {
        return mByteBuffer;
    }

    public int getFragmentLength() {
        // Uses the buffer's capacity rather than its remaining bytes, so the length stays fixed as
        // the buffer's position moves while it is read.
        return this.mByteBuffer.capacity();
    }

    public SmoothStreamingURI getRequestedURI() {
        return mRequestedURI;
    }

    public SmoothStreamingURI getResponseURI() {
        return mResponsedURI;
    }
}
