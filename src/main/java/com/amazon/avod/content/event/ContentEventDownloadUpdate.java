/*
 * Holds the sample type whose downloaded size changed. The content, the session type and the
 * wall-clock creation time come from ContentEventBase.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.playback.sampling.SampleType;

import javax.annotation.Nonnull;

/**
 * Posted when the downloaded size of one sample type of a download changed.
 */
public class ContentEventDownloadUpdate extends ContentEventBase {
    private final SampleType mSampleType;

    public ContentEventDownloadUpdate(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
            @Nonnull final SampleType sampleType) {
        // The base class stamps the creation time here, when the event is built rather than when
        // it is posted.
        super(content, sessionType);
        mSampleType = sampleType;
    }

    @Nonnull
    public SampleType getSampleType() {
        return mSampleType;
    }
}
