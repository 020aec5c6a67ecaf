package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.core.Framework;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Provides access to the config values which are related to the TransformHttpMessageHandler.
 */
public class RemoteTransformsConfig extends ConfigBase {

    private static final String NAMESPACE = "RemoteTransformsConfig";

    private final ConfigurationValue<TransformStage> mTransformStageOverride;
    private final ConfigurationValue<String> mTransformBucket;
    private final ConfigurationValue<Integer> mTransformTimeout;
    private final ConfigurationValue<Boolean> mTransformTimeoutEnabled;
    private final ConfigurationValue<Boolean> mIsBorgGammaStageEnabled;

    private RemoteTransformsConfig() {
        super(NAMESPACE);
        // GAMMA is only the stored default. Outside debug configuration,
        // getTransformStageOverride() returns DEFAULT regardless.
        mTransformStageOverride = newEnumConfigValue("transformStageOverride", TransformStage.GAMMA, TransformStage.class, ConfigType.INTERNAL);
        mTransformBucket = newStringConfigValue("transformBucket", "dv-android", ConfigType.INTERNAL);
        // The timeout is in seconds, with a default of 15.
        mTransformTimeout = newIntConfigValue("transformTimeout", 15, ConfigType.INTERNAL);
        mTransformTimeoutEnabled = newBooleanConfigValue("transformTimeoutEnabled", true, ConfigType.INTERNAL);
        mIsBorgGammaStageEnabled = newBooleanConfigValue("transformGammaStageEnabled", false, ConfigType.INTERNAL);
    }

    /**
     * Note - this is instantiated with SingletonHolder to ensure lazy initialization
     */
    public static RemoteTransformsConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Nonnull
    public String getTransformBucket() {
        // Outside debug configuration a stored bucket is ignored and the "dv-android" default is
        // always used.
        return Framework.isDebugConfigurationEnabled() ?
                mTransformBucket.getValue() :
                mTransformBucket.getDefaultValue();
    }

    /**
     * @return The default value of the transform bucket config.
     *
     * <p>This may be used to directly compare it to the current value to determine
     * whether it was overridden.</p>
     */
    @Nonnull
    public String getTransformBucketDefaultValue() {
        return mTransformBucket.getDefaultValue();
    }

    /**
     * @return The default value of the stageOverride config.
     *
     * <p>This may be used to directly compare it to the current value to determine
     * whether it was overridden.</p>
     */
    @Nonnull
    public TransformStage getTransformStageDefaultValue() {
        return mTransformStageOverride.getDefaultValue();
    }

    @Nonnull
    public TransformStage getTransformStageOverride() {
        // Non-debug configuration always yields DEFAULT, whose stage name is absent.
        return Framework.isDebugConfigurationEnabled() ?
                mTransformStageOverride.getValue() :
                TransformStage.DEFAULT;
    }

    /**
     * @return The Transform timeout, in seconds, to use to cap Transform calls during playback startup.
     */
    @Nonnull
    public Integer getTransformTimeout() {
        // Reads the same value as getTransformTimeoutSeconds(), but boxed.
        return mTransformTimeout.getValue();
    }

    /**
     * @return TRUE if the the Transform timeout should be used.
     */
    public boolean getTransformTimeoutEnabled() {
        // Outside debug configuration this is always false, whatever value is stored, so the
        // timeout is never applied there.
        return Framework.isDebugConfigurationEnabled() ?
                mTransformTimeoutEnabled.getValue() :
                false;
    }

    /**
     * @return The Transform timeout, in seconds, to use to cap Transform calls during playback startup.
     */
    public int getTransformTimeoutSeconds() {
        return mTransformTimeout.getValue();
    }

    /**
     * @return The default value of the Transform timeout.
     *
     * <p>This may be used to directly compare it to the current value to determine
     * whether it was overridden.</p>
     */
    public int getTransformTimeoutSecondsDefault() {
        return mTransformTimeout.getDefaultValue();
    }

    /**
     * @return true if all borg gamma clients should be using the gamma BORG stage.
     */

    public boolean isBorgGammaStageEnabled() {
        // Unlike the bucket, stage and timeout-enabled getters, this value is not gated on debug
        // configuration.
        return mIsBorgGammaStageEnabled.getValue();
    }

    public void setBorgGammaStageEnabled(final boolean shouldUseGammaBorgStage) {
        mIsBorgGammaStageEnabled.updateValue(shouldUseGammaBorgStage);
    }

    public void setTransformBucket(@Nonnull final String bucket) {
        // A null bucket fails with NullPointerException before anything is stored.
        Preconditions.checkNotNull(bucket, "bucket");
        mTransformBucket.updateValue(bucket);
    }

    public void setTransformStageOverride(@Nonnull final TransformStage stageOverride) {
        // A null stage fails here, so getTransformStageOverride() can keep its @Nonnull result.
        Preconditions.checkNotNull(stageOverride, "stageOverride");
        mTransformStageOverride.updateValue(stageOverride);
    }

    public void setTransformTimeoutEnabled(final boolean transformTimeoutEnabled) {
        mTransformTimeoutEnabled.updateValue(transformTimeoutEnabled);
    }

    /**
     * There is no range check: zero or negative seconds are stored as given.
     */
    public void setTransformTimeoutSeconds(final int seconds) {
        mTransformTimeout.updateValue(seconds);
    }

    private static final class SingletonHolder {
        public static final RemoteTransformsConfig INSTANCE = new RemoteTransformsConfig();
    }

    /**
     * Transform stage to route requests to; DEFAULT carries no stage name.
     */
    public enum TransformStage {
        TEST(Optional.of("test")),
        GAMMA(Optional.of("gamma")),
        DEFAULT(Optional.<String>absent());

        private final Optional<String> mStageName;

        TransformStage(final Optional<String> stageName) {
            mStageName = stageName;
        }

        @Nonnull
        public Optional<String> getStageName() {
            return mStageName;
        }
    }
}
