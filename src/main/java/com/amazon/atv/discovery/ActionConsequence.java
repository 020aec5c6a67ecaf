/*
 * Holds the one required event type that follows executing an action, and builds it from JSON
 * either through a streaming Jackson JsonParser or from an already-built JsonNode tree. Both
 * public parse methods open a ServiceTypesProxy trace, call the matching parseInternal, and close
 * the trace in a finally block. Each parseInternal fills a mutable Builder field by field. It logs
 * and swallows a JsonContractException from a field so the rest of the object can still be read,
 * then checks the required field and calls build(), whose constructor rejects a null event type.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * The consequences of executing any action.
 *
 */
public class ActionConsequence
{
    public final EventType updateOnEvent;

    /**
     * Private, so instances come only from Builder.build(). Guava's Preconditions.checkNotNull
     * throws NullPointerException when updateOnEvent is null, so every built object carries an
     * event type.
     */
    private ActionConsequence(@Nonnull final Builder builder)
    {
        updateOnEvent = Preconditions.checkNotNull(builder.updateOnEvent, "Unexpected null field: updateOnEvent");
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality and hashCode both depend only on updateOnEvent, so two consequences with the
        // same event type compare equal and hash alike.
        return obj == this ||(obj instanceof ActionConsequence && Objects.equal(updateOnEvent, ((ActionConsequence) obj).updateOnEvent));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(updateOnEvent);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("updateOnEvent", updateOnEvent)
                .toString();
    }

    /**
     * A builder corresponding to the consequences of executing any action.
     *
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        public EventType updateOnEvent;

        public ActionConsequence build()
        {
            return new ActionConsequence(this);
        }
    }

/**
 * Represents a parser capable of parsing classes of {@link ActionConsequence}.
 *
 */
    public static class Parser
            extends JacksonJsonParserBase< ActionConsequence >
    {
        /**
         * Built once in the constructor and reused for every object this parser reads; it reads
         * the updateOnEvent value as an EventType.
         */
        private final EnumParser<EventType> mEventTypeParser;

    /**
     * @param objectMapper the object mapper used for parsing.
     */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mEventTypeParser = EnumParser.newParser(EventType.class);
        }

        @Nonnull
        private ActionConsequence parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ActionConsequence.Builder builder = new ActionConsequence.Builder();
            // Precondition: the caller has already moved the parser onto this object's
            // START_OBJECT token, and reading starts from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            JsonToken currentToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currentToken))
            {
                if (currentToken == JsonToken.FIELD_NAME)
                {
                    final String name = parser.getCurrentName();
                    // Moves from the field name onto its value, so the VALUE_NULL test and the
                    // enum parser both see the value's first token.
                    currentToken = parser.nextToken();
                    try {
                        switch (name) {
                            case "updateOnEvent": {
                                // An explicit JSON null stores null without calling the enum
                                // parser, and the required-field check after the loop then decides
                                // the outcome.
                                builder.updateOnEvent = currentToken == JsonToken.VALUE_NULL ? null : mEventTypeParser.parse(parser);
                                break;
                            }
                            default: {
                                // Unknown fields are skipped. For an object or array, skipChildren
                                // jumps to the matching end token, and for a scalar it does
                                // nothing, so the nextToken at the bottom of the loop steps past
                                // the whole value either way.
                                parser.skipChildren();
                                break;
                            }
                        }
                    }
                    catch (final JsonContractException e) {
                        // After a failed field, skips any nested content still opened by the
                        // current token so the loop resumes at the next field name rather than
                        // inside the bad value.
                        parser.skipChildren();
                        // it'll be null and JsonParsingUtils.checkNotNull will check that (if field was required)
                        ServiceTypesProxy.getInstance().exception(e, name + " failed to parse when parsing ActionConsequence so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances past the value just handled; the loop ends once
                // JsonValidator.isInsideObject no longer accepts the token.
                currentToken = parser.nextToken();
            }
            // If updateOnEvent is still null when build() runs, the constructor's
            // Preconditions.checkNotNull throws NullPointerException.
            JsonParsingUtils.checkNotNull(builder.updateOnEvent, this, "updateOnEvent");
            return builder.build();
        }

        @Nonnull
        private ActionConsequence parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "ActionConsequence");
            final ActionConsequence.Builder builder = new ActionConsequence.Builder();

            // Only updateOnEvent is recognised and the switch has no default: other names in the
            // tree are simply not visited, with no stream position to keep in step.
            final Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                final JsonNode fieldValue = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "updateOnEvent": {
                            builder.updateOnEvent = fieldValue.isNull() ? null: mEventTypeParser.parse(fieldValue);
                            break;
                        }
                    }
                }
                catch (final JsonContractException e) {
                    // it'll be null and JsonParsingUtils.checkNotNull will check that (if field was required)
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing ActionConsequence so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.updateOnEvent, this, "updateOnEvent");
            return builder.build();
        }

        @Nonnull
        @Override
        public ActionConsequence parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace label ends in Parse here and ParseTree on the tree path, which keeps the
            // two apart. The finally block closes the trace whether parsing returns or throws.
            final Object traceHandle = proxy.beginTrace("ActionConsequence:Parse");

            try {
                return parseInternal(parser);
            }
            finally {
                proxy.endTrace(traceHandle);
            }
        }

        @Nonnull
        @Override
        public ActionConsequence parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceHandle = proxy.beginTrace("ActionConsequence:ParseTree");

            try {
                return parseInternal(node);
            }
            finally {
                proxy.endTrace(traceHandle);
            }
        }
    }
}
