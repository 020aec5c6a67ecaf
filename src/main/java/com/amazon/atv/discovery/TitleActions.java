/*
 * An abstract base that carries only an int version. Concrete subtypes are chosen when parsing.
 * Parser hands the work to PolymorphicJsonParser together with a mapping function from
 * ParserConstants, because this class cannot be built directly.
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

public abstract class TitleActions {

    public final int version;

    protected TitleActions(Builder builder) {
        version = builder.version;
    }

    /**
     * Compares only version and accepts any TitleActions subclass, so two different subclasses
     * with the same version are equal here unless they override this.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (obj == this) {
            result = true;
        } else if (!(obj instanceof TitleActions)) {
            result = false;
        } else {
            TitleActions other = (TitleActions)obj;
            result = Objects.equal(version, other.version);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(version);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .toString();
    }

    /**
     * Abstract and without a build method, so each concrete subclass's builder must create the
     * instance.
     */
    @VisibleForTesting
    @NotThreadSafe
    public abstract static class Builder {
        public int version;
    }

    /**
     * Json Parser class to convert Json string to TitleActions object.
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<TitleActions> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.TITLEACTIONS_TYPE_PARSER_MAP_FUNCTION);
        }
    }

}
