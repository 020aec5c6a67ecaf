/*
 * Abstract base for X-Ray actions, holding the fields every action shares: parentTargetId, type,
 * targetId and version. Each subclass passes its own Builder, which extends the abstract one here,
 * to the protected constructor, and that constructor rejects null strings. The Parser hands the
 * work to PolymorphicJsonParser along with a map function from ParserConstants.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

public abstract class XRayBaseAction
{
    public final String parentTargetId;
    public final String type;
    public final String targetId;
    public final int version;

    /**
     * Throws NullPointerException for a null parentTargetId, type or targetId; version is
     * primitive and stays 0 if never set.
     */
    protected XRayBaseAction(final Builder builder)
    {
        this.parentTargetId = Preconditions.checkNotNull(builder.parentTargetId, "Unexpected null field: parentTargetId");
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        this.targetId = Preconditions.checkNotNull(builder.targetId, "Unexpected null field: targetId");
        this.version = builder.version;
    }

    @Override
    public boolean equals(final Object other)
    {
        if (other == this) return true;
        if (!(other instanceof XRayBaseAction)) return false;
        final XRayBaseAction rhs = (XRayBaseAction) other;
        return Objects.equal(this.parentTargetId, rhs.parentTargetId) &&
               Objects.equal(this.type, rhs.type) &&
               Objects.equal(this.targetId, rhs.targetId) &&
               Objects.equal(this.version, rhs.version);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(parentTargetId, type, targetId, version);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("parentTargetId", parentTargetId)
            .add("type", type)
            .add("targetId", targetId)
            .add("version", version)
            .toString();
    }
    @VisibleForTesting
    @NotThreadSafe
    public abstract static class Builder
    {
        public String parentTargetId;
        public String type;
        public String targetId;
        public int version;

    }

    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<XRayBaseAction>
    {
        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            // The map function from ParserConstants goes to PolymorphicJsonParser unchanged; this
            // class adds no parsing of its own.
            super(objectMapper, ParserConstants.XRAYBASEACTION_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
