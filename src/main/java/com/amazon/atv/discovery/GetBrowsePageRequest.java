/*
 * Collects the parameters of a browse page request in a mutable Builder and freezes them into an
 * object with final public fields. Callers set Builder fields directly and then call build. The
 * constructor wraps each optional value in a Guava Optional and throws NullPointerException for a
 * null in any of the four required fields: decorationScheme, pageId, pageType and version. equals,
 * hashCode and toString all walk the same twenty fields, so two requests built from the same
 * values compare equal and hash alike.
 */
package com.amazon.atv.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Every field is final and set once in the private constructor, so the Builder is the only way to
 * make an instance.
 */
public class GetBrowsePageRequest {
    /**
     * Fields are public and unchecked until build runs, so a Builder may be filled in any order
     * and reused; each build call reads the values held at that moment into a new request.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String featureScheme;
        public String sort;
        public String decorationScheme;
        public String variant;
        public Mode debugAttributeBranchInfoMode;
        public String debugAttributeBranchInfoSubBranch;
        public String debugAttributeBranchInfoBranch;
        public String requestId;
        public String serviceToken;
        public String pageId;
        public String clientIpAddress;
        public String dynamicFeatures;
        public String pageSize;
        public String pageType;
        public String osLocale;
        public String filters;
        public String startIndex;
        public DebugLevel debugLevel;
        public String version;
        public String titleActionScheme;

        /**
         * Optional fields still null here become Optional.absent() in the result, while a null
         * required field makes the constructor throw NullPointerException.
         */
        public GetBrowsePageRequest build() {
            return new GetBrowsePageRequest(this);
        }
    }


    /**
     * The required checks run in this order, so only the first missing field is reported: with
     * decorationScheme and pageId both null, the message names decorationScheme.
     */
    private GetBrowsePageRequest(Builder builder) {
        // fromNullable turns null into Optional.absent() and any other value into
        // Optional.of(value), so no optional field of a built request is null.
        featureScheme = Optional.fromNullable(builder.featureScheme);
        sort = Optional.fromNullable(builder.sort);
        // Required values are stored as plain Strings rather than Optionals, so code reading
        // decorationScheme, pageId, pageType or version needs no isPresent check.
        decorationScheme = Preconditions.checkNotNull(builder.decorationScheme,
                "Unexpected null field: decorationScheme");
        variant = Optional.fromNullable(builder.variant);
        debugAttributeBranchInfoMode = Optional.fromNullable(builder.debugAttributeBranchInfoMode);
        debugAttributeBranchInfoSubBranch = Optional.fromNullable(builder.debugAttributeBranchInfoSubBranch);
        debugAttributeBranchInfoBranch = Optional.fromNullable(builder.debugAttributeBranchInfoBranch);
        requestId = Optional.fromNullable(builder.requestId);
        serviceToken = Optional.fromNullable(builder.serviceToken);
        pageId = Preconditions.checkNotNull(builder.pageId, "Unexpected null field: pageId");
        clientIpAddress = Optional.fromNullable(builder.clientIpAddress);
        dynamicFeatures = Optional.fromNullable(builder.dynamicFeatures);
        pageSize = Optional.fromNullable(builder.pageSize);
        pageType = Preconditions.checkNotNull(builder.pageType,
                "Unexpected null field: pageType");
        osLocale = Optional.fromNullable(builder.osLocale);
        filters = Optional.fromNullable(builder.filters);
        startIndex = Optional.fromNullable(builder.startIndex);
        debugLevel = Optional.fromNullable(builder.debugLevel);
        version = Preconditions.checkNotNull(builder.version,
                "Unexpected null field: version");
        titleActionScheme = Optional.fromNullable(builder.titleActionScheme);
    }

    /**
     * Compares all twenty fields with Objects.equal, with optional fields compared as Optionals.
     * Two requests that both left sort unset are equal, but one with sort "a" and one without are
     * not.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(o instanceof GetBrowsePageRequest)) {
            return false;
        }

        final GetBrowsePageRequest rhs = (GetBrowsePageRequest) o;

        return (Objects.equal(featureScheme, rhs.featureScheme)
                && Objects.equal(sort, rhs.sort)
                && Objects.equal(decorationScheme, rhs.decorationScheme)
                && Objects.equal(variant, rhs.variant)
                && Objects.equal(debugAttributeBranchInfoMode, rhs.debugAttributeBranchInfoMode)
                && Objects.equal(debugAttributeBranchInfoSubBranch, rhs.debugAttributeBranchInfoSubBranch)
                && Objects.equal(debugAttributeBranchInfoBranch, rhs.debugAttributeBranchInfoBranch)
                && Objects.equal(requestId, rhs.requestId)
                && Objects.equal(serviceToken, rhs.serviceToken)
                && Objects.equal(pageId, rhs.pageId)
                && Objects.equal(clientIpAddress, rhs.clientIpAddress)
                && Objects.equal(dynamicFeatures, rhs.dynamicFeatures)
                && Objects.equal(pageSize, rhs.pageSize)
                && Objects.equal(pageType, rhs.pageType)
                && Objects.equal(osLocale, rhs.osLocale)
                && Objects.equal(filters, rhs.filters)
                && Objects.equal(startIndex, rhs.startIndex)
                && Objects.equal(debugLevel, rhs.debugLevel)
                && Objects.equal(version, rhs.version)
                && Objects.equal(titleActionScheme, rhs.titleActionScheme));
    }

    /**
     * Hashes exactly the fields equals compares, which keeps equal requests on equal hash codes;
     * adding a field to one method but not the other breaks that rule.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                featureScheme,
                sort,
                decorationScheme,
                variant,
                debugAttributeBranchInfoMode,
                debugAttributeBranchInfoSubBranch,
                debugAttributeBranchInfoBranch,
                requestId,
                serviceToken,
                pageId,
                clientIpAddress,
                dynamicFeatures,
                pageSize,
                pageType,
                osLocale,
                filters,
                startIndex,
                debugLevel,
                version,
                titleActionScheme);
    }

    @Override
    public String toString() {
        // Optional fields print as Optional.absent() or Optional.of(value), and required ones
        // print as the plain string.
        return MoreObjects.toStringHelper(this)
                .add("featureScheme", featureScheme)
                .add("sort", sort)
                .add("decorationScheme", decorationScheme)
                .add("variant", variant)
                .add("debugAttributeBranchInfoMode", debugAttributeBranchInfoMode)
                .add("debugAttributeBranchInfoSubBranch", debugAttributeBranchInfoSubBranch)
                .add("debugAttributeBranchInfoBranch", debugAttributeBranchInfoBranch)
                .add("requestId", requestId)
                .add("serviceToken", serviceToken)
                .add("pageId", pageId)
                .add("clientIpAddress", clientIpAddress)
                .add("dynamicFeatures", dynamicFeatures)
                .add("pageSize", pageSize)
                .add("pageType", pageType)
                .add("osLocale", osLocale)
                .add("filters", filters)
                .add("startIndex", startIndex)
                .add("debugLevel", debugLevel)
                .add("version", version)
                .add("titleActionScheme", titleActionScheme)
                .toString();
    }


    /**
     * Optional fields, none of them null after construction; absent means the builder left that
     * value null.
     */
    public final Optional<String> featureScheme;
    public final Optional<String> sort;
    public final String decorationScheme;
    public final Optional<String> variant;
    public final Optional<Mode> debugAttributeBranchInfoMode;
    public final Optional<String> debugAttributeBranchInfoSubBranch;
    public final Optional<String> debugAttributeBranchInfoBranch;
    public final Optional<String> requestId;
    public final Optional<String> serviceToken;
    public final String pageId;
    public final Optional<String> clientIpAddress;
    public final Optional<String> dynamicFeatures;
    public final Optional<String> pageSize;
    public final String pageType;
    public final Optional<String> osLocale;
    public final Optional<String> filters;
    public final Optional<String> startIndex;
    public final Optional<DebugLevel> debugLevel;
    public final String version;
    public final Optional<String> titleActionScheme;
}
