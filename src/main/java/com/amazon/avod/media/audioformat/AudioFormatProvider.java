package com.amazon.avod.media.audioformat;

import com.amazon.avod.config.DeviceCapabilityConfig;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.playbackclient.audiotrack.AudioTrackConfig;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Provides indication of chosen audio format for current platform & user.
 */
public class AudioFormatProvider {

    /**
     * Supplied through initializePlatformSpecificAudioSupport(); until then
     * DefaultPlatformAudioSupport answers.
     */
    public interface PlatformAudioSupport {
        /**
         * Returns whether pass-through audio is available.
         * If pass-through is not available, the resulting selected audio format is restricted
         * to stereo.
         *
         * @return true for pass-through available, false otherwise.
         */
        boolean isPassThroughAvailable();

        /**
         * When it's known that Dolby Digital Plus with Atmos is supported, true is returned.
         * Otherwise a 7.1 preference is reduced to 5.1.
         *
         * @return true if Dolby Digital Plus with Atmos is supported; false otherwise.
         */
        boolean isDolbyDigitalPlusWithAtmosSupported();
    }

    /**
     * Fallback answers: pass-through on, Atmos off, so a 7.1 preference becomes AC_3_5_1 until a
     * platform implementation is set.
     */
    private static class DefaultPlatformAudioSupport implements PlatformAudioSupport {
        @Override
        public boolean isPassThroughAvailable() {
            return true;
        }

        @Override
        public boolean isDolbyDigitalPlusWithAtmosSupported() {
            return false;
        }
    }

    private final AudioTrackConfig mAudioTrackConfig;
    private final DeviceCapabilityConfig mDeviceCapabilityConfig;

    /**
     * volatile so that an implementation set on one thread is seen by determineAudioFormat() on
     * another.
     */
    private volatile AudioFormatProvider.PlatformAudioSupport mPlatformAudioSupport =
            new AudioFormatProvider.DefaultPlatformAudioSupport();

    /**
     * Holder idiom: INSTANCE is created on the first getInstance() call, under the JVM's class
     * initialization lock.
     */
    private static class SingletonHolder {
        private static final AudioFormatProvider INSTANCE = new AudioFormatProvider();
    }

    /** Returns the singleton instance of the audio format provider. */
    public static AudioFormatProvider getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private AudioFormatProvider() {
        this(AudioTrackConfig.getInstance(), DeviceCapabilityConfig.getInstance());
    }

    /**
     * Package-private; getInstance() reaches it only through the private constructor with the
     * config singletons.
     */
    AudioFormatProvider(@Nonnull final AudioTrackConfig audioTrackConfig,
                        @Nonnull final DeviceCapabilityConfig deviceCapabilityConfig) {
        mAudioTrackConfig = Preconditions.checkNotNull(audioTrackConfig);
        mDeviceCapabilityConfig = Preconditions.checkNotNull(deviceCapabilityConfig);
    }

    /**
     * Provides an audio format choice with knowledge of whether pass-thru audio is available and whether
     * the device can support Dolby Plus with Atmos.
     * Choice is decided using the customer setting for audio format, modulated by device support.
     *
     * @param audioTrackConfig audio track config, providing customer & device setting info
     * @param isPassThroughAvailable was pass-thru available?
     * @param isDolbyPlusWithAtmosCapable is the device Dolby+ w/ Atmos capable? True if we know,
     *                                    otherwise false.
     * @return an audio format choice
     */
    @Nonnull
    protected static AudioFormat getCustomerPreferredAudioFormat(@Nonnull final AudioTrackConfig audioTrackConfig,
                                                                 final boolean isPassThroughAvailable,
                                                                 final boolean isDolbyPlusWithAtmosCapable) {
        Preconditions.checkNotNull(audioTrackConfig, "audioTrackConfig");

        // Without pass-through the answer is STEREO whatever the customer chose; the stored
        // preference is not even read.
        if (!isPassThroughAvailable) {
            return AudioFormat.STEREO;
        }

        AudioFormat preferredAudioFormat = audioTrackConfig.getCustomerPreferredAudioFormat();

        // Only AC_3_7_1 is lowered. For example, a 7.1 preference without Atmos gives AC_3_5_1,
        // while any other preference is returned unchanged.
        if(!isDolbyPlusWithAtmosCapable) {
            if (AudioFormat.AC_3_7_1.equals(preferredAudioFormat)) {
                preferredAudioFormat = AudioFormat.AC_3_5_1;
            }
        }

        return preferredAudioFormat;
    }

    /**
     * Provides an audio format choice for the user and platform via {@link AudioTrackConfig#getCustomerPreferredAudioFormat()}.
     *
     * If no pass-thru audio is available, the choice will be restricted to stereo.
     *
     * @return an audio format choice
     */
    @Nonnull
    public AudioFormat determineAudioFormat() {
        // Both must hold. For example, platform pass-through true with supportsDolby51() false
        // yields STEREO.
        final boolean isPassThroughAvailable =
                mPlatformAudioSupport.isPassThroughAvailable()
                        && mDeviceCapabilityConfig.supportsDolby51();

        return getCustomerPreferredAudioFormat(
                mAudioTrackConfig,
                isPassThroughAvailable,
                mPlatformAudioSupport.isDolbyDigitalPlusWithAtmosSupported());
    }

    /**
     * Provides platform-specific information regarding the audio format support, such as
     * whether the platform supports pass-through audio.
     *
     * @param platformAudioSupport the audio capability of the native platform.
     */
    public void initializePlatformSpecificAudioSupport(
            @Nonnull final AudioFormatProvider.PlatformAudioSupport platformAudioSupport) {
        mPlatformAudioSupport = Preconditions.checkNotNull(platformAudioSupport,
                "platformAudioSupport");
    }
}
