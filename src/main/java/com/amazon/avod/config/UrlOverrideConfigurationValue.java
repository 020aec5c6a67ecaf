package com.amazon.avod.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * The job of this class is to compute a {@link URL} value from two input config values: Config Value A represents
 * a base {@link URL}, and Config Value B represents a path or other string to override one or more elements in that
 * base URL.
 */
public class UrlOverrideConfigurationValue {
    /**
     * The {@link ConfigurationValue} holding the base service endpoint {@link URL} that the override is applied to.
     */
    @Nonnull private final ConfigurationValue<URL> mBaseUrlConfigValue;

    /**
     * The {@link ConfigurationValue} containing the path or other override string that's applied to the base URL.
     */
    @Nonnull private final ConfigurationValue<String> mOverrideConfigValue;

    /**
     * Guards the three cached fields below so the last inputs and the URL computed from them are
     * always read and replaced together.
     */
    @Nonnull private final Object mMutex = new Object();
    // The inputs from which mComputedValue was last resolved
    @GuardedBy("mMutex") @Nullable private URL mLastBaseUrl;
    @GuardedBy("mMutex") @Nullable private String mLastOverride;
    // The URL resolved from the last inputs; may be null
    @GuardedBy("mMutex") @Nullable private URL mComputedValue;

    /**
     * If both of the inputs have valid defaults, this will provide a fallback URL value, combining the defaults.
     */
    @Nullable private final URL mDefaultUrl;

    public UrlOverrideConfigurationValue(@Nonnull final ConfigurationValue<URL> baseUrlConfigValue,
                                         @Nonnull final ConfigurationValue<String> overrideConfigValue) {
        mBaseUrlConfigValue = Preconditions.checkNotNull(baseUrlConfigValue, "baseUrlConfigValue");
        mOverrideConfigValue = Preconditions.checkNotNull(overrideConfigValue, "overrideConfigValue");

        //The default for this value is really just the resolved combination of default(s) provided by its inputs (i.e.
        //if both their defaults are non-null; if either default is null, this value's default may be null)
        try {
            // Computed once here, this is the last resort in resolveOrFallback when neither the
            // current override nor the default override resolves against the current base.
            mDefaultUrl = URLUtils.resolve(mBaseUrlConfigValue.getDefaultValue(), mOverrideConfigValue.getDefaultValue());
        } catch (MalformedURLException e) {
            //If either default is malformed (or has some other issue), signal to the creator that the constructor
            //params are incorrect
            throw new IllegalArgumentException(String.format("Defaults for [%s] and [%s] don't resolve to a valid URL",
                    mBaseUrlConfigValue, mOverrideConfigValue));
        }

        // Non-null defaults that resolve to null count as a bad construction and fail immediately
        // with IllegalStateException, rather than later in getValue.
        if (mBaseUrlConfigValue.getDefaultValue() != null && mOverrideConfigValue.getDefaultValue() != null) {
            Preconditions.checkState(mDefaultUrl != null, "Non-null defaults should have resolved to a non-null default URL");
        }
    }

    /**
     * Resolve the base and override values into a single service endpoint {@link URL}; if the resolution (for current
     * values) fails, this will attempt a fallback order as follows:
     *
     * 1. Try to resolve the current base URL with the default override; if fails, continue
     * 2. Return the overall default value derived from the two input ConfigurationValues' defaults.
     *
     * @param baseUrl the current base URL
     * @param overrideValue the current override value
     * @return Resolved URL instance.
     */
    @Nullable
    private URL resolveOrFallback(@Nullable final URL baseUrl, @Nullable final String overrideValue) {
        URL computedUrl;
        try {
            computedUrl = URLUtils.resolve(baseUrl, overrideValue);
        } catch (final MalformedURLException e) {
            //Current config values couldn't be resolved; let's fall back to the default override instead
            DLog.warnf("Couldn't resolve current values for [%s] and [%s]; falling back to default path",
                    mBaseUrlConfigValue, mOverrideConfigValue);
            // Second attempt: keep the current base URL but swap in the default override. A
            // current base that cannot resolve even then drops to mDefaultUrl.
            try {
                computedUrl = URLUtils.resolve(baseUrl, mOverrideConfigValue.getDefaultValue());
            } catch (final MalformedURLException malformedUrlException) {
                DLog.errorf("%s Exception %s caught while resolving url [%s]", getClass().getSimpleName(),
                        malformedUrlException.getMessage(), baseUrl);
                //Current values failed to resolve even when using only the default path value; fall back to the
                //overall default
                DLog.warnf("Couldn't resolve current path value for [%s] and [%s] against default base; falling back"
                        + " to overall default", mBaseUrlConfigValue, mOverrideConfigValue);
                // May be null when either input default is null; getValueOrNull passes that null
                // on and getValue turns it into IllegalStateException.
                computedUrl = mDefaultUrl;
            }
        }

        return computedUrl;
    }

    /**
     * @return The overall URL to use, blending the base endpoint and override config values, but with protection
     *    against the path-resolution failing abysmally.
     * @throws IllegalStateException If the resolved URL is null.
     */
    @Nonnull
    public URL getValue() {
        final URL url = getValueOrNull();
        Preconditions.checkState(url != null, String.format("Can't resolve %s to a non-null value - was one of the defaults given in"
                + " the constructor null?", this));

        return url;
    }

    /**
     * @return The overall URL to use, blending the base endpoint and override config values, with multiple fallbacks
     *    in case of errors that leads to an unresolvable URL.
     */
    @Nullable
    public URL getValueOrNull() {
        // Both inputs are read before taking mMutex, so config lookups never run while the lock is
        // held.
        final URL baseUrl = mBaseUrlConfigValue.getValue();
        final String overrideValue = mOverrideConfigValue.getValue();

        synchronized (mMutex) {
            //If the config value has changed
            if (!Objects.equal(baseUrl, mLastBaseUrl) || !Objects.equal(overrideValue, mLastOverride)) {
                mLastBaseUrl = baseUrl;
                mLastOverride = overrideValue;
                mComputedValue = resolveOrFallback(baseUrl, overrideValue);
            }
            return mComputedValue;
        }
    }
}
