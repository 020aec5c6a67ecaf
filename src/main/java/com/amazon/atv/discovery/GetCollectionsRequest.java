/*
 * Immutable value holding the parameters of a get-collections request, assembled through its
 * Builder. Six fields are required and checked in the constructor: pageSize, sectionType,
 * pageType, decorationScheme, startIndex and version. The other fourteen are wrapped in Optional,
 * so an unset builder value becomes Optional.absent(). equals, hashCode and toString each cover
 * all twenty fields, so two requests built from equal builder values are equal and hash alike.
 */
package com.amazon.atv.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.concurrent.NotThreadSafe;

public class GetCollectionsRequest {

    public final Optional<String> serviceToken;

    /**
     * Held as a String; the class does no numeric parsing or range check, so any non-null text is
     * accepted.
     */
    public final String pageSize;

    public final Optional<String> requestId;

    public final Optional<String> pageId;

    /**
     * The three debugAttributeBranchInfo fields are independent Optionals; the constructor does
     * not require them to be set together.
     */
    public final Optional<String> debugAttributeBranchInfoBranch;

    public final Optional<String> osLocale;

    /**
     * Required enum value; leaving it null in the builder makes the constructor throw.
     */
    public final SectionType sectionType;

    public final Optional<Mode> debugAttributeBranchInfoMode;

    public final Optional<String> featureScheme;

    public final Optional<String> pageReferenceId;

    public final Optional<String> clientIpAddress;

    public final Optional<String> debugAttributeBranchInfoSubBranch;

    public final String pageType;

    public final Optional<String> variant;

    public final Optional<String> dynamicFeatures;

    public final String decorationScheme;

    /**
     * Like pageSize, kept as text with no check that it holds a number.
     */
    public final String startIndex;

    public final Optional<DebugLevel> debugLevel;

    public final String version;

    public final Optional<String> titleActionScheme;


    /**
     * Builder values are read in field order, and the first missing required field throws
     * NullPointerException with a message naming that field. For example, a builder with
     * everything set except version fails at version, so no partly checked request escapes.
     */
    private GetCollectionsRequest(Builder builder) {

        // Optional.fromNullable maps null to Optional.absent(), so the optional fields of a built
        // request are never null themselves.
        serviceToken = Optional.fromNullable(builder.serviceToken);

        pageSize = Preconditions.checkNotNull(builder.pageSize, "Unexpected null field: pageSize");

        requestId = Optional.fromNullable(builder.requestId);

        pageId = Optional.fromNullable(builder.pageId);

        debugAttributeBranchInfoBranch = Optional.fromNullable(builder.debugAttributeBranchInfoBranch);

        osLocale = Optional.fromNullable(builder.osLocale);

        sectionType = Preconditions.checkNotNull(builder.sectionType, "Unexpected null field: sectionType");

        debugAttributeBranchInfoMode = Optional.fromNullable(builder.debugAttributeBranchInfoMode);

        featureScheme = Optional.fromNullable(builder.featureScheme);

        pageReferenceId = Optional.fromNullable(builder.pageReferenceId);

        clientIpAddress = Optional.fromNullable(builder.clientIpAddress);

        debugAttributeBranchInfoSubBranch = Optional.fromNullable(builder.debugAttributeBranchInfoSubBranch);

        pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");

        variant = Optional.fromNullable(builder.variant);

        dynamicFeatures = Optional.fromNullable(builder.dynamicFeatures);

        decorationScheme = Preconditions.checkNotNull(builder.decorationScheme, "Unexpected null field: decorationScheme");

        startIndex = Preconditions.checkNotNull(builder.startIndex, "Unexpected null field: startIndex");

        debugLevel = Optional.fromNullable(builder.debugLevel);

        version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");

        titleActionScheme = Optional.fromNullable(builder.titleActionScheme);
    }

    @Override
    public boolean equals(Object obj){
        if (obj == this) return true;
        if (!(obj instanceof GetCollectionsRequest)) return false;
        GetCollectionsRequest other = (GetCollectionsRequest) obj;
        // Compares all twenty fields. An Optional field matches when both sides are absent or both
        // hold equal values, so a request whose pageId is unset differs from one with any pageId.
        return Objects.equal(serviceToken, other.serviceToken)
                && Objects.equal(pageSize, other.pageSize)
                && Objects.equal(requestId, other.requestId)
                && Objects.equal(pageId, other.pageId)
                && Objects.equal(debugAttributeBranchInfoBranch, other.debugAttributeBranchInfoBranch)
                && Objects.equal(osLocale, other.osLocale)
                && Objects.equal(sectionType, other.sectionType)
                && Objects.equal(debugAttributeBranchInfoMode, other.debugAttributeBranchInfoMode)
                && Objects.equal(featureScheme, other.featureScheme)
                && Objects.equal(pageReferenceId, other.pageReferenceId)
                && Objects.equal(clientIpAddress, other.clientIpAddress)
                && Objects.equal(debugAttributeBranchInfoSubBranch, other.debugAttributeBranchInfoSubBranch)
                && Objects.equal(pageType, other.pageType)
                && Objects.equal(variant, other.variant)
                && Objects.equal(dynamicFeatures, other.dynamicFeatures)
                && Objects.equal(decorationScheme, other.decorationScheme)
                && Objects.equal(startIndex, other.startIndex)
                && Objects.equal(debugLevel, other.debugLevel)
                && Objects.equal(version, other.version)
                && Objects.equal(titleActionScheme, other.titleActionScheme);
    }

    @Override
    public int hashCode() {
        // Same field list as equals, so equal requests give equal hash codes; a field added to one
        // list has to be added to the other.
        return Objects.hashCode(
                serviceToken,
                pageSize,
                requestId,
                pageId,
                debugAttributeBranchInfoBranch,
                osLocale,
                sectionType,
                debugAttributeBranchInfoMode,
                featureScheme,
                pageReferenceId,
                clientIpAddress,
                debugAttributeBranchInfoSubBranch,
                pageType,
                variant,
                dynamicFeatures,
                decorationScheme,
                startIndex,
                debugLevel,
                version,
                titleActionScheme);
    }

    @Override
    public String toString() {
        // Optional fields print in Guava's Optional form, so unset values show as
        // Optional.absent() rather than null.
        return MoreObjects.toStringHelper(this)
                .add("serviceToken", serviceToken)
                .add("pageSize", pageSize)
                .add("requestId", requestId)
                .add("pageId", pageId)
                .add("debugAttributeBranchInfoBranch", debugAttributeBranchInfoBranch)
                .add("osLocale", osLocale)
                .add("sectionType", sectionType)
                .add("debugAttributeBranchInfoMode", debugAttributeBranchInfoMode)
                .add("featureScheme", featureScheme)
                .add("pageReferenceId", pageReferenceId)
                .add("clientIpAddress", clientIpAddress)
                .add("debugAttributeBranchInfoSubBranch", debugAttributeBranchInfoSubBranch)
                .add("pageType", pageType)
                .add("variant", variant)
                .add("dynamicFeatures", dynamicFeatures)
                .add("decorationScheme", decorationScheme)
                .add("startIndex", startIndex)
                .add("debugLevel", debugLevel)
                .add("version", version)
                .add("titleActionScheme", titleActionScheme)
                .toString();
    }


    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String serviceToken;

        /**
         * Required by the constructor, as are sectionType, pageType, decorationScheme, startIndex
         * and version.
         */
        public String pageSize;

        public String requestId;

        public String pageId;

        public String debugAttributeBranchInfoBranch;

        public String osLocale;

        public SectionType sectionType;

        /**
         * Becomes Optional<Mode> on the request; null means absent.
         */
        public Mode debugAttributeBranchInfoMode;

        public String featureScheme;

        public String pageReferenceId;

        public String clientIpAddress;

        public String debugAttributeBranchInfoSubBranch;

        public String pageType;

        public String variant;

        public String dynamicFeatures;

        public String decorationScheme;

        public String startIndex;

        public DebugLevel debugLevel;

        public String version;

        public String titleActionScheme;


        /**
         * Throws NullPointerException if any of the six required fields is still null; otherwise
         * returns a new request each time.
         */
        public GetCollectionsRequest build() {
            return new GetCollectionsRequest(this);
        }
    }
}
