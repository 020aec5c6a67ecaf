package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A chain of {@link StreamingBitrateSelectionComponent}s used as one: each component gets the
 * quality the one before it selected, and the last one's choice is the set's.
 */
public class StreamingBitrateSelectionComponentSet implements StreamingBitrateSelectionComponent {
    /**
     * A set without components: it keeps the quality it is given.
     */
    public static final StreamingBitrateSelectionComponentSet EMPTY_SET =
            new StreamingBitrateSelectionComponentSet(ImmutableList.<StreamingBitrateSelectionComponent>of());

    private final ImmutableList<StreamingBitrateSelectionComponent> mComponents;

    public StreamingBitrateSelectionComponentSet(@Nonnull final List<StreamingBitrateSelectionComponent> components) {
        mComponents = ImmutableList.copyOf(Preconditions.checkNotNull(components, "components"));
    }

    @Override
    public void initialize(final ContentSessionContext sessionContext) {
        for (final StreamingBitrateSelectionComponent component : mComponents) {
            component.initialize(sessionContext);
        }
    }

    @Override
    public QualityLevel selectQuality(@Nonnull final StreamingBitrateSelectionState state,
            @Nonnull final QualityLevel selectedQualityLevel) {
        QualityLevel qualityLevel = selectedQualityLevel;
        for (final StreamingBitrateSelectionComponent component : mComponents) {
            qualityLevel = component.selectQuality(state, qualityLevel);
        }
        return qualityLevel;
    }
}
