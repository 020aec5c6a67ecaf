/*
 * Holds the parameters of a landing page request as an immutable value. Callers set the public
 * fields of the mutable Builder and call build(). build() copies the fields, wraps the optional
 * ones in Guava Optional, and throws NullPointerException if version, decorationScheme or pageType
 * is null. equals, hashCode and toString cover all 17 fields alike, so requests built from the
 * same Builder contents are equal and hash alike.
 */
package com.amazon.atv.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.concurrent.NotThreadSafe;

public class GetLandingPageRequest {

    /**
     * Each Optional field is never null; a null Builder field becomes Optional.absent().
     */
    public final Optional<String> requestId;
    public final Optional<String> featureScheme;
    public final Optional<String> titleActionScheme;
    /**
     * pageId is optional here and there is no sectionType field, whereas GetItemsRequest requires
     * both.
     */
    public final Optional<String> pageId;
    public final Optional<String> debugAttributeBranchInfoSubBranch;
    public final Optional<String> filters;
    /**
     * version, decorationScheme and pageType are the only required fields and are stored
     * unwrapped.
     */
    public final String version;
    public final Optional<DebugLevel> debugLevel;
    public final String decorationScheme;
    public final Optional<String> variant;
    public final Optional<String> clientIpAddress;
    public final String pageType;
    public final Optional<String> dynamicFeatures;
    public final Optional<String> osLocale;
    public final Optional<String> serviceToken;
    public final Optional<String> debugAttributeBranchInfoBranch;
    public final Optional<Mode> debugAttributeBranchInfoMode;

    /**
     * Checks run in the order version, decorationScheme, pageType. A Builder with only pageType
     * set fails with "Unexpected null field: version"; one with version and pageType set fails on
     * decorationScheme.
     */
    private GetLandingPageRequest(final Builder builder) {
        requestId = Optional.fromNullable(builder.requestId);
        featureScheme = Optional.fromNullable(builder.featureScheme);
        titleActionScheme = Optional.fromNullable(builder.titleActionScheme);
        pageId = Optional.fromNullable(builder.pageId);
        debugAttributeBranchInfoSubBranch = Optional.fromNullable(builder.debugAttributeBranchInfoSubBranch);
        filters = Optional.fromNullable(builder.filters);
        version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        debugLevel = Optional.fromNullable(builder.debugLevel);
        decorationScheme = Preconditions.checkNotNull(builder.decorationScheme, "Unexpected null field: decorationScheme");
        variant = Optional.fromNullable(builder.variant);
        clientIpAddress = Optional.fromNullable(builder.clientIpAddress);
        pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");
        dynamicFeatures = Optional.fromNullable(builder.dynamicFeatures);
        osLocale = Optional.fromNullable(builder.osLocale);
        serviceToken = Optional.fromNullable(builder.serviceToken);
        debugAttributeBranchInfoBranch = Optional.fromNullable(builder.debugAttributeBranchInfoBranch);
        debugAttributeBranchInfoMode = Optional.fromNullable(builder.debugAttributeBranchInfoMode);
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity shortcut before the 17 comparisons; instanceof also rejects null.
        if (obj == this)
            return true;
        if (!(obj instanceof GetLandingPageRequest))
            return false;
        final GetLandingPageRequest other = (GetLandingPageRequest) obj;
        // An absent and a present optional never compare equal. A request with pageId set
        // therefore differs from one without it, even if every other field matches.
        return Objects.equal(this.requestId, other.requestId)
                && Objects.equal(this.featureScheme, other.featureScheme)
                && Objects.equal(this.titleActionScheme, other.titleActionScheme)
                && Objects.equal(this.pageId, other.pageId)
                && Objects.equal(this.debugAttributeBranchInfoSubBranch, other.debugAttributeBranchInfoSubBranch)
                && Objects.equal(this.filters, other.filters)
                && Objects.equal(this.version, other.version)
                && Objects.equal(this.debugLevel, other.debugLevel)
                && Objects.equal(this.decorationScheme, other.decorationScheme)
                && Objects.equal(this.variant, other.variant)
                && Objects.equal(this.clientIpAddress, other.clientIpAddress)
                && Objects.equal(this.pageType, other.pageType)
                && Objects.equal(this.dynamicFeatures, other.dynamicFeatures)
                && Objects.equal(this.osLocale, other.osLocale)
                && Objects.equal(this.serviceToken, other.serviceToken)
                && Objects.equal(this.debugAttributeBranchInfoBranch, other.debugAttributeBranchInfoBranch)
                && Objects.equal(this.debugAttributeBranchInfoMode, other.debugAttributeBranchInfoMode);
    }

    @Override
    public int hashCode() {
        // Hashes the same 17 fields equals compares, so equal requests hash alike; a new field has
        // to be added to equals, hashCode and toString together.
        return Objects.hashCode(requestId, featureScheme, titleActionScheme, pageId, debugAttributeBranchInfoSubBranch, filters, version, debugLevel, decorationScheme,
                variant, clientIpAddress, pageType, dynamicFeatures, osLocale, serviceToken, debugAttributeBranchInfoBranch, debugAttributeBranchInfoMode);
    }

    @Override
    public String toString() {
        // Absent optionals print as Optional.absent(), which shows which optional values were
        // unset.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("featureScheme", featureScheme)
                .add("titleActionScheme", titleActionScheme)
                .add("pageId", pageId)
                .add("debugAttributeBranchInfoSubBranch", debugAttributeBranchInfoSubBranch)
                .add("filters", filters)
                .add("version", version)
                .add("debugLevel", debugLevel)
                .add("decorationScheme", decorationScheme)
                .add("variant", variant)
                .add("clientIpAddress", clientIpAddress)
                .add("pageType", pageType)
                .add("dynamicFeatures", dynamicFeatures)
                .add("osLocale", osLocale)
                .add("serviceToken", serviceToken)
                .add("debugAttributeBranchInfoBranch", debugAttributeBranchInfoBranch)
                .add("debugAttributeBranchInfoMode", debugAttributeBranchInfoMode)
                .toString();
    }

    /**
     * Unsynchronised and mutable. All fields start null, which build() treats as absent for
     * optional fields and as an error for the three required ones.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String requestId;
        public String featureScheme;
        public String titleActionScheme;
        public String pageId;
        public String debugAttributeBranchInfoSubBranch;
        public String filters;
        public String version;
        public DebugLevel debugLevel;
        public String decorationScheme;
        public String variant;
        public String clientIpAddress;
        public String pageType;
        public String dynamicFeatures;
        public String osLocale;
        public String serviceToken;
        public String debugAttributeBranchInfoBranch;
        public Mode debugAttributeBranchInfoMode;

        /**
         * Each call builds a fresh request from the current field values, so later changes to the
         * Builder do not affect requests already built.
         */
        public GetLandingPageRequest build() {
            return new GetLandingPageRequest(this);
        }
    }
}
