package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Used within {@link VastNodeCreativeWrapper} to represent VAST element {@code Wrapper} */
public class VastWrapper implements VastAdData {
    private final VastAdSystem mAdSystem;
    /** Notice that it is not a tracking URI here but instead a tag URI */
    private final URI mVASTAdTagURI;
    private final List<URI> mErrors;
    /** URI list to redirect to a server counting an impression to the Ad in one creative element */
    private final List<URI> mImpressions;
    /** Information of the Ad to be shown */
    private final List<VastWrapperCreative> mCreatives;
    private final List<VastExtension> mExtensions;

    /**
     * Ad system, tag URI and impressions are required and fail with NullPointerException naming
     * the argument. Errors, creatives and extensions may be null and are returned as null by their
     * getters.
     */
    public VastWrapper(@Nonnull final VastAdSystem adSystem,
                       @Nonnull final URI vastAdTagURI,
                       @Nullable final List<URI> errors,
                       @Nonnull final List<URI> impressions,
                       @Nullable final List<VastWrapperCreative> creatives,
                       @Nullable final List<VastExtension> extensions) {
        this.mAdSystem = Preconditions.checkNotNull(adSystem, "adSystem");
        this.mVASTAdTagURI = Preconditions.checkNotNull(vastAdTagURI, "VASTAdTagURI");
        this.mErrors = errors;
        // An empty impressions list is accepted; only null is rejected.
        this.mImpressions = Preconditions.checkNotNull(impressions, "impressions");
        this.mCreatives = creatives;
        this.mExtensions = extensions;
    }

    @Nonnull
    @Override
    public VastAdSystem getAdSystem() {
        return mAdSystem;
    }

    @Nullable
    public List<VastWrapperCreative> getCreatives() {
        return mCreatives;
    }

    @Nullable
    @Override
    public List<URI> getErrors() {
        return mErrors;
    }

    /**
     * This getter carries no nullability annotation, but the constructor accepts null extensions,
     * so it can return null.
     */
    @Override
    public List<VastExtension> getExtensions() {
        return mExtensions;
    }

    @Nonnull
    @Override
    public List<URI> getImpressions() {
        return mImpressions;
    }

    @Nonnull
    public URI getVASTAdTagURI() {
        return mVASTAdTagURI;
    }
}
