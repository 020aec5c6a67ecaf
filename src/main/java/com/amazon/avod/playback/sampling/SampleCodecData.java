package com.amazon.avod.playback.sampling;

import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * This class represents codec data associated with the sample
 */
public class SampleCodecData{

    // The raw bytes
    private final byte[] mData;
    private final byte[] mSpsBytes;
    private final byte[] mPpsBytes;
    /**
     * Searched for as text within the hex string, so SPS and PPS are located by this start code
     * written as eight hex digits.
     */
    private static final String NAL_STRING = "00000001"; //Nal string in hex

    /**
     * Function to convert the CodecPrivateData string to a byte array.
     * @param codecPrivateData - hex representation of the codec private data.
     * @return byte array representation of the codec private data.
     */
    private static byte[] convertHexStringToByteArray(@Nonnull String codecPrivateData){
        int len = codecPrivateData.length();
        // Two hex digits make one byte. An odd trailing digit is dropped, so "0a1" gives the
        // single byte 0x0a, and an empty string gives an empty array.
        byte[] data = new byte[len / 2];
        for (int i = 1; i < len; i += 2) {
            // The first digit becomes the upper nibble and the second is added to it: "7f" gives
            // (7 << 4) + 15 = 127.
            data[i/2] = (byte) ((Character.digit(codecPrivateData.charAt(i-1), 16) << 4)
                    +(Character.digit(codecPrivateData.charAt(i), 16)));
        }
        return data;
    }

    /**
     * Create an SampleCodecData object based on hex string representing codec private data.
     * @param codecPrivateData - hex representation of the codec private data.
     * @return Instance of SampleCodecData representing the given hex String.
     */
    public static SampleCodecData fromHexString(@Nonnull String codecPrivateData) {
        Preconditions.checkNotNull(codecPrivateData, "codecPrivateData");

        // The raw bytes cover the whole string, start codes included.
        byte[] data = convertHexStringToByteArray(codecPrivateData);

        // Example: "00000001AA00000001BB" splits into "", "AA" and "BB". Element 0 is the text
        // before the first start code, so element 1 is taken as SPS and element 2 as PPS. Any
        // later NAL units are ignored.
        String[] splits = codecPrivateData.split(NAL_STRING);

        byte [] spsBytes;
        byte [] ppsBytes;
        // With fewer than two start codes both arrays are empty, never null, so the constructor's
        // checks pass.
        if(splits.length < 3){ // SPS and PPS is not present
            spsBytes = new byte[0];
            ppsBytes = new byte[0];
        } else {
            // The start code is put back so each array begins with 00 00 00 01.
            spsBytes = convertHexStringToByteArray(NAL_STRING + splits[1]);
            ppsBytes = convertHexStringToByteArray(NAL_STRING + splits[2]);
        }

        return new SampleCodecData(data, spsBytes, ppsBytes);
    }

    /**
     * Create an SampleCodecData object with the provided data
     * @param data codecData bytes
     * @param spsBytes SPS bytes
     * @param ppsBytes PPS bytes
     */
    public SampleCodecData(byte[] data, byte[] spsBytes, byte[] ppsBytes)
    {
        // The arrays are kept and returned by reference, so changing one after construction
        // changes equals and hashCode.
        mData = Preconditions.checkNotNull(data, "rawData");
        mSpsBytes = Preconditions.checkNotNull(spsBytes, "spsBytes");
        mPpsBytes = Preconditions.checkNotNull(ppsBytes, "ppsBytes");
    }

    /**
     * Determine if this object is equal to another object
     * @param other The other object to check for equality
     * @return True if the objects are equal, false otherwise
     */
    @Override
    public boolean equals(final Object other)
    {
        boolean result = false;

        // A null or non-SampleCodecData argument gives false.
        if (other instanceof SampleCodecData) {
            SampleCodecData otherFormat = (SampleCodecData)other;
            // Only equals if equivalent bit-for-bit
            result = Arrays.equals(mData, otherFormat.getRawBytes())
                    && Arrays.equals(mPpsBytes, otherFormat.getPpsBytes())
                    && Arrays.equals(mSpsBytes, otherFormat.getSpsBytes());
        }

        return result;
    }

    /**
     * @return byte[] The PPS bytes
     */
    public byte[] getPpsBytes(){
        return mPpsBytes;
    }

    /**
     * @return byte[] The codec data
     */
    public byte[] getRawBytes() {
        return mData;
    }

    /**
     * @return byte[] The SPS bytes
     */
    public byte[] getSpsBytes(){
        return mSpsBytes;
    }

    /**
     * Gets the hash code for this object
     * @return int The integer hashcode
     */
    @Override
    public int hashCode()
    {
        // Hashes only the raw bytes. This stays consistent with equals, because equal objects have
        // equal raw bytes.
        return toString().hashCode();
    }

    /**
     * Gets the string representation of this codec data
     * @return String The string representation of this codec data
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder(mData.length * 2);

        for (int i = 0; i < mData.length; i++) {
            // Each byte becomes two lowercase digits. Negative bytes print unsigned, so -1 gives
            // "ff".
            buf.append(String.format("%02x", mData[i]));
        }

        return buf.toString();
    }
}
