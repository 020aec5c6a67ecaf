/*
 * Immutable set of parameters for a sections request: version, pageType and sectionTypes are
 * required, and fifteen others are optional. Callers assign the Builder's public fields and call
 * build(). The constructor wraps each optional value in a Guava Optional, absent when null, and
 * throws NullPointerException for a missing required one. The class extends nothing, so equals,
 * hashCode and toString each cover all eighteen fields directly. A new field has to be added to
 * the Builder, the constructor and all three of those methods, or equality and hashing drift
 * apart.
 */
package com.amazon.atv.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Builder: {@link GetSectionsRequest.Builder}
 */
public class GetSectionsRequest  {
    //IMMUTABLE
    public final Optional<DebugLevel> debugLevel;
    /**
     * The map is an ImmutableMap, so a built request's section parameters cannot be changed
     * through this reference.
     */
    public final Optional<ImmutableMap<String, String>> sectionParams;
    public final Optional<String> requestId;
    public final Optional<String> pageId;
    public final Optional<String> debugAttributeBranchInfoBranch;
    public final Optional<String> variant;
    public final Optional<Mode> debugAttributeBranchInfoMode;
    public final Optional<String> featureScheme;
    public final Optional<String> serviceToken;
    public final Optional<String> osLocale;
    public final Optional<String> clientIpAddress;
    /**
     * Required, but any non-null string is accepted, including an empty one; no format is checked.
     */
    public final String version;
    public final Optional<String> debugAttributeBranchInfoSubBranch;
    public final Optional<String> decorationScheme;
    public final Optional<String> dynamicFeatures;
    public final Optional<String> titleActionScheme;
    public final String pageType;
    /**
     * An empty list passes the null check, so a request may name no section types at all.
     */
    public final ImmutableList<SectionType> sectionTypes;

    private GetSectionsRequest(@Nonnull final Builder builder) {
        // Example: with builder.debugLevel left null this becomes Optional.absent(); with a value
        // set it becomes Optional.of that value.
        debugLevel = Optional.fromNullable(builder.debugLevel);
        sectionParams = Optional.fromNullable(builder.sectionParams);
        requestId = Optional.fromNullable(builder.requestId);
        pageId = Optional.fromNullable(builder.pageId);
        debugAttributeBranchInfoBranch = Optional.fromNullable(builder.debugAttributeBranchInfoBranch);
        variant = Optional.fromNullable(builder.variant);
        debugAttributeBranchInfoMode = Optional.fromNullable(builder.debugAttributeBranchInfoMode);
        featureScheme = Optional.fromNullable(builder.featureScheme);
        serviceToken = Optional.fromNullable(builder.serviceToken);
        osLocale = Optional.fromNullable(builder.osLocale);
        clientIpAddress = Optional.fromNullable(builder.clientIpAddress);
        // The required fields are checked in the order version, pageType, sectionTypes, so the
        // exception names the first one missing.
        version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        debugAttributeBranchInfoSubBranch = Optional.fromNullable(builder.debugAttributeBranchInfoSubBranch);
        decorationScheme = Optional.fromNullable(builder.decorationScheme);
        dynamicFeatures = Optional.fromNullable(builder.dynamicFeatures);
        titleActionScheme = Optional.fromNullable(builder.titleActionScheme);
        pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");
        sectionTypes = Preconditions.checkNotNull(builder.sectionTypes, "Unexpected null field: sectionTypes");
    }

    public boolean equals(final Object obj) {  
        if(obj == this) { 
            return true;
        } else if(!(obj instanceof GetSectionsRequest)) {
            return false;
        }
        
        final GetSectionsRequest rhs = (GetSectionsRequest)obj;

        // The checks short-circuit at the first unequal field. Two absent Optionals are equal, so
        // fields left unset on both sides do not block a match.
        return Objects.equal(debugLevel, rhs.debugLevel)
        && Objects.equal(sectionParams, rhs.sectionParams)
        && Objects.equal(requestId, rhs.requestId)
        && Objects.equal(pageId, rhs.pageId)
        && Objects.equal(debugAttributeBranchInfoBranch, rhs.debugAttributeBranchInfoBranch)
        && Objects.equal(variant, rhs.variant)
        && Objects.equal(debugAttributeBranchInfoMode, rhs.debugAttributeBranchInfoMode)
        && Objects.equal(featureScheme, rhs.featureScheme)
        && Objects.equal(serviceToken, rhs.serviceToken)
        && Objects.equal(osLocale, rhs.osLocale)
        && Objects.equal(clientIpAddress, rhs.clientIpAddress)
        && Objects.equal(version, rhs.version)
        && Objects.equal(debugAttributeBranchInfoSubBranch, rhs.debugAttributeBranchInfoSubBranch)
        && Objects.equal(decorationScheme, rhs.decorationScheme)
        && Objects.equal(dynamicFeatures, rhs.dynamicFeatures)
        && Objects.equal(titleActionScheme, rhs.titleActionScheme)
        && Objects.equal(pageType, rhs.pageType)
        && Objects.equal(sectionTypes, rhs.sectionTypes);
        
    }

    public int hashCode() {
        // Hashes the same eighteen fields that equals compares, which keeps equal requests on
        // equal hash codes.
        return Objects.hashCode(
        debugLevel,
        sectionParams,
        requestId,
        pageId,
        debugAttributeBranchInfoBranch,
        variant,
        debugAttributeBranchInfoMode,
        featureScheme,
        serviceToken,
        osLocale,
        clientIpAddress,
        version,
        debugAttributeBranchInfoSubBranch,
        decorationScheme,
        dynamicFeatures,
        titleActionScheme,
        pageType,
        sectionTypes);
    }

    @Nonnull
    public String toString() {
        // The output lists optional fields as Optional wrappers, so unset fields print as absent
        // rather than being left out.
        return MoreObjects.toStringHelper(this)
            .add("debugLevel", debugLevel)
            .add("sectionParams", sectionParams)
            .add("requestId", requestId)
            .add("pageId", pageId)
            .add("debugAttributeBranchInfoBranch", debugAttributeBranchInfoBranch)
            .add("variant", variant)
            .add("debugAttributeBranchInfoMode", debugAttributeBranchInfoMode)
            .add("featureScheme", featureScheme)
            .add("serviceToken", serviceToken)
            .add("osLocale", osLocale)
            .add("clientIpAddress", clientIpAddress)
            .add("version", version)
            .add("debugAttributeBranchInfoSubBranch", debugAttributeBranchInfoSubBranch)
            .add("decorationScheme", decorationScheme)
            .add("dynamicFeatures", dynamicFeatures)
            .add("titleActionScheme", titleActionScheme)
            .add("pageType", pageType)
            .add("sectionTypes", sectionTypes)
            .toString();
    }

    /**
     * build() can be called again after changing fields. Each call makes a new request, and
     * earlier requests keep the references they copied.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public DebugLevel debugLevel;
        public ImmutableMap<String, String> sectionParams;
        public String requestId;
        public String pageId;
        public String debugAttributeBranchInfoBranch;
        public String variant;
        public Mode debugAttributeBranchInfoMode;
        public String featureScheme;
        public String serviceToken;
        public String osLocale;
        public String clientIpAddress;
        /**
         * Leaving this, pageType or sectionTypes null makes build() throw NullPointerException
         * rather than return a partial request.
         */
        public String version;
        public String debugAttributeBranchInfoSubBranch;
        public String decorationScheme;
        public String dynamicFeatures;
        public String titleActionScheme;
        public String pageType;
        public ImmutableList<SectionType> sectionTypes;

        @Nonnull public GetSectionsRequest build() {
            return new GetSectionsRequest(this);
        }
    
        public Builder() {}

    }
}
