/*
 * Reads a JSON object holding one required string, text, into an immutable Crumb, from either a
 * streaming Jackson parser or a JsonNode tree. Each public parse method opens a trace span and
 * hands off to the matching parseInternal. That method sets the Builder's text, logs and skips a
 * value that breaks its contract, ignores every other field, and requires text to be present
 * before calling build. The private constructor rejects a null text again, so a built Crumb never
 * has null text.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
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
 * A breadcrumb which contains a piece of text.
 */
public class Crumb {
    /**
     * The text associated with the breadcrumb.
     */
    public final String text;

    /**
     * Only Builder.build calls this. A null text throws NullPointerException, so a Builder filled
     * by hand must set text first.
     */
    private Crumb(Builder builder) {
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
    }

    /**
     * Crumbs with equal text are equal, which matches hashCode below, since it hashes the same
     * single field.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof Crumb)) {
            return false;
        }
        final Crumb that = (Crumb) other;

        return
            Objects.equal(this.text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
            text);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("text", text)
            .toString();
    }

    // -----------------------------------------------------------------------------------------
    // Parser of Crumb objects
    // -----------------------------------------------------------------------------------------
    public static class Parser extends JacksonJsonParserBase<Crumb> {
        // Field Parsers
        // =============
        private final SimpleParsers.StringParser mStringParser;

        // Constructor
        // ===========
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // Every Parser uses the same shared string parser instance.
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        // Internal Parsers
        // ================
        @Nonnull
        private Crumb parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            JsonToken currentToken = parser.getCurrentToken();
            // The parser must already sit on the object's opening brace, and this line checks that
            // against START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, currentToken, parser);
            // Walks tokens inside this object. The string parser consumes only the scalar value,
            // so the next step lands on the following field name or on the token that ends the
            // loop.
            for (currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                // Current token is a valid field name
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value so the switch below starts with the parser on it.
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();

                    try {
                        switch(fieldName) {
                            case "text":
                                // An explicit JSON null leaves text null, which the presence check
                                // after the loop then reports.
                                builder.text = currentToken == JsonToken.VALUE_NULL ? 
                                        null : mStringParser.parse(parser);
                                break;

                            default:
                                // Skips other fields whole: skipChildren jumps past a nested
                                // object or array and does nothing for a scalar.
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch(JsonContractException exception) {
                        // If the bad value was an object or array and the parser is still on its
                        // opening token, this skips the rest of it so parsing resumes at the next
                        // field.
                        parser.skipChildren();
                        // Report error and continue to parse, so we may drop optional field. If this field is required,
                        // we will fail at the end of parsing this object when we check the required fields.
                        ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing " +
                            "Crumb so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                    }
                    
                }
            }

            // Check not null required fields.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");

            // Runs only after the presence check for text.
            return builder.build();
        }

        @Nonnull
        private Crumb parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // Tree input must be an object node.
            JsonParsingUtils.throwIfNotObject(node, "Crumb");
            Builder builder = new Builder();

            Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                String fieldName = fieldNameIter.next();
                // Fetches each value by its field name, visiting fields in the node's own order.
                JsonNode fieldValue = node.get(fieldName);

                try {
                    switch(fieldName) {
                        case "text":
                            builder.text = fieldValue.isNull() ? 
                                    null : mStringParser.parse(fieldValue);
                            break;

                        default:
                            // Unknown fields are ignored; tree nodes need no skipping.
                            break;
                    }
                }
                catch(JsonContractException exception) {
                    // Report error and continue to parse, so we may drop optional field. If this field is required,
                    // we will fail at the end of parsing this object when we check the required fields.
                    ServiceTypesProxy.getInstance().exception(exception, fieldName + " failed to parse when parsing " +
                        "Crumb so we may drop this from the response (if field was required). " +
                        "Will try to continue parsing.");
                }
                
            }

            // Check not null required fields.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");

            // Same presence check and build as the streaming path.
            return builder.build();
        }

        // Overriding Parsers
        // ==================
        @Override
        @Nonnull
        public Crumb parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
        	// The finally block closes the trace span even when parsing throws.
        	ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceObj = proxy.beginTrace("Crumb:Parse");
	        try {
	        	return parseInternal(parser);
	        }
	        finally {
	        	proxy.endTrace(traceObj);
	        }
        }

        @Override
        @Nonnull
        public Crumb parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
        	ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
	        // Uses a separate trace name so tree parses are told apart from streaming parses.
	        final Object traceObj = proxy.beginTrace("Crumb:ParseTree");
	        try {
	        	return parseInternal(node);
	        }
	        finally {
	        	proxy.endTrace(traceObj);
	        }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Builder
    // -----------------------------------------------------------------------------------------
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Required: build throws NullPointerException if this is still null.
         */
        public String text;

        /**
         * Each call makes a new Crumb from the current text.
         */
        public Crumb build() {
            return new Crumb(this);
        }
    }
}
