package com.amazon.avod.content.smoothstream.quality.override;

import android.widget.Spinner;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An override picker that picks the allowed video bitrate chosen by the user in a spinner: its
 * selected position counts from the lowest bitrate up. With nothing selected, the quality picked
 * before this component is kept.
 */
public class UserControlledQualityPicker extends OverrideQualityPickerBase {
    private final Spinner mQualitySelector;

    public UserControlledQualityPicker(final QualityLevelClamperFactory clamperFactory,
            @Nonnull final Spinner qualitySelector) {
        super(clamperFactory);
        mQualitySelector = Preconditions.checkNotNull(qualitySelector, "qualitySelector");
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState context, final QualityLevel defaultQuality) {
        final int position = mQualitySelector.getSelectedItemPosition();
        if (position < 0) {
            return defaultQuality;
        }
        return mFilteredSortedVideoQualityLevels[Math.min(position, mFilteredSortedVideoQualityLevels.length - 1)];
    }
}
