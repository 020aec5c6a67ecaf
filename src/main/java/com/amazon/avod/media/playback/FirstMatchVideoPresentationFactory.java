package com.amazon.avod.media.playback;

import com.amazon.avod.playback.sye.SyeVideoPresentationFactory;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The {@link VideoPresentationFactory} implementation normally that {@link Inject}d by-default.
 * Clients: to create this, simply depend on
 * {@link VideoPresentationFactory} interface, and this instance is
 * what you'll receive. Through the modular setup, other implementations
 * could be produced, but the remainder of the system should continue to operate
 * normally.
 *
 */
@Singleton
public class FirstMatchVideoPresentationFactory implements VideoPresentationFactory {
    /**
     * Factories tried in turn when the Sye factory produces no presentation.
     */
    private final Set<VideoPresentationFactory> mFactories;

    private final VideoPresentationFactory mSyeFactory;
   
    /**
     * Do not call this.
     * Just have it injected.
     * @param sye the factory tried first
     * @param factories the factories
     */
    @Inject
    public FirstMatchVideoPresentationFactory(final SyeVideoPresentationFactory sye,
                                              final Set<VideoPresentationFactory> factories) {

        mFactories = factories;
        mSyeFactory = sye;
    }

    @Override
    public VideoPresentation newVideoPresentation(@Nonnull final VideoSpecification spec, @Nullable final File storagePath, @Nonnull final VideoOptions vidOpts) {
        // Only storagePath may be null; it is passed through to every factory unchecked.
        Preconditions.checkNotNull(spec, "videoSpecification");
        Preconditions.checkNotNull(vidOpts, "videoOptions");

        // The Sye factory always gets the first chance, ahead of every factory in the set, and a
        // non-null result from it ends the search.
        VideoPresentation output = mSyeFactory.newVideoPresentation(spec, storagePath, vidOpts);
        if (output != null) {
            return output;
        }

        // Order follows the injected Set's iteration order, which this class does not control; the
        // first factory returning non-null wins.
        for (final VideoPresentationFactory factory : mFactories) {
            output = factory.newVideoPresentation(spec, storagePath, vidOpts);
            if (output != null) {
                return output;
            }
        }

        // Returns null when every factory declines, so callers must handle a missing presentation.
        DLog.errorf("Unable to create VideoPresentation for spec: %s", spec);
        return null;
    }
}
