package com.amazon.avod.content.smoothstream.quality.capability;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingDeviceCapabilityConfig;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.util.Locale;

import javax.annotation.Nonnull;

/** Resolves an appropriate, sustainable bitrate for a given device. This is NOT intended to
 * limitations imposed by the network bandwidth.
 *
 * In order to resolve an appropriate bitrate, it is necessary to know the following:
 *   - The minimum amount of bandwidth consumed by the stream at the lowest playback bitrate.
 *   - The minimum processor speed required to handle playback of streams at different bitrates.
 *   - The processor architecture. Currently, the focus is on single & dual core architectures.
 *     
 * Multiple things control the selection of an appropriate bit rate.    
 *   - The device property of 'hardware acceleration' enables playback at higher bitrates
 *     irrespective of all other factors, other than minimum bandwidth requirements.
 *   - Devices with more than two cores are not capped either.
 *   - Single and dual core devices without NEON support are limited to the lowest playback bitrate.
 *   - Single and dual core devices can playback at a lower or higher bitrates depending on the 
 *     processor speeds. Single core devices can playback at a predefined lower bitrate and a 
 *     predefined higher bitrate. Dual core devices can playback at higher bitrates than single 
 *     core devices. Processor's frequency values are used to determine to which set of bitrates
 *     a device falls into as part of the playback bitrate selection process.
 */
public class RuntimeDeviceCapabilityBasedBitrateResolver {
    // Valid bitrates range from 1000 to Integer.MAX_VALUE
    private static final Range<Integer> VALID_BITRATE_RANGE = Range.closed(1000, Integer.MAX_VALUE);
    /** The bitrate cap for devices with hardware acceleration or more than two cores. */
    public static final int MAX_BITRATE_CAP = Integer.MAX_VALUE;
    
    /**
     * Config core frequency thresholds must lie in 300 to 20,000 MHz inclusive. Any other value
     * makes getHighestSustainableBitrate throw before the device is looked at.
     */
    private static final Range<Integer> VALID_CORE_FREQUENCY_RANGE = Range.closed(300, 20_000);

    private final SmoothStreamingDeviceCapabilityConfig mDeviceCapabilityConfig;

    /**
     * Constructs a new object that can determine the maximum bitrate for one of a variety of
     * device configurations.
     */
    public RuntimeDeviceCapabilityBasedBitrateResolver(@Nonnull final SmoothStreamingDeviceCapabilityConfig deviceCapabilityConfig) {
        // This uses checkArgument, so a null config fails with IllegalArgumentException rather
        // than NullPointerException.
        Preconditions.checkArgument(deviceCapabilityConfig != null);
        mDeviceCapabilityConfig = deviceCapabilityConfig;
    }
    
    /**
     *
     * @param deviceCapability
     *            Class containing the specifics of the device capabilities. Must not be null.
     * @return The maximum sustainable bitrate for the given device.
     * @throws ContentException
     *             if the configuration for this device or the deviceCapability specifies invalid
     *             bitrates or core frequencies.
     */
    public int getHighestSustainableBitrate(@Nonnull final DeviceCapability deviceCapability) throws ContentException {
        Preconditions.checkNotNull(deviceCapability, "deviceCapability");
        // This is the default cap. It stays in force for a single or dual core device that has
        // neither hardware acceleration nor NEON support.
        int bitRateCap = mDeviceCapabilityConfig.getLowestPlaybackBitrate();
        int singleCoreFreqMHz;
        int dualCoreFreqMHz;
        singleCoreFreqMHz = mDeviceCapabilityConfig.getSingleCoreNominalFrequencyThresholdInMHz();
        dualCoreFreqMHz = mDeviceCapabilityConfig.getDualCoreNominalFrequencyThresholdInMHz();
        
        final int singleCoreHighBR = mDeviceCapabilityConfig.getSingleCoreHighBitrate();
        final int dualCoreHighBR = mDeviceCapabilityConfig.getDualCoreHighBitrate();
        final int singleCoreLowBR = mDeviceCapabilityConfig.getSingleCoreLowBitrate();
        final int dualCoreLowBR = mDeviceCapabilityConfig.getDualCoreLowBitrate();
        
        // Both thresholds are validated before any device check. A bad config therefore throws
        // even for devices that would get MAX_BITRATE_CAP.
        if (!VALID_CORE_FREQUENCY_RANGE.contains(singleCoreFreqMHz)) {
            final ContentException exception = new ContentException(String.format(Locale.US, "Invalid single core frequency threshold is specified in the server config %d", singleCoreFreqMHz));
            DLog.exceptionf(exception);
            throw exception;
        }
        if (!VALID_CORE_FREQUENCY_RANGE.contains(dualCoreFreqMHz)) {
            final ContentException exception = new ContentException(String.format(Locale.US,"Invalid dual core frequency threshold is specified in the server config %d", dualCoreFreqMHz));
            DLog.exceptionf(exception);
            throw exception;
        }

        DLog.devf("Device capabilities returned: %s", deviceCapability.toString());
        DLog.devf("Single core frequency threshold value: %d", singleCoreFreqMHz);
        DLog.devf("Dual core frequency threshold value: %d", dualCoreFreqMHz);
        DLog.devf("Single core low bitrate: %d, high bitrate: %d", singleCoreLowBR, singleCoreHighBR);
        DLog.devf("Dual core low bitrate: %d, high bitrate: %d", dualCoreLowBR, dualCoreHighBR);
        
        // Only counts above 2 escape the cap. A count of 0 or below is treated like a dual core
        // device.
        int numberOfCores = deviceCapability.getNumberOfCores();
        // If the device has hardware acceleration or more than two cores, this check is skipped
        // and the device is playedback at a very high bitrate. 
        if (deviceCapability.getHardwareAcceleration() || numberOfCores > 2) {
            bitRateCap = MAX_BITRATE_CAP;
        } else {
            // HW acceleration is not supported and device is a single or dual core device.
            // A device without NEON support can still playback at the lowest bitrate.
            if (deviceCapability.getNeonSupport()) {
                // Device needs NEON support to playback at higher bitrates.
                int frequency = deviceCapability.getCoreFrequency();
                // Any core count other than 1 that reaches this point uses the dual core threshold
                // and bitrates, including 0 or negative counts.
                if (numberOfCores == 1) {
                    // The threshold is inclusive. With a 1000 MHz threshold, a 1000 MHz core
                    // already gets the single core high bitrate.
                    bitRateCap = (frequency >= singleCoreFreqMHz) ? singleCoreHighBR : singleCoreLowBR;
                } else {
                    // Dual core device.
                    bitRateCap = (frequency >= dualCoreFreqMHz) ? dualCoreHighBR : dualCoreLowBR;
                }
            }
        }
        
        // This check runs on every path, including the lowest playback bitrate default. A
        // configured value below 1000 throws rather than being clamped. MAX_BITRATE_CAP always
        // passes because it is the range's upper end.
        if (!VALID_BITRATE_RANGE.contains(bitRateCap)) {
            final ContentException exception = new ContentException(String.format(Locale.US, "Invalid bitrate is specified in the server config %d", bitRateCap));
            DLog.exceptionf(exception);
            throw exception;
        }
        
        DLog.logf("The calculated bitrate cap value is %d", bitRateCap);
        
        return bitRateCap;
    }
    
    /**
     * @return The bitrate to use when starting playback on a low-end device, as configured.
     */
    public int getLowEndDeviceStartingBitrate() {
        return mDeviceCapabilityConfig.getLowEndDeviceStartingBitrate();
    }
    
    public int getLowestPlaybackBitrate() {
        return mDeviceCapabilityConfig.getLowestPlaybackBitrate();
    }
    
    /**
     * Determines if the given capabilities belong to a low end device, based on the supplied low-end
     * bitrate config as well as the device's capabilities.
     */
    public boolean isLowEndDevice(@Nonnull final DeviceCapability deviceCapability) throws ContentException {
        // Any ContentException from an invalid config propagates. The device counts as low end
        // when its cap is at or below the single core low bitrate, so a dual core low bitrate
        // equal to that value also qualifies.
        final int highestSustainableBitrate = getHighestSustainableBitrate(deviceCapability);
        return (highestSustainableBitrate <= mDeviceCapabilityConfig.getSingleCoreLowBitrate());
    }
}
