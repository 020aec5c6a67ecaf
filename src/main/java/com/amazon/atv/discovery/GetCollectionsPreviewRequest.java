/*
 * Holds the parameters of a collections preview request: Builder collects them as public mutable
 * fields, and build freezes them into an object with final fields. The private constructor wraps
 * optional values in Guava Optional. It throws NullPointerException for a null in any of the six
 * required ones: version, decorationScheme, pageId, pageType, campaignContentList and sectionType.
 * equals, hashCode and toString read the same seventeen fields, which keeps equality and hashing
 * in step.
 */
package com.amazon.atv.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.concurrent.NotThreadSafe;

public class GetCollectionsPreviewRequest {
    /**
     * Fields can be set in any order and are checked only at build, and each build call makes a
     * new request from the values set at that moment.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String debugAttributeBranchInfoSubBranch;
        public String titleActionScheme;
        public String featureScheme;
        public String version;
        public String decorationScheme;
        public String pageId;
        public String debugAttributeBranchInfoBranch;
        public String pageType;
        public Mode debugAttributeBranchInfoMode;
        public String serviceToken;
        /**
         * The only value in the Builder that is neither a String nor an enum; the request keeps
         * this same ByteBuffer object rather than a copy.
         */
        public ByteBuffer campaignContentList;
        public String clientIpAddress;
        public DebugLevel debugLevel;
        public String dynamicFeatures;
        public String osLocale;
        public SectionType sectionType;
        public String variant;

        public GetCollectionsPreviewRequest build() {
            return new GetCollectionsPreviewRequest(this);
        }
    }


    /**
     * The required checks run in this order, so with version and pageId both null the exception
     * names version.
     */
    private GetCollectionsPreviewRequest(Builder builder) {
        // Optional fields left null in the builder become Optional.absent(), so none of them is
        // null after construction.
        debugAttributeBranchInfoSubBranch = Optional.fromNullable(builder.debugAttributeBranchInfoSubBranch);
        titleActionScheme = Optional.fromNullable(builder.titleActionScheme);
        featureScheme = Optional.fromNullable(builder.featureScheme);
        version = Preconditions.checkNotNull(builder.version,
                "Unexpected null field: version");
        decorationScheme = Preconditions.checkNotNull(builder.decorationScheme,
                "Unexpected null field: decorationScheme");
        pageId = Preconditions.checkNotNull(builder.pageId,
                "Unexpected null field: pageId");
        debugAttributeBranchInfoBranch = Optional.fromNullable(builder.debugAttributeBranchInfoBranch);
        pageType = Preconditions.checkNotNull(builder.pageType,
                "Unexpected null field: pageType");
        debugAttributeBranchInfoMode = Optional.fromNullable(builder.debugAttributeBranchInfoMode);
        serviceToken = Optional.fromNullable(builder.serviceToken);
        // The buffer is stored by reference, so later changes to its position, limit or content
        // made through any other reference show up in this request.
        campaignContentList = Preconditions.checkNotNull(builder.campaignContentList,
                "Unexpected null field: campaignContentList");
        clientIpAddress = Optional.fromNullable(builder.clientIpAddress);
        debugLevel = Optional.fromNullable(builder.debugLevel);
        dynamicFeatures = Optional.fromNullable(builder.dynamicFeatures);
        osLocale = Optional.fromNullable(builder.osLocale);
        sectionType = Preconditions.checkNotNull(builder.sectionType,
                "Unexpected null field: sectionType");
        variant = Optional.fromNullable(builder.variant);
    }

    /**
     * For campaignContentList, ByteBuffer.equals compares only the remaining bytes. Two requests
     * whose buffers hold the same remaining content are therefore equal even if the buffers differ
     * before their positions.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof GetCollectionsPreviewRequest)) {
            return false;
        }

        final GetCollectionsPreviewRequest rhs = (GetCollectionsPreviewRequest) o;

        return (Objects.equal(debugAttributeBranchInfoSubBranch, rhs.debugAttributeBranchInfoSubBranch)
                && Objects.equal(titleActionScheme, rhs.titleActionScheme)
                && Objects.equal(featureScheme, rhs.featureScheme)
                && Objects.equal(version, rhs.version)
                && Objects.equal(decorationScheme, rhs.decorationScheme)
                && Objects.equal(pageId, rhs.pageId)
                && Objects.equal(debugAttributeBranchInfoBranch, rhs.debugAttributeBranchInfoBranch)
                && Objects.equal(pageType, rhs.pageType)
                && Objects.equal(debugAttributeBranchInfoMode, rhs.debugAttributeBranchInfoMode)
                && Objects.equal(serviceToken, rhs.serviceToken)
                && Objects.equal(campaignContentList, rhs.campaignContentList)
                && Objects.equal(clientIpAddress, rhs.clientIpAddress)
                && Objects.equal(debugLevel, rhs.debugLevel)
                && Objects.equal(dynamicFeatures, rhs.dynamicFeatures)
                && Objects.equal(osLocale, rhs.osLocale)
                && Objects.equal(sectionType, rhs.sectionType)
                && Objects.equal(variant, rhs.variant));
    }

    /**
     * ByteBuffer.hashCode also depends on the remaining bytes, so reading from campaignContentList
     * after a request is put in a hash set or map changes its hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                debugAttributeBranchInfoSubBranch,
                titleActionScheme,
                featureScheme,
                version,
                decorationScheme,
                pageId,
                debugAttributeBranchInfoBranch,
                pageType,
                debugAttributeBranchInfoMode,
                serviceToken,
                campaignContentList,
                clientIpAddress,
                debugLevel,
                dynamicFeatures,
                osLocale,
                sectionType,
                variant);
    }

    /**
     * campaignContentList prints through the buffer's own toString, which for JDK buffers shows
     * position, limit and capacity rather than the bytes.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("debugAttributeBranchInfoSubBranch", debugAttributeBranchInfoSubBranch)
                .add("titleActionScheme", titleActionScheme)
                .add("featureScheme", featureScheme)
                .add("version", version)
                .add("decorationScheme", decorationScheme)
                .add("pageId", pageId)
                .add("debugAttributeBranchInfoBranch", debugAttributeBranchInfoBranch)
                .add("pageType", pageType)
                .add("debugAttributeBranchInfoMode", debugAttributeBranchInfoMode)
                .add("serviceToken", serviceToken)
                .add("campaignContentList", campaignContentList)
                .add("clientIpAddress", clientIpAddress)
                .add("debugLevel", debugLevel)
                .add("dynamicFeatures", dynamicFeatures)
                .add("osLocale", osLocale)
                .add("sectionType", sectionType)
                .add("variant", variant)
                .toString();
    }

    /**
     * Optional fields, none of them null after construction.
     */
    public final Optional<String> debugAttributeBranchInfoSubBranch;
    public final Optional<String> titleActionScheme;
    public final Optional<String> featureScheme;
    public final String version;
    public final String decorationScheme;
    public final String pageId;
    public final Optional<String> debugAttributeBranchInfoBranch;
    public final String pageType;
    public final Optional<Mode> debugAttributeBranchInfoMode;
    public final Optional<String> serviceToken;
    /**
     * Required and stored without an Optional wrapper, as are version, decorationScheme, pageId,
     * pageType and sectionType.
     */
    public final ByteBuffer campaignContentList;
    public final Optional<String> clientIpAddress;
    public final Optional<DebugLevel> debugLevel;
    public final Optional<String> dynamicFeatures;
    public final Optional<String> osLocale;
    public final SectionType sectionType;
    public final Optional<String> variant;
}
