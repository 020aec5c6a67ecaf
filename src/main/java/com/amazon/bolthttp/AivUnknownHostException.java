package com.amazon.bolthttp;

import com.google.common.base.Preconditions;

import java.net.URL;
import java.net.UnknownHostException;

import javax.annotation.Nonnull;

/**
 * An {@link UnknownHostException} that carries the URL of the request whose host could not be
 * resolved.
 */
public class AivUnknownHostException extends UnknownHostException {
    private static final long serialVersionUID = 1L;

    private final URL mUrl;

    public AivUnknownHostException(@Nonnull final UnknownHostException cause, @Nonnull final URL url) {
        super(Preconditions.checkNotNull(cause, "cause").getMessage());
        initCause(cause);
        mUrl = Preconditions.checkNotNull(url, "url");
    }

    @Nonnull
    public URL getUrl() {
        return mUrl;
    }
}
