package com.amazon.avod.playback.sampling;

import java.net.URL;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 * Contains information about a sample including a reference to the data
 * as well as the timing information. The data housed by this class is not
 * thread safe and provides no way to guarantee its immutability. Therefore,
 * it is the responsibility of the user of this sample to reset or
 * re-initialize it as appropriate such that it may only be used for a
 * single thread.
 */
public class SampleHolder {
    // The sample data
    private ByteBuffer mData;
    
    // The sample size in bytes
    private int mSize;

    // The sample decode time in ms
    private long mDecodeTime;

    // The sample presentation time in ms
    private long mPresentationTime;

    // This sample's duration in ms
    private long mDuration;
    
    // AV sync offset for this sample in nanoseconds
    private long mAvSyncOffsetInNanoseconds;

    // True if this sample is the last sample in the stream, false otherwise
    private boolean mIsLastInStream;

    // True if this sample is the last sample in the fragment, false otherwise
    private boolean mIsLastinFragment;

    private SampleType       mType;
    private int              mBitrate;
    private SampleCodecData  mCodecData;

    /**
     * Set only through setEncryptionInfo. setSample and releaseSample leave it unchanged, so a
     * reused holder keeps the previous sample's encryption info until it is replaced.
     */
    private SampleEncryptionInfo  mEncryptionInfo;
    /**
     * Whether the sample needs a DRM backing, as passed to setSample.
     */
    private boolean mNeedsBacking;
    
    // If this sample is part of a new segment, the URL of the fragment the sample came from.
    // Otherwise, null.
    @Nullable
    private URL mFragmentUrl;

    /**
     * Gets the AV sync offset of this sample in nanoseconds
     * @return The AV sync offset in nanoseconds
     */
    public long getAvSyncOffsetInNanoseconds() {
        return mAvSyncOffsetInNanoseconds;
    }
    
    /**
     * Gets the bitrate of this sample
     * @return int
     */
    public int getBitrate() {
        return mBitrate;
    }

    
    /**
     * The object passed to setSample, stored by reference.
     */
    public SampleCodecData getCodecData() {
        return mCodecData;
    }
    /**
     * The buffer passed to setSample, stored as is and null after releaseSample. The sample
     * occupies getSize() bytes of it.
     */
    public ByteBuffer getData() {
        return mData;
    }


    /**
     * Gets the decode time of this sample in milliseconds
     * @return long The decode time of this sample in milliseconds
     */
    public long getDecodeTime() {
        return mDecodeTime;
    }


    /**
     * Gets the duration of this sample in milliseconds
     * @return long The duration of this sample in milliseconds
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * @return The encryption info for this sample
     */
    public SampleEncryptionInfo getEncryptionInfo()
    {
        return mEncryptionInfo;
    }

    /**
     * @return The fragment URL for a new segment, or null.
     */
    @Nullable
    public URL getFragmentUrl() {
        return mFragmentUrl;
    }


    /**
     * Gets whether or not this sample is the last in the stream
     * @return boolean True if this sample is last in the stream, false otherwise
     */
    public boolean getIsLastInStream() {
        return mIsLastInStream;
    }


    /**
     * Gets whether or not this sample is the last in the fragment
     * @return boolean True if this sample is last in the fragment, false otherwise
     */
    public boolean getIsLastinFragment() {
        return mIsLastinFragment;
    }


    public boolean getNeedsBacking() {
        return mNeedsBacking;
    }


    /**
     * Gets the presentation time of this sample in milliseconds
     * @return long
     */
    public long getPresentationTime() {
        return mPresentationTime;
    }


    /**
     * Get the size of this sample in bytes
     * @return int The size of this sample in bytes
     */
    public int getSize() {
        // Set independently of the buffer's own limit, and 0 after releaseSample.
        return mSize;
    }

    
    public SampleType getType() {
        return mType;
    }


    /**
     * Releases the sample data and resets its size
     */
    public void releaseSample() {
        // Only data and size are cleared. Timing, flags, type, codec data, encryption info and
        // fragment URL keep their values until the next setSample.
        mData  = null;
        mSize  = 0;
    }

    /**
     * Sets the encryption info for this sample
     * @param encryptionInfo The encryption info for this sample
     */
    public void setEncryptionInfo(final SampleEncryptionInfo encryptionInfo)
    {
        mEncryptionInfo = encryptionInfo;
    }

    /**
     * Sets the sample with all relevant data and metadata
     *
     * @param sampleData The sample data
     * @param size The size of the sample in bytes in the sample data
     * @param decodeTime The decode time of the sample in milliseconds
     * @param presentationTime The presentation time of the sample in milliseconds
     * @param duration The duration of the sample in milliseconds
     * @param avSyncOffsetInNanoseconds AV sync offset for this sample in nanoseconds
     * @param isLastInStream True if this is the last sample in the stream, false otherwise
     * @param isLastInFragment True if this is the last sample in a fragment, false otherwise
     * @param sampleCodecData The codecData for this sample
     * @param bitrate The sample bitrate
     * @param type The sample type
     * @param needsBacking Determines whether or not this sample needs a DRM backing
     * @param fragmentUrl If part of a new segment, the fragment URL for that new segment.
     *  null otherwise.
     */
    public void setSample(final ByteBuffer sampleData, final int size,
                          final long decodeTime, final long presentationTime,
                          final long duration, final long avSyncOffsetInNanoseconds,
                          final boolean isLastInStream, final boolean isLastInFragment,
                          final SampleCodecData sampleCodecData, final int bitrate,
                          final SampleType type,
                          final boolean needsBacking,
                          @Nullable final URL fragmentUrl)
    {
        // Every field except encryption info is overwritten, so only encryption info carries over
        // from an earlier use.
        mData = sampleData;
        mSize = size;
        mDecodeTime = decodeTime;
        mPresentationTime = presentationTime;
        mDuration = duration;
        mAvSyncOffsetInNanoseconds = avSyncOffsetInNanoseconds;
        mIsLastInStream = isLastInStream;
        mIsLastinFragment = isLastInFragment;
        mBitrate = bitrate;
        mType = type;
        mCodecData = sampleCodecData;
        mNeedsBacking = needsBacking;
        // Null when the sample does not start a new segment.
        mFragmentUrl = fragmentUrl;
    }

    /**
     * Sets the sample with all relevant data and metadata
     *
     * @param sampleData The sample data
     * @param size The size of the sample data
     * @param decodeTime The decode time of the sample in milliseconds
     * @param presentationTime The presentation time of the sample in milliseconds
     * @param duration The duration of the sample in milliseconds
     * @param isLastInStream True if this is the last sample in the stream, false otherwise
     * @param isLastInFragment True if this is the last sample in the fragment, false otherwise
     * @param codecData The codecData for this sample.
     * @param bitrate The sample bitrate
     * @param type The sample type
     * @param needsBacking Determines whether or not this sample needs a DRM backing
     * @param fragmentUrl If part of a new segment, the fragment URL for that new segment.
     *  null otherwise.
     */
    public void setSample(final ByteBuffer sampleData, final int size,
                          final long decodeTime, final long presentationTime,
                          final long duration, final boolean isLastInStream,
                          final boolean isLastInFragment, final SampleCodecData codecData,
                          final int bitrate, final SampleType type,
                          final boolean needsBacking,
                          @Nullable final URL fragmentUrl)
    {
        // This overload passes an AV sync offset of 0.
        setSample(sampleData, size, decodeTime, presentationTime, duration,
                0, isLastInStream, isLastInFragment, codecData, bitrate, type, needsBacking, fragmentUrl);
    }

    /**
     * Return the string representation of the SampleHolder.
     * @return The string representation of the SampleHolder.
     */
    @Override
    public String toString(){
        // Omits data, size, the end-of-stream and end-of-fragment flags, and needsBacking. Codec
        // data prints as its full hex string, and null fields print as "null".
        return String.format("{type=%s bitrate=%s codecData=%s decodeTime=%s duration=%s presentationTime=%s encryptionInfo=%s avSyncOffsetInNanoseconds=%s fragmentUri=%s}",
                             mType, mBitrate, mCodecData, mDecodeTime, mDuration,
                             mPresentationTime, mEncryptionInfo, mAvSyncOffsetInNanoseconds, mFragmentUrl);
    }
}
