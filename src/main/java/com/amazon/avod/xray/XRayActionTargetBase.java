/*
 * Abstract base for action targets, carrying a type string that acts as the discriminator and a
 * version number. Subclasses fill a subclass of the abstract Builder and pass it to the protected
 * constructor, which rejects a null type. Parsing is handed to PolymorphicJsonParser together with
 * a type-to-parser mapping from ParserConstants, so the concrete class is chosen per object
 * instead of being parsed here.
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

public abstract class XRayActionTargetBase {
    /**
     * Discriminator to determine which implementation of this class to use when deserializing
     */
    public final String type;
    public final int version;

    //------------------------------------------------------------
    // Constructor and Builder
    //------------------------------------------------------------
    protected XRayActionTargetBase(@Nonnull final Builder builder) {
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        // version is a primitive, so a builder value that was never set arrives as 0.
        version = builder.version;
    }

    @VisibleForTesting
    @NotThreadSafe
    public abstract static class Builder {
        public String type;
        public int version;
    }


    //------------------------------------------------------------
    // Parser
    //------------------------------------------------------------
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<XRayActionTargetBase> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.XRAYACTIONTARGETBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    //------------------------------------------------------------
    // Object methods
    //------------------------------------------------------------
    @Override
    public boolean equals(final Object obj) {
        // equals compares only type and version and accepts any XRayActionTargetBase, so instances
        // of two different subclasses with the same type and version count as equal under this
        // method.
        final boolean result;
        if (obj == this) {
            result = true;
        } else if (!(obj instanceof XRayActionTargetBase)) {
            result = false;
        } else {
            final XRayActionTargetBase other = (XRayActionTargetBase)obj;
            result = Objects.equal(type, other.type)
                && Objects.equal(version, other.version);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, version);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("type", type)
            .add("version", version)
            .toString();
    }
}
