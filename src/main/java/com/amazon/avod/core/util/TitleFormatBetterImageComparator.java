package com.amazon.avod.core.util;

import com.amazon.avod.core.ImageLink;
import com.amazon.avod.core.TitleFormat;
import com.amazon.avod.util.compare.NullSafeComparator;

import java.util.Comparator;

/**
 * Comparator, which determines which {@link TitleFormat} has the "better" preferred image.
 */
public class TitleFormatBetterImageComparator extends NullSafeComparator<TitleFormat> {

    // Known format types in ascending order; unknown format types are ordered after all of them.
    private static final String[] FORMAT_PREFERENCES = new String[] { "SD", "HD" };

    /**
     * Any two non-null images tie, so this compares only whether each format has a preferred
     * image. Null versus non-null ordering comes from NullSafeComparator.
     */
    private final Comparator<ImageLink> mPreferNonNullImageComparator = new NullSafeComparator<ImageLink>() {
        @Override
        protected int compareNonNull(ImageLink image1, ImageLink image2) {
             /*
              * For our purposes, we don't particularly care what is contained in URL, we simply want to compare
              * we have a value or we don't.
              */
           return 0;
        }
    };

    /**
     * SD gives 1 and HD gives 2. Any other type, including null, runs off the end of the loop and
     * gives 3.
     */
    private int lookupFormatPreferenceValue(final String formatType) {
        int result = 1;
        for (final String type : FORMAT_PREFERENCES) {
            if (type.equals(formatType)) {
                break;
            }
            result++;
        }
        return result;
    }

    @Override
    protected int compareNonNull(final TitleFormat arg0, final TitleFormat arg1) {
        // Image presence outranks format type.
        final int comparison = mPreferNonNullImageComparator.compare(arg0.getPreferredImage(), arg1.getPreferredImage());
        // Format type only breaks ties. For example, SD versus HD gives 1 - 2 = -1, so SD sorts
        // first.
        if (comparison == 0) {
            // Images are equal just rely on the format type
            return lookupFormatPreferenceValue(arg0.getFormatType()) - lookupFormatPreferenceValue(arg1.getFormatType());
        }
        return comparison;
    }
}
