/*
 * Holds the parameters of an items request as an immutable value built from a mutable Builder. A
 * caller fills the Builder's public fields and calls build(). The private constructor then copies
 * each field, wraps the optional ones in Guava Optional, and rejects nulls in the five required
 * ones. equals, hashCode and toString all cover the same 21 fields, so two requests built from
 * identical Builder contents compare equal and hash alike.
 */
package com.amazon.atv.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.concurrent.NotThreadSafe;

public class GetItemsRequest {

    /**
     * Optional fields are never null themselves: an unset Builder field becomes Optional.absent(),
     * so callers test isPresent() rather than comparing with null.
     */
    public final Optional<String> serviceToken;
    public final Optional<String> dynamicFeatures;
    public final Optional<DebugLevel> debugLevel;
    /**
     * startIndex and pageSize are kept as strings; nothing here checks that they hold numbers or
     * lie in any range.
     */
    public final Optional<String> startIndex;
    public final Optional<String> debugAttributeBranchInfoBranch;
    public final Optional<Mode> debugAttributeBranchInfoMode;
    /**
     * pageType, version, decorationScheme, pageId and sectionType are the required fields; they
     * are stored unwrapped and are non-null in every built instance.
     */
    public final String pageType;
    public final Optional<String> debugAttributeBranchInfoSubBranch;
    public final Optional<String> featureScheme;
    public final Optional<String> titleActionScheme;
    public final String version;
    public final Optional<String> sort;
    public final Optional<String> variant;
    public final String decorationScheme;
    public final Optional<String> requestId;
    public final String pageId;
    public final SectionType sectionType;
    public final Optional<String> clientIpAddress;
    public final Optional<String> filters;
    public final Optional<String> pageSize;
    public final Optional<String> osLocale;

    /**
     * Builder values are read once here, so reassigning a Builder field after build() does not
     * change an existing request. The checks run in field order: a Builder with only pageType set
     * fails with "Unexpected null field: version", and one that also has version fails on
     * decorationScheme.
     */
    private GetItemsRequest(final Builder builder) {
        serviceToken = Optional.fromNullable(builder.serviceToken);
        dynamicFeatures = Optional.fromNullable(builder.dynamicFeatures);
        debugLevel = Optional.fromNullable(builder.debugLevel);
        startIndex = Optional.fromNullable(builder.startIndex);
        debugAttributeBranchInfoBranch = Optional.fromNullable(builder.debugAttributeBranchInfoBranch);
        debugAttributeBranchInfoMode = Optional.fromNullable(builder.debugAttributeBranchInfoMode);
        pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");
        debugAttributeBranchInfoSubBranch = Optional.fromNullable(builder.debugAttributeBranchInfoSubBranch);
        featureScheme = Optional.fromNullable(builder.featureScheme);
        titleActionScheme = Optional.fromNullable(builder.titleActionScheme);
        version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        sort = Optional.fromNullable(builder.sort);
        variant = Optional.fromNullable(builder.variant);
        decorationScheme = Preconditions.checkNotNull(builder.decorationScheme, "Unexpected null field: decorationScheme");
        requestId = Optional.fromNullable(builder.requestId);
        pageId = Preconditions.checkNotNull(builder.pageId, "Unexpected null field: pageId");
        sectionType = Preconditions.checkNotNull(builder.sectionType, "Unexpected null field: sectionType");
        clientIpAddress = Optional.fromNullable(builder.clientIpAddress);
        filters = Optional.fromNullable(builder.filters);
        pageSize = Optional.fromNullable(builder.pageSize);
        osLocale = Optional.fromNullable(builder.osLocale);
    }

    @Override
    public boolean equals(final Object obj) {
        // The identity check skips the 21 field comparisons; instanceof also returns false for
        // null.
        if (obj == this)
            return true;
        if (!(obj instanceof GetItemsRequest))
            return false;
        final GetItemsRequest other = (GetItemsRequest) obj;
        // Optional fields compare by presence and contained value, so an absent field equals only
        // another absent one. For example, two requests differing only in whether sort is set are
        // unequal.
        return Objects.equal(this.serviceToken, other.serviceToken)
                && Objects.equal(this.dynamicFeatures, other.dynamicFeatures)
                && Objects.equal(this.debugLevel, other.debugLevel)
                && Objects.equal(this.startIndex, other.startIndex)
                && Objects.equal(this.debugAttributeBranchInfoBranch, other.debugAttributeBranchInfoBranch)
                && Objects.equal(this.debugAttributeBranchInfoMode, other.debugAttributeBranchInfoMode)
                && Objects.equal(this.pageType, other.pageType)
                && Objects.equal(this.debugAttributeBranchInfoSubBranch, other.debugAttributeBranchInfoSubBranch)
                && Objects.equal(this.featureScheme, other.featureScheme)
                && Objects.equal(this.titleActionScheme, other.titleActionScheme)
                && Objects.equal(this.version, other.version)
                && Objects.equal(this.sort, other.sort)
                && Objects.equal(this.variant, other.variant)
                && Objects.equal(this.decorationScheme, other.decorationScheme)
                && Objects.equal(this.requestId, other.requestId)
                && Objects.equal(this.pageId, other.pageId)
                && Objects.equal(this.sectionType, other.sectionType)
                && Objects.equal(this.clientIpAddress, other.clientIpAddress)
                && Objects.equal(this.filters, other.filters)
                && Objects.equal(this.pageSize, other.pageSize)
                && Objects.equal(this.osLocale, other.osLocale);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping the equals/hashCode contract. A new
        // field has to be added to equals, hashCode and toString together.
        return Objects.hashCode(serviceToken, dynamicFeatures, debugLevel, startIndex, debugAttributeBranchInfoBranch, debugAttributeBranchInfoMode, pageType, debugAttributeBranchInfoSubBranch,
                featureScheme, titleActionScheme, version, sort, variant, decorationScheme, requestId, pageId, sectionType, clientIpAddress, filters, pageSize, osLocale);
    }

    @Override
    public String toString() {
        // Absent optionals print as Optional.absent(), so the output shows which optional fields
        // were unset; clientIpAddress and serviceToken are printed with the rest.
        return MoreObjects.toStringHelper(this)
                .add("serviceToken", serviceToken)
                .add("dynamicFeatures", dynamicFeatures)
                .add("debugLevel", debugLevel)
                .add("startIndex", startIndex)
                .add("debugAttributeBranchInfoBranch", debugAttributeBranchInfoBranch)
                .add("debugAttributeBranchInfoMode", debugAttributeBranchInfoMode)
                .add("pageType", pageType)
                .add("debugAttributeBranchInfoSubBranch", debugAttributeBranchInfoSubBranch)
                .add("featureScheme", featureScheme)
                .add("titleActionScheme", titleActionScheme)
                .add("version", version)
                .add("sort", sort)
                .add("variant", variant)
                .add("decorationScheme", decorationScheme)
                .add("requestId", requestId)
                .add("pageId", pageId)
                .add("sectionType", sectionType)
                .add("clientIpAddress", clientIpAddress)
                .add("filters", filters)
                .add("pageSize", pageSize)
                .add("osLocale", osLocale)
                .toString();
    }

    /**
     * Mutable, unsynchronised holder whose public fields are assigned directly. Every field starts
     * null, which build() treats as absent for optional fields and as an error for required ones.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String dynamicFeatures;
        public DebugLevel debugLevel;
        public String startIndex;
        public String debugAttributeBranchInfoBranch;
        public Mode debugAttributeBranchInfoMode;
        public String pageType;
        public String debugAttributeBranchInfoSubBranch;
        public String featureScheme;
        public String titleActionScheme;
        public String version;
        public String sort;
        public String variant;
        public String decorationScheme;
        public String requestId;
        public String pageId;
        public SectionType sectionType;
        public String clientIpAddress;
        public String filters;
        public String pageSize;
        public String osLocale;
        public String serviceToken;

        /**
         * May be called more than once; each call creates a new request from the current field
         * values and throws NullPointerException if a required field is still null.
         */
        public GetItemsRequest build() {
            return new GetItemsRequest(this);
        }
    }
}
