/*
 * Holds the fields every section shares: optional analytics, text and subtext, an int version and
 * a required cache policy. It gives subclasses equality, hashing and a protected constructor that
 * copies those fields from a Builder. Subclasses such as Section extend both this class and its
 * abstract Builder, and call super(builder) first.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A base class for containers which will add analytics and other subclass-specific features.
 */
public abstract class SectionBase
{
    public final Optional<Analytics> analytics;
    public final int version;
    public final Optional<String> text;
    public final Optional<String> subtext;
    public final CacheControlPolicy cache;
    
    /**
     * Accepts any SectionBase subclass and compares only these five fields. Subclasses such as
     * Section call this and then compare their own fields.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SectionBase)) {
            return false;
        }
        final SectionBase other = (SectionBase) obj;
        return 
                Objects.equal(analytics, other.analytics) &&
                Objects.equal(version, other.version) &&
                Objects.equal(text, other.text) &&
                Objects.equal(subtext, other.subtext) &&
                Objects.equal(cache, other.cache);
    }
    
    @Override
    public int hashCode()
    {
        return Objects.hashCode(
                                this.analytics, this.version, this.text, this.subtext, this.cache);
    }
    
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                          .add("analytics", this.analytics)
                          .add("version", this.version)
                          .add("text", this.text)
                          .add("subtext", this.subtext)
                          .add("cache", this.cache)
                          .toString();
    }
    
    /**
     * Optional fields become Optional.absent() when the builder holds null. cache must be set, or
     * NullPointerException is thrown before any subclass field is copied.
     */
    protected SectionBase(final Builder builder)
    {
        analytics = Optional.fromNullable(builder.analytics);
        version = builder.version;
        text = Optional.fromNullable(builder.text);
        subtext = Optional.fromNullable(builder.subtext);
        cache = Preconditions.checkNotNull(builder.cache, "Unexpected null field: cache");
    }
    
    @NotThreadSafe
    @VisibleForTesting
    public static abstract class Builder
    {
        public Analytics analytics;
        public int version;
        public String text;
        public String subtext;
        public CacheControlPolicy cache;
    }
    
    /**
     * Passes the mapper and ParserConstants.SECTIONBASE_TYPE_PARSER_MAP_FUNCTION to
     * PolymorphicJsonParser, which does the parsing; this class adds no logic of its own.
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<SectionBase>
    {
        
        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper, ParserConstants.SECTIONBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
    
}
