package com.amazon.avod.playback.sampling;

import com.amazon.avod.playback.drm.EncryptedBufferRegion;

import java.nio.ByteBuffer;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * This class holds information about an encrypted sample: the encrypted regions and the
 * initialization vector used. Instances of this class are not thread-safe.
 *
 */
public class SampleEncryptionInfo
{
    private ByteBuffer mInitializationVectorByteBuffer;
    private EncryptedBufferRegion[] mEncryptedRegions;
    private byte[] mInitializationVector;
    private int mInitializationVectorLength;
    /**
     * Eight zero bytes, used as the IV of clear-text samples built by
     * generateClearTextEncryptionInfo.
     */
    private static final byte[] ZERO_INITIALIZATION_VECTOR = {0,0,0,0,0,0,0,0};

    /**
     * Instantiates an SampleEncryptionInfo object
     */
    public SampleEncryptionInfo()
    {
        // Do nothing
    }

    /**
     * Instantiates an SampleEncryptionInfo object
     *
     * @param encryptedRegions The encrypted subsample mappings
     * @param initializationVector The initialization vector
     * @param initializationVectorLength The initialization vector length
     */
    public SampleEncryptionInfo(final EncryptedBufferRegion[] encryptedRegions,
                                final byte[] initializationVector,
                                final int initializationVectorLength)
    {
        // initialize is final, so calling it here cannot run a subclass override on a half-built
        // object.
        initialize(encryptedRegions, initializationVector, initializationVectorLength);
    }

    /**
     * Helper utility to generate default clear text SampleEncryptionInfo objects.
     * @param size The size of the clear text sample
     * @return The SampleEncryptionInfo object for clear text sample.
     */
    public static SampleEncryptionInfo generateClearTextEncryptionInfo(int size){
        // A single region built from size and 0, with the eight-byte zero IV and its length.
        return new SampleEncryptionInfo(
                new EncryptedBufferRegion[]{
                        new EncryptedBufferRegion(size, 0)},
                        ZERO_INITIALIZATION_VECTOR,
                        ZERO_INITIALIZATION_VECTOR.length);
    }

    /**
     * @return The encrypted regions of this sample
     */
    @Nullable
    public EncryptedBufferRegion[] getEncryptedRegions()
    {
        return mEncryptedRegions;
    }

    /**
     * @return The initialization vector of this sample
     */
    public byte[] getInitializationVector()
    {
        return mInitializationVector;
    }

    /**
     * @return The initialization vector of this sample
     */
    public ByteBuffer getInitializationVectorByteBuffer()
    {
        return mInitializationVectorByteBuffer;
    }

    /**
     * @return The length of the initialization vector
     */
    public int getInitializationVectorLength()
    {
        return mInitializationVectorLength;
    }

    /**
     * @return True if IV Exists, false otherwise
     */
    public boolean hasInitializationVector()
    {
        // A null IV and a zero-length IV both count as absent, which is the state the no-argument
        // constructor leaves.
        return (getInitializationVector() != null) && (getInitializationVector().length > 0);
    }

    /**
     * Initializes this object based on the provided parameters
     *
     * @param encryptedRegions The encrypted subsample mappings
     * @param initializationVector The initialization vector
     * @param initializationVectorLength The initialization vector length
     */
    public final void initialize(final EncryptedBufferRegion[] encryptedRegions,
                                 final byte[] initializationVector,
                                 final int initializationVectorLength)
    {
        setEncryptedRegions(encryptedRegions);

        // The array is stored as given, and the length is not checked against it.
        mInitializationVector = initializationVector;
        mInitializationVectorLength = initializationVectorLength;

        if (initializationVector != null) {
            // The buffer wraps the same array, so later changes to the array show through both
            // getters. A null IV sets the buffer to null so it never refers to an earlier IV.
            mInitializationVectorByteBuffer = ByteBuffer.wrap(initializationVector);
        } else {
            mInitializationVectorByteBuffer = null;
        }
    }

    /**
     * Sets the encrypted regions of this sample
     *
     * @param encryptedRegions The encrypted regions mapping for this sample
     */
    public void setEncryptedRegions(@Nullable final EncryptedBufferRegion[] encryptedRegions)
    {
        mEncryptedRegions = encryptedRegions;
    }

    /**
     * Returns a string representation of this sample encryption info
     *
     * @return String The string representation of this sample encryption info
     */
    @Override
    public String toString()
    {
        final StringBuilder buf = new StringBuilder();

        // Also covers the no-argument constructor, where every field is still null.
        if (!hasInitializationVector()) {
            return buf.append("Uninitialized SampleEncryptionInfo object!").toString();
        }

        buf.append("IV Data: ");

        // Print the IV bytes in reverse order
        for (int i = mInitializationVector.length - 1; i >= 0; i--) {
            // Each byte prints as uppercase two-digit hex, last byte first.
            buf.append(String.format("%02X ", mInitializationVector[i]));
        }

        // Both values come from the last IV byte, which is printed first. Example: 0xC0 gives top
        // bits 11 and "may be rendered insecurely"; 0x80 gives 10 and "requires secure rendering".
        final byte lowerSampleToDecrypt = mInitializationVector[mInitializationVector.length - 1];
        final int upperSecureRequirement
                = (mInitializationVector[mInitializationVector.length - 1] & 0x40) >> 6;

        // Masking with 0x80 discards the sign extension of the byte, so the shifted result is
        // always 0 or 1.
        buf.append(String.format(Locale.US, "(top 2 bits %d%d; %s)", ((lowerSampleToDecrypt & 0x80) >> 7),
                upperSecureRequirement,
                upperSecureRequirement == 0 ? "requires secure rendering" : "may be rendered insecurely"));

        buf.append(", encrypted regions:");

        // Null regions print nothing after the label.
        if (mEncryptedRegions != null) {
            for(EncryptedBufferRegion ebr: mEncryptedRegions)
            {
                buf.append(" ").append(ebr.toString());
            }
        }

        return buf.toString();
    }
}
