package com.amazon.avod.media.framework.uriproxy;

import android.text.TextUtils;

import com.google.common.base.Preconditions;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A URI with an identifier to distinguish between similar media files.
 */
public class EnhancedURI {
    @Nonnull
    private final URI mURI;

    @Nonnull
    private final String mIdentifier;

    /**
     * Create a URI with an identifier based on the URI's hash code.
     * This should only be used in cases where it can be confirmed
     * that the URI does not contain any embedded download tokens.
     * @param uri of the ad media file
     */
    public EnhancedURI(@Nonnull final URI uri) {
        this(uri, null);
    }

    /**
     * Create an enhanced URI with a given media file path and an associated identifier
     * @param uri of the ad media file
     * @param identifier associated with the uri to be used as a key for caching
     */
    public EnhancedURI(@Nonnull final URI uri, @Nullable final String identifier) {
        // A null URI throws NullPointerException here, before any identifier is derived.
        mURI = Preconditions.checkNotNull(uri, "URI");
        // A null or empty identifier falls back to the URI's hash code, so equal URIs always share
        // an identifier and hence one local file name. The hash may be negative, giving e.g.
        // "-1574".
        if (TextUtils.isEmpty(identifier)) {
            mIdentifier = Integer.toString(uri.hashCode());
        } else {
            mIdentifier = identifier;
        }
    }

    /**
     * @return unique identifier for the media file
     */
    @Nonnull
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * @return URI for the media file
     */
    @Nonnull
    public URI getURI() {
        return mURI;
    }
}
