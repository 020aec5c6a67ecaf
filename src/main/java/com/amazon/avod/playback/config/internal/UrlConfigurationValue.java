/*
 * Stores a URL as its string form: asString uses URL.toString, and parse rebuilds the URL with its
 * constructor. A string the constructor rejects is logged as a warning and yields null.
 */
package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.util.DLog;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration parameter wrapper for {@link URL} values.
 */
public class UrlConfigurationValue extends CachingConfigurationValue<URL> {
    public UrlConfigurationValue(@Nonnull final String key, @Nullable final URL defaultValue, @Nonnull final ConfigEditor configEditor) {
        super(key, defaultValue, URL.class, configEditor);
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final URL value) {
        return value.toString();
    }

    @Nullable
    @Override
    protected URL parse(@Nonnull final String targetString) {
        try {
            // The URL constructor throws MalformedURLException when there is no known protocol,
            // e.g. "example" without a scheme; runtime exceptions from it are caught as well. The
            // warning logs this object, not the rejected string.
            return new URL(targetString);
        } catch (@Nonnull final RuntimeException | MalformedURLException e) {
            DLog.warnf("Couldn't resolve current value for [%s]; falling back to default", this);
            return null;
        }
    }
}
