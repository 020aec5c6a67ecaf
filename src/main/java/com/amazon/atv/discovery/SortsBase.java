/*
 * Holds the version number that Sorts and SortsV2 inherit, and bases equality, hashing and string
 * form on it alone. Each subclass passes its builder to the protected constructor so version is
 * copied in, then adds its own fields and calls super in equals and hashCode. The nested Parser
 * delegates choice of concrete subtype to a type map from ParserConstants.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Base class for the Sorts type hierarchy.
 */
public abstract class SortsBase {
    /*
     * **********************************
     * ********** Local Fields **********
     * **********************************
     */
    public final int version;

    /*
     * ***************************************
     * ********** Regular Method(s) **********
     * ***************************************
     */

    /*
     * ****************************
     * ********** equals **********
     * ****************************
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        // Any subclass passes here, so a Sorts and a SortsV2 with equal versions match at this
        // level; subclasses narrow this with their own instanceof check before calling
        // super.equals.
        if (!(obj instanceof SortsBase)) return false;
        SortsBase other = (SortsBase)obj;
        if (!Objects.equal(version, other.version)) return false;

        return true;
    }

    /*
     * ************************************
     * ********** hashCode **************
     * ************************************
     */
    @Override
    public int hashCode() {
        // Subclasses fold this into their own hash through super.hashCode(), keeping hashing
        // consistent with equals.
        return Objects.hashCode(version);
    }

    /*
     * *****************************
     * ********** toString **********
     * *****************************
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("version", version)
                .toString();
    }
    /*
     * **********************************
     * ********** Constructor(s) ********
     * **********************************
     */

    /**
     * Constructs a SortsBase from the given Builder
     */
    protected SortsBase(final Builder builder) {
        // Builder.version is a primitive int, so JSON without a version field yields 0 here.
        version = builder.version;
    }

    /**
     * Builder for the abstract SortsBase class
     */
    @NotThreadSafe
    @VisibleForTesting
    public static abstract class Builder {
        /*
         * **********************************
         * ********** Local Fields **********
         * **********************************
         */
        public int version;
    }


    /**
     * Jackson-based polymorphic JSON Parser for SortsBase.
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<SortsBase> {
        public Parser(final @Nonnull ObjectMapper objectMapper) {
            // This parser adds no field logic; the map function alone decides which subtype parser
            // handles the input.
            super(objectMapper, ParserConstants.SORTSBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
