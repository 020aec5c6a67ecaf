package com.amazon.avod.content.smoothstream.manifest.validation;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.google.common.annotations.VisibleForTesting;

/**
 * This factory creates  ManifestValidator based on configuration
 */
public class ManifestValidatorFactory {
    private final SmoothStreamingPlaybackConfig mConfig;

    /**
     * Production path; uses the global playback config instance.
     */
    public ManifestValidatorFactory() {
        this(SmoothStreamingPlaybackConfig.INSTANCE);
    }

    /**
     * This constructor should only be used for tests to allow config to be mocked
     *
     * NOTE: Production code should always use default constructor
     */
    @VisibleForTesting
    ManifestValidatorFactory(final SmoothStreamingPlaybackConfig config) {
        mConfig = config;
    }

    /**
     * This method will create the appropriate Manifest Validator based on config
     */
    public ManifestValidator createManifestValidator() {

        // The config is read on each call. A validator created earlier keeps its behaviour after
        // the config changes.
        if (mConfig.isManifestValidationEnabled()) {
            return new ManifestStructureValidator();
        } else {
            return new NoopManifestValidator();
        }
    }

    /**
     * This validator is a NoOp validator that does not modify the manifest
     *     and simply returns it as is
     */
    public static class NoopManifestValidator implements ManifestValidator {

        @Override
        public Manifest validate(final Manifest manifest) throws ManifestValidationException {
            // Never throws, and returns its input as it is, including null.
            return manifest;
        }
    }
}
