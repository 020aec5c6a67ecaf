package com.amazon.atvplaybackresource;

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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable value parsed from a JSON object. Every field is optional and is absent when its key is
 * missing, null or failed to parse.
 */
public class AuditPing {
    public final Optional<String> adReportingAgency;
    public final Optional<String> url;

    /**
     * Each field is wrapped once at construction, so later changes to the builder's fields do not
     * reach an object already built.
     */
    private AuditPing(@Nonnull final Builder builder) {
        adReportingAgency = Optional.fromNullable(builder.adReportingAgency);
        url = Optional.fromNullable(builder.url);
    }

    /**
     * AuditPing specific comparison.  Checks all fields of the {@codeObject} and determines if they are equal.
     * @param object object to compare
     * @return true if this and {@code object} are equal, false otherwise
     */
    @Override
    public boolean equals(@Nullable final Object object) {
        boolean isEqual = false;

        _selectEquals: {
            // shortcut equality check
            if (object == this) {
                isEqual = true;
                break _selectEquals;
            }

            // class cast to allow comparison
            if (!(object instanceof AuditPing)) {
                break _selectEquals;
            }

            final AuditPing that = (AuditPing) object;

            // Optional compares by content, so two absent fields are equal, and two present ones
            // are equal when their strings are.
            isEqual =
                    Objects.equal(adReportingAgency, that.adReportingAgency) &&
                    Objects.equal(url, that.url);
        }
        return isEqual;
    }

    /**
     * Generates a hash code based on the values of the fields in AuditPing.
     * @return a hash code for this Info.
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping equal objects with equal hash codes.
        return Objects.hashCode(
                adReportingAgency,
                url);
    }

    /**
     * Get a {@code String} representation of AuditPing.
     * @return a string representation of AuditPing
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("adReportingAgency", adReportingAgency)
                .add("url", url)
                .toString();
    }

    /** A Builder for AuditPing */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        @Nullable public String adReportingAgency;
        @Nullable public String url;

        /**
         * May be called repeatedly. Each call builds a new object from the fields as they are at
         * that moment.
         */
        public AuditPing build() {
            return new AuditPing(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<AuditPing> {

        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Constructor for this Parser.
         * @param mapper to use when dealing with JSON parsing
         */
        public Parser (@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Truly parse the json (implementation)
         * @param parser the parser
         * @return The object that has been parsed.
         * @throws IOException Exception caused by stream problems
         * @throws JsonParseException Exception when the JSON is not well formated
         * @throws JsonContractException Exception when the JSON does not match the
         * class definition
         */
        @Nonnull
        private AuditPing parseInternal (@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            // A fresh builder per call means no field leaks from one parsed object into the next.
            final AuditPing.Builder builder = new AuditPing.Builder();

            /*
            * Verify we have an Object to parse
            */
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            /*
            * Get the next token
            */
            JsonToken token = parser.nextToken();

            /*
            * Parse all the fields in this Object (skip over them if they are not identified)
            */
            while (JsonValidator.isInsideObject(token)) {

                /*
                * All the fields of this class are represented by tokens as FIELD_NAME
                */
                if (token == JsonToken.FIELD_NAME) {

                    /*
                    * Extract the field name
                    */
                    final String fieldName = parser.getCurrentName();

                    /*
                    * Retrieve the next token and the corresponding value
                    */
                    parser.nextToken();
                    // The current token is now the field's value. Null is checked here before any
                    // value parser is called.
                    final JsonToken curToken = parser.getCurrentToken();

                    // A JsonContractException for one field is logged and swallowed. That field
                    // keeps its earlier builder value, and parsing carries on so the rest of the
                    // object is still built.
                    try {
                        // A key repeated in the stream is assigned again, so the last occurrence
                        // wins.
                        switch (fieldName) {
                            case "adReportingAgency":
                                // A JSON null is stored as null, so after build the field is
                                // absent exactly as if the key were missing. The two cases cannot
                                // be told apart afterwards.
                                builder.adReportingAgency = curToken == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                                break;
                            case "url":
                                builder.url = curToken == JsonToken.VALUE_NULL ? null : stringParser.parse(parser);
                                break;
                            // skipChildren moves past a nested object or array, so the following
                            // nextToken lands on the next field name rather than inside the
                            // unknown value.
                            default:
                                // Skip this field name - completely unknown and un-parsed
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e1) {
                        parser.skipChildren();
                        // Drop this field (either required [error: full object will be dropped] or optional)
                        ServiceTypesProxy.getInstance().exception(e1, fieldName + " failed to parse when parsing AuditPing so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                /*
                * Extract the next token
                */
                token = parser.nextToken();
            }

            /*
            * Construct the object based on the builder fields
            */
            return builder.build();
        }

        @Nonnull
        private AuditPing parseInternal (@Nonnull final JsonNode node)
                throws IOException, JsonContractException {

            /*
            * Verify we have an Object to parse
            */
            JsonParsingUtils.throwIfNotObject(node, "AuditPing");

            final AuditPing.Builder builder = new AuditPing.Builder();

            /*
            * Parse all the fields in this Object (skip over them if they are not identified)
            */
            final Iterator<String> fieldNameIterator = node.fieldNames();

            while (fieldNameIterator.hasNext()) {

                final String fieldName = fieldNameIterator.next();
                // child is the value for a name just returned by fieldNames, so it is present and
                // isNull only tests for a JSON null.
                final JsonNode child = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "adReportingAgency":
                            builder.adReportingAgency = child.isNull() ? null : stringParser.parse(child);
                            break;
                        case "url":
                            builder.url = child.isNull() ? null : stringParser.parse(child);
                            break;
                        // No skipping is needed here because the whole tree is already in memory,
                        // so unknown keys are just ignored.
                        default:
                    }
                } catch (final JsonContractException e) {
                    // Drop this field (either required [error: full object will be dropped] or optional)
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing AuditPing so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            /*
             * @return the object we parsed
             */
            return builder.build();
        }

        /**
         * Parse the json data using the Jackson library
         * @param parser the parser being used to parse this object
         * @return The object that has been parsed.
         * @throws IOException Exception caused by stream problems
         * @throws JsonParseException Exception when the JSON is not well formated
         * @throws JsonContractException Exception when the JSON does not match the class definition
         */
        @Override
        @Nonnull
        public AuditPing parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("AuditPing:Parse");
            // The finally block ends the trace even when parsing throws, so every beginTrace is
            // paired with an endTrace.
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Parse the json data using the Jackson library
         * @param node the node being used to parse this object
         * @return the object that has been parsed
         * @throws IOException Exception caused by stream problems
         * @throws JsonContractException Exception when the JSON does not match the class definition
         */
        @Override
        @Nonnull
        public AuditPing parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("AuditPing:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
