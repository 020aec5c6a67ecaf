package com.amazon.avod.clickstream.page;

import com.amazon.avod.clickstream.util.ClickstreamDataUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builder for {@link PageInfo} objects.
 */
public class PageInfoBuilder {
    /**
     * Each field holds a reportable string rather than the typed value. Null means unset, and
     * unset fields are left out of the built map.
     */
    private String mPageType;
    private String mSubPageType;
    private String mPageTypeIDSource;
    private String mPageTypeID;

    /**
     * Private, so instances come only from the newBuilder factories.
     */
    private PageInfoBuilder() {
    }

    /**
     * Constructs a new {@link PageInfoBuilder} instance from an existing {@link PageInfo}.
     * @param pageInfo that will be copied from.
     * @return a new {@link PageInfoBuilder} bearing an identical copy of values from the specified
     * {@link PageInfo}.
     */
    public static PageInfoBuilder newBuilder(@Nonnull final PageInfo pageInfo) {
        return new PageInfoBuilder().copyFrom(pageInfo);
    }

    /**
     * Convenience method to construct a new {@link PageInfoBuilder} with only the given
     * {@link PageType}.
     *
     * @param pageType for the new builder, must not be null
     * @return the new {@link PageInfoBuilder} instance
     */
    public static PageInfoBuilder newBuilder(@Nonnull final PageType pageType) {
        return new PageInfoBuilder().withPageType(pageType);
    }

    /**
     * Builds and returns a new {@link PageInfo} from the values set on this builder.
     *
     * @return the newly constructed {@link PageInfo}, consisting of all set values; values which
     * were not set will be excluded from the result
     */
    public PageInfo build() {
        // warn if values exceed expected maxlengths
        ClickstreamDataUtils.warnLength(mSubPageType, "SubPageType", 40);
        // Only the sub page type (40 chars) and page type id (20 chars) are checked; page type and
        // id source get no length check.
        ClickstreamDataUtils.warnLength(mPageTypeID, "PageTypeID", 20);

        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

        // Add each value to the map that is set
        ClickstreamDataUtils.optAddValue(builder, "pageType", mPageType);
        // These keys must match the ones read in copyFrom, or a newBuilder(pageInfo) round trip
        // would lose the value.
        ClickstreamDataUtils.optAddValue(builder, "subPageType", mSubPageType);
        ClickstreamDataUtils.optAddValue(builder, "pageTypeIdSource", mPageTypeIDSource);
        ClickstreamDataUtils.optAddValue(builder, "pageTypeId", mPageTypeID);

        return new PageInfo(builder.build());
    }

    /**
     * Copies values from the specified {@link PageInfo} into this builder.
     *
     * @param pageInfo whose values will be copied. May not be null.
     * @return this builder.
     */
    public PageInfoBuilder copyFrom(@Nonnull final PageInfo pageInfo) {
        Preconditions.checkNotNull(pageInfo, "pageInfo");

        final ImmutableMap<String, String> map = pageInfo.getReportableData();
        // A key absent from the map yields null, so it stays unset. Every field is overwritten,
        // which discards anything set on this builder before the copy.
        mPageType         = map.get("pageType");
        mSubPageType      = map.get("subPageType");
        mPageTypeIDSource = map.get("pageTypeIdSource");
        mPageTypeID       = map.get("pageTypeId");

        return this;
    }

    /**
     * @param pageType the {@link PageType} to set. must not be null.
     * @return this PageInfoBuilder, to allow chaining
     */
    public PageInfoBuilder withPageType(@Nonnull final PageType pageType) {
        // Throws NullPointerException on a null pageType before any field changes.
        mPageType = Preconditions.checkNotNull(pageType).getReportableString();
        return this;
    }

    /**
     * @param pageTypeIDSource the pageTypeIDSource to set. may not be null.
     * @param pageTypeID the pageTypeID to set. may be null, however, if null is specified here,
     *                   the pageTypeID which has been previously set on the builder (if any) will be cleared.
     * @return this PageInfoBuilder, to allow chaining
     */
    public PageInfoBuilder withPageTypeId(@Nonnull final PageTypeIDSource pageTypeIDSource, @Nullable final String pageTypeID) {
        // The source is checked before either field is assigned, so a null source leaves both
        // unchanged. A null id clears any earlier id while the source stays set.
        mPageTypeIDSource = Preconditions.checkNotNull(pageTypeIDSource, "pageTypeIdSource").getReportableString();
        mPageTypeID = pageTypeID;
        return this;
    }

    /**
     * @param subPageType the subPageType to set. may be null.
     * @return this PageInfoBuilder, to allow chaining
     */
    public PageInfoBuilder withSubPageType(@Nullable final SubPageType subPageType) {
        // Passing null clears a previously set sub page type.
        mSubPageType = subPageType == null ? null : subPageType.getReportableString();
        return this;
    }
}
