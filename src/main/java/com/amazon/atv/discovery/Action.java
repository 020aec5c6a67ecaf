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
 * An action which navigates to, executes, or changes the state of something.
 *
 */
public abstract class Action
{
    public final Optional<String> text;
    public final Optional<Analytics> analytics;
    public final ActionType type;
    public final int version;

    /**
     * text and analytics become Optional.absent() when the builder left them null. type is
     * required, so a null type throws NullPointerException here. version stays 0 if the builder
     * never set it.
     */
    protected Action(@Nonnull final Builder builder)
    {
        text = Optional.fromNullable(builder.text);
        analytics = Optional.fromNullable(builder.analytics);
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        version = builder.version;
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality compares all four fields, so two actions that differ only in version are not
        // equal. Subclasses that add fields need their own equals and hashCode to keep the two
        // consistent.
        return obj == this ||(obj instanceof Action && Objects.equal(text, ((Action) obj).text) && Objects.equal(analytics, ((Action) obj).analytics) && Objects.equal(type, ((Action) obj).type) && Objects.equal(version, ((Action) obj).version));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text, analytics, type, version);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("text", text)
                .add("analytics", analytics)
                .add("type", type)
                .add("version", version)
                .toString();
    }

    /**
     * A builder corresponding to an action which navigates to, executes, or changes the state of something.
     *
     */
    @VisibleForTesting
    @NotThreadSafe
    public abstract static class Builder
    {
        public String text;
        public Analytics analytics;
        public ActionType type;
        public int version;
    }

    /**
     * A PolymorphicJsonParser implementation to parse an {@link Action} and its subtypes.
     */
    @ThreadSafe
    public static class Parser extends PolymorphicJsonParser<Action>
    {
        /**
         * @param objectMapper the object mapper used for parsing.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            // Choosing a subtype depends entirely on the mapping function passed to the base
            // class. This class adds no parsing logic of its own.
            super(objectMapper, ParserConstants.ACTION_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
