/*
 * Describes a page request built on BaseRequest: a required pageType string plus optional filters,
 * pageId, sort, serviceToken and query, all plain strings. Values are set on the public fields of
 * a mutable Builder and fixed by build(). Nullable fields turn into Optional values, and a missing
 * pageType makes construction throw NullPointerException. Equality and hashing combine the
 * BaseRequest part with these fields.
 */
package com.amazon.atv.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class PageBaseRequest extends BaseRequest {

    /**
     * filters here is a raw string, unlike Page, where filters is a parsed Filters object.
     */
    public final Optional<String> filters;
    public final Optional<String> pageId;
    public final Optional<String> sort;
    @Nonnull
    public final String pageType;
    public final Optional<String> serviceToken;
    public final Optional<String> query;

    protected PageBaseRequest(@Nonnull final Builder builder) {
        // The BaseRequest constructor runs first, so any check it makes fails before pageType is
        // examined.
        super(builder);

        filters = Optional.fromNullable(builder.filters);
        pageId = Optional.fromNullable(builder.pageId);
        sort = Optional.fromNullable(builder.sort);
        // pageType is the only required field in this class; build() on a builder without it
        // throws NullPointerException carrying this message.
        pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");
        serviceToken = Optional.fromNullable(builder.serviceToken);
        query = Optional.fromNullable(builder.query);
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        if (other == PageBaseRequest.this) {
            // They are the same instance
            return true;
        } else if (!(other instanceof PageBaseRequest)) {
            // other Object is not of type PageBaseRequest (may be null)
            return false;
        }

        PageBaseRequest obj = (PageBaseRequest) other;
        // super.equals is checked first, so two requests whose fields here match but whose
        // BaseRequest parts differ are unequal.
        return super.equals(other) &&
                Objects.equal(filters, obj.filters) &&
                Objects.equal(pageId, obj.pageId) &&
                Objects.equal(sort, obj.sort) &&
                Objects.equal(pageType, obj.pageType) &&
                Objects.equal(serviceToken, obj.serviceToken) &&
                Objects.equal(query, obj.query);
    }

    @Override
    public int hashCode() {
        // The superclass hash goes in first, matching the fields that equals compares.
        return Objects.hashCode(super.hashCode(), filters, pageId, sort, pageType, serviceToken, query);
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("filters", filters)
                .add("pageId", pageId)
                .add("sort", sort)
                .add("pageType", pageType)
                .add("serviceToken", serviceToken)
                .add("query", query)
                .toString();
    }

    /**
     * Not thread-safe; every field starts null, and only pageType must be set before build().
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends BaseRequest.Builder {


        @Nonnull
        public PageBaseRequest build() {
            return new PageBaseRequest(this);
        }

        @Nullable
        public String filters;
        @Nullable
        public String pageId;
        @Nullable
        public String sort;
        @Nullable
        public String pageType;
        @Nullable
        public String serviceToken;
        @Nullable
        public String query;
    }

}
