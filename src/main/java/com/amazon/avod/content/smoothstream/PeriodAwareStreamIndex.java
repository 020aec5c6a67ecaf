package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.PeriodView;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

import javax.annotation.Nonnull;

/**
 * A stream index that spans several periods and keeps a {@link PeriodView} of them, which carries
 * over when the index is refreshed.
 */
public interface PeriodAwareStreamIndex extends StreamIndex {
    /**
     * Lays the stream's periods out again against the given view.
     */
    void applyPeriodView(@Nonnull PeriodView periodView) throws ContentException;

    @Nonnull
    PeriodView getPeriodView();
}
