/*
 * Builds one composite uploader from ManifestCapturerConfig and the beta build state. It adds
 * Crashboards, Kinesis and external storage writers, in that order, for each destination whose
 * switch is on. The composite is returned even when no destination qualifies.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.util.BetaConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class ManifestUploaderFactory {
    @Nonnull
    private final ManifestCapturerConfig mConfig;
    @Nonnull
    private final BetaConfig mBetaConfig;

    /**
     * Uses the shared config and beta instances; the package-private constructor lets tests supply
     * their own.
     */
    public ManifestUploaderFactory() {
        this(
                ManifestCapturerConfig.INSTANCE,
                BetaConfig.getInstance());
    }

    @VisibleForTesting
    ManifestUploaderFactory(
            @Nonnull final ManifestCapturerConfig manifestCapturerConfig,
            @Nonnull final BetaConfig betaConfig) {
        mConfig = Preconditions.checkNotNull(manifestCapturerConfig, "manifestCapturerConfig");
        mBetaConfig = Preconditions.checkNotNull(betaConfig, "betaConfig");
    }

    /**
     * Creates a manifest uploader based on the configuration this factory is initialized with
     * @return a manifest uploader that uploads manifests to all configured end points
     */
    @Nonnull
    public ManifestUploader createManifestUploader() {
        List<ManifestUploader> manifestUploaders = new ArrayList<ManifestUploader>();

        if ( mConfig.isCrashboardsUploadEnabled() ) {
            manifestUploaders.add(new CrashboardManifestUploader());
        }

        // The weblab-aware check runs only when the Kinesis upload switch is on, because && stops
        // at the first false operand.
        if ( mConfig.isKinesisUploadEnabled() && mConfig.getKinesisEnabledViaBetaOrWeblab(mBetaConfig) ) {
            manifestUploaders.add(new PostManifestKinesisUploader());
        }

        if (mConfig.isExternalStorageDownloadEnabled()) {
            manifestUploaders.add(new ExternalStorageManifestWriter());
        }

        return new CompositeManifestUploader(manifestUploaders);
    }
}
