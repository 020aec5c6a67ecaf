/*
 * Wraps one DASH representation from a natively parsed manifest as a QualityLevel, copying every
 * attribute out of a DashManifestJni handle into immutable fields when constructed. After
 * construction the getters return only cached values, and segment URIs are built on demand by
 * putting a sequence number into the stored media template. Equality and hashing cover the cached
 * attributes but leave out the native handle and the frame rate, so levels read from different
 * handles with matching attributes are equal.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.smoothstream.DashManifestUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Dash quality level implementation.
 */
public class DashQualityLevel implements QualityLevel {
    /**
     * Chooses, in the constructor, whether the timescale comes from the segment template or from
     * the representation, and is also compared in equals and hashCode.
     */
    private final boolean mIsSegmentTemplateBased;
    private final long mTimeScale;
    private final String mFragmentInitialization;
    /**
     * Raw media URL template, possibly null; buildUri substitutes the segment number into it
     * rather than returning it directly.
     */
    private final String mFragmentMedia;
    private final String mBaseUrl;
    private final int mBitrate;
    private final String mFourCC;
    private final String mAudioChannelConfiguration;
    private final String mCodecData;
    private final int mNalUnitlengthField;
    private final int mInitSize;
    private final int mMaxWidth;
    private final int mMaxHeight;
    private final int mAudioTag;
    private final int mNumChannels;
    private final int mSampleRate;
    private final int mBitsPerSample;
    /**
     * Native handle this level was read from; it is only returned by getQualityLevelHandle and is
     * never used again after the constructor.
     */
    private final long mQualityLevelHandle;
    private final String mInitRange;
    private final boolean mIsHdr;
    /**
     * Boxed so an absent frame rate can be held as null, which getFrameRate turns into 0.
     */
    private final Float mFrameRate;

    /**
     * Reads every attribute eagerly, so the handle must be valid for the JNI object during this
     * call; nothing is read lazily afterwards.
     */
    public DashQualityLevel(@Nonnull final DashManifestJni manifestJni,
            final long qualityLevelHandle, final boolean isSegmentTemplateBased) {
        Preconditions.checkNotNull(manifestJni, "manifestJni");
        mIsSegmentTemplateBased = isSegmentTemplateBased;
        mQualityLevelHandle = qualityLevelHandle;
        mFragmentInitialization = manifestJni.getInitializationFromSegmentTemplate(qualityLevelHandle);
        mFragmentMedia = manifestJni.getMediaFromSegmentTemplate(qualityLevelHandle);
        mBaseUrl = manifestJni.getBaseUrlFromRepresentation(qualityLevelHandle);
        // Segment-template-based levels take their timescale from the template, others from the
        // representation's own timescale.
        mTimeScale = mIsSegmentTemplateBased ? manifestJni.getQualityLevelTimeScaleFromSegmentTemplate(qualityLevelHandle)
                     : manifestJni.getQualityLevelTimeScale(qualityLevelHandle);
        mInitRange = manifestJni.getQualityLevelInitRange(qualityLevelHandle);

        mBitrate = manifestJni.getQualityLevelBitrate(qualityLevelHandle);
        mFourCC = manifestJni.getQualityLevelFourCC(qualityLevelHandle);
        mIsHdr = manifestJni.isHdr(qualityLevelHandle);
        mCodecData = manifestJni.getQualityLevelCodecData(qualityLevelHandle);
        mNalUnitlengthField = manifestJni.getQualityLevelNalUnitLengthField(qualityLevelHandle);
        mMaxWidth = manifestJni.getQualityLevelMaxWidth(qualityLevelHandle);
        mMaxHeight = manifestJni.getQualityLevelMaxHeight(qualityLevelHandle);
        mAudioTag = manifestJni.getQualityLevelAudioTag(qualityLevelHandle);
        mNumChannels = manifestJni.getQualityLevelNumChannels(qualityLevelHandle);
        mAudioChannelConfiguration = manifestJni.getAudioChannelConfiguration(qualityLevelHandle);
        mSampleRate = manifestJni.getQualityLevelSampleRate(qualityLevelHandle);
        mBitsPerSample = manifestJni.getQualityLevelBitsPerSample(qualityLevelHandle);
        mInitSize = manifestJni.getQualityLevelInitFragmentSize(qualityLevelHandle);
        mFrameRate = manifestJni.getQualityLevelFrameRate(qualityLevelHandle);
    }

    /**
     * Fills the $Number$ variable of the media segment template.
     * @param sequenceNumber number to put into the template
     * @return Uri with sample number filled in, or null if the template has no $Number variable
     */
    @Nullable
    @VisibleForTesting
    String buildUri(final int sequenceNumber) {
        String fragmentUri = null;
        // Only templates containing a $Number variable are filled; a null template, or one with
        // only $Time$, yields null.
        if (mFragmentMedia != null && mFragmentMedia.contains("$Number")) {
            // The replaced span runs from the first '$' to the last '$' inclusive, e.g.
            // "seg-$Number$.m4s" gives "$Number$".
            String variable = mFragmentMedia.substring(mFragmentMedia.indexOf("$"),
                    mFragmentMedia.lastIndexOf("$") + 1);
            int offset = variable.indexOf('%');
            // Example var: $Number$, $Time$, $Number%09d$
            String format = offset > 0 ? variable.substring(offset, offset + 4) : "%d";
            // String.replace swaps every occurrence of the span, so a template repeating the same
            // variable gets the number in each place.
            fragmentUri = mFragmentMedia.replace(variable,
                    String.format(format, sequenceNumber));
        }
        return fragmentUri;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        final DashQualityLevel that = (DashQualityLevel) o;

        // Primitive attributes are compared first, then the string attributes with null-safe
        // checks that treat two nulls as equal.
        if (mIsSegmentTemplateBased != that.mIsSegmentTemplateBased) { return false; }
        if (getTimeScale() != that.getTimeScale()) { return false; }
        if (getBitrate() != that.getBitrate()) { return false; }
        if (getNalUnitlengthField() != that.getNalUnitlengthField()) { return false; }
        if (getInitSize() != that.getInitSize()) { return false; }
        if (getMaxWidth() != that.getMaxWidth()) { return false; }
        if (getMaxHeight() != that.getMaxHeight()) { return false; }
        if (getAudioTag() != that.getAudioTag()) { return false; }
        if (getNumChannels() != that.getNumChannels()) { return false; }
        if (getSampleRate() != that.getSampleRate()) { return false; }
        if (getBitsPerSample() != that.getBitsPerSample()) { return false; }
        if (isHdr() != that.isHdr()) { return false; }
        if (mFragmentInitialization != null ? !mFragmentInitialization
                .equals(that.mFragmentInitialization) : that.mFragmentInitialization != null) {
            return false;
        }
        if (mFragmentMedia != null ? !mFragmentMedia.equals(that.mFragmentMedia)
                : that.mFragmentMedia != null) { return false; }
        if (mBaseUrl != null ? !mBaseUrl.equals(that.mBaseUrl) : that.mBaseUrl != null) { return false; }
        if (getFourCC() != null ? !getFourCC().equals(that.getFourCC()) : that.getFourCC() != null) {
            return false;
        }
        if (mAudioChannelConfiguration != null ? !mAudioChannelConfiguration
                .equals(that.mAudioChannelConfiguration) : that.mAudioChannelConfiguration != null) {
            return false;
        }
        if (getCodecData() != null ? !getCodecData().equals(that.getCodecData())
                : that.getCodecData() != null) { return false; }
        return getInitRange() != null ? getInitRange().equals(that.getInitRange()) : that
                .getInitRange() == null;
    }

    @Nonnull
    public AudioFormat getAudioFormat() {
        // Recomputed on each call from the FourCC and the channel configuration string rather than
        // cached.
        return AudioTrackUtils.convertFourCCToAudioFormat(getFourCC(), mAudioChannelConfiguration);
    }

    public int getAudioTag() {
        return mAudioTag;
    }

    @Nullable
    String getBaseUrl() {
        return mBaseUrl;
    }

    @Override
    public int getBitrate() {
        return mBitrate;
    }

    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    @Override
    public String getCodecData() {
        return mCodecData;
    }

    @Override
    public String getFourCC() {
        return mFourCC;
    }

    @Nullable
    String getFragmentInitialization() {
        return mFragmentInitialization;
    }

    /**
     * The segment number goes in as the template's $Number value, so this returns null exactly
     * when buildUri does.
     */
    @Nullable
    String getFragmentMedia(final int segmentNumber) {
        return buildUri(segmentNumber);
    }

    @Override
    public float getFrameRate() {
        // A missing frame rate is reported as 0 rather than null, so callers cannot tell it apart
        // from an explicit zero.
        return mFrameRate != null ? mFrameRate.floatValue() : 0;
    }

    public String getInitRange() {
        return mInitRange;
    }

    public int getInitSize() {
        return mInitSize;
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    public int getMaxWidth() {
        return mMaxWidth;
    }

    @Override
    public int getNalUnitlengthField() {
        return mNalUnitlengthField;
    }

    public int getNumChannels() {
        return mNumChannels;
    }

    public long getQualityLevelHandle() {
        return mQualityLevelHandle;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    @Override
    public long getTimeScale() {
        return mTimeScale;
    }

    @Override
    public int hashCode() {
        // Built from the same attributes equals compares, so levels that are equal always hash
        // equally; each step multiplies the running value by 31 before adding the next field.
        int result = (mIsSegmentTemplateBased ? 1 : 0);
        // Folds the high 32 bits of the long timescale into the low bits so both halves affect the
        // hash.
        result = 31 * result + (int) (getTimeScale() ^ (getTimeScale() >>> 32));
        // Null strings add 0, matching equals treating two nulls as equal.
        result = 31 * result + (mFragmentInitialization != null ? mFragmentInitialization.hashCode() : 0);
        result = 31 * result + (mFragmentMedia != null ? mFragmentMedia.hashCode() : 0);
        result = 31 * result + (mBaseUrl != null ? mBaseUrl.hashCode() : 0);
        result = 31 * result + getBitrate();
        result = 31 * result + (getFourCC() != null ? getFourCC().hashCode() : 0);
        result = 31 * result + (mAudioChannelConfiguration != null ? mAudioChannelConfiguration.hashCode() : 0);
        result = 31 * result + (getCodecData() != null ? getCodecData().hashCode() : 0);
        result = 31 * result + getNalUnitlengthField();
        result = 31 * result + getInitSize();
        result = 31 * result + getMaxWidth();
        result = 31 * result + getMaxHeight();
        result = 31 * result + getAudioTag();
        result = 31 * result + getNumChannels();
        result = 31 * result + getSampleRate();
        result = 31 * result + getBitsPerSample();
        result = 31 * result + (getInitRange() != null ? getInitRange().hashCode() : 0);
        result = 31 * result + (isHdr() ? 1 : 0);
        return result;
    }

    public boolean isHD() {
        // The HD decision is delegated to DashManifestUtil using only the maximum height and
        // width.
        return DashManifestUtil.isHDQuality(getMaxHeight(), getMaxWidth());
    }

    public boolean isHdr() {
        return mIsHdr;
    }

    @Override
    public String toString() {
        // Prints FourCC and bitrate only, e.g. FourCC "avc1" at 3000000 gives "avc1@3000000", and
        // a null FourCC prints as "null".
        return String.format("%s@%d", getFourCC(), getBitrate());
    }
}
