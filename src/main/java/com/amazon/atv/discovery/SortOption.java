package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * <p>SortOption object represents all data related to a collection from other schema objects to what sort method should be used to present this collection.</p>
 */
public class SortOption extends SortOptionBase {
    /**
     * Required A map containing a sort expression (or more) items are much be sorted by if requested (ordering is unspecified so an implementation specific fallback should be used)
     */
    public final ImmutableMap<String, String> parameters;

    /**
     * super runs first, so a null text or order fails before parameters is checked. Each check
     * throws a NullPointerException that names the field.
     */
    private SortOption(Builder builder) {
        super(builder);
        this.parameters = Preconditions.checkNotNull(builder.parameters, "Unexpected null field: parameters");
    }

    /**
     * The instanceof check here is narrower than the one in super.equals. A SortOption therefore
     * never equals another SortOptionBase subclass, even one with the same base fields.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof SortOption)) {
            return false;
        } else if (!super.equals(obj)) {
            return false;
        } else {
            SortOption other = (SortOption) obj;
            return Objects.equal(this.parameters, other.parameters);
        }
    }

    @Override
    public int hashCode() {
        // Folds in the base hash so that objects equal under equals() also hash equal.
        return Objects.hashCode(super.hashCode(), parameters);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("parameters", parameters).toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends SortOptionBase.Builder {
        /**
         * Required A map containing a sort expression (or more) items are much be sorted by if requested (ordering is unspecified so an implementation specific fallback should be used)
         */
        public ImmutableMap<String, String> parameters;

        /**
         * Throws a NullPointerException if text, order or parameters is still null.
         */
        public SortOption build() {
            return new SortOption(this);
        }
    }

    /**
     * JSON parser implementation that doesn't care about the order of fields in the object.
     */
    public static class Parser extends JacksonJsonParserBase<SortOption> {
        private final EnumParser <SortOrder> mSortOrderParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final PrefetchPolicy.Parser mPrefetchPolicyParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * The sub-parsers are built once per Parser and reused for every object it parses.
         */
        public Parser(@Nonnull final ObjectMapper inputMapper) {
            super(inputMapper);
            mSortOrderParser = EnumParser.newParser(SortOrder.class);
            // Both the keys and the values of the parameters map are parsed as plain strings.
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(inputMapper);
            mPrefetchPolicyParser = new PrefetchPolicy.Parser(inputMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Precondition: the parser sits on the object's START_OBJECT. Fields may arrive in any
         * order, and a repeated field keeps its last value.
         */
        @Nonnull
        private SortOption parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final SortOption.Builder builder = new SortOption.Builder();
            // Fails before any field is read if the current token is not START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);  // Sanity check for object

            JsonToken token = parser.nextToken();
            // Each field is parsed on its own. A JsonContractException in one field is reported
            // and the loop moves on, while an IOException or JsonParseException ends the whole
            // parse.
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Step from the field name to its value, so every case below starts on the
                    // value token.
                    parser.nextToken();
                    final JsonToken curToken = parser.getCurrentToken();

                    // Begin unrolled parser
                    try {
                        // Map the field name to a case index
                        int hash = -1;
                        // Names are matched exactly and case-sensitively. Any other name maps to
                        // -1 and falls to the default branch. Keep this table in step with the
                        // tree parser below.
                        switch (fieldName) {
                            case "text":
                                hash = 0;
                                break;
                            case "version":
                                hash = 1;
                                break;
                            case "order":
                                hash = 2;
                                break;
                            case "prefetchPolicy":
                                hash = 3;
                                break;
                            case "parameters":
                                hash = 4;
                                break;
                            case "analytics":
                                hash = 5;
                                break;
                            case "currentlyApplied":
                                hash = 6;
                                break;
                            default:
                                hash = -1;
                        }

                        // An explicit JSON null sets string, enum, map and object fields to null,
                        // even over an earlier duplicate. Missing required values are caught after
                        // the loop.
                        switch (hash) {
                            // Normal field - text
                            case 0:
                            {
                                // Null out string (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                                builder.text = curToken == JsonToken.VALUE_NULL ? (String) null : mStringParser.parse(parser);
                                break;
                            }
                            // Normal field - version
                            case 1:
                            {
                                // A null primitive is rejected rather than coerced. The exception
                                // is caught below, so version keeps its earlier value, or 0 if it
                                // was never set.
                                if (curToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }

                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            }
                            // Enum field - order
                            case 2:
                            {
                                // Null out a enum object field (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                                builder.order = curToken == JsonToken.VALUE_NULL ? (SortOrder) null : mSortOrderParser.parse(parser);
                                break;
                            }
                            // Object field - prefetchPolicy
                            case 3:
                            {
                                // Null out a object field (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                                builder.prefetchPolicy = curToken == JsonToken.VALUE_NULL ? (PrefetchPolicy) null : mPrefetchPolicyParser.parse(parser);
                                break;
                            }
                            // Normal field - parameters
                            case 4:
                            {
                                // Null out a map field (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                                builder.parameters = curToken == JsonToken.VALUE_NULL ? (ImmutableMap<String, String>) null : mStringMapParser.parse(parser);
                                break;
                            }
                            // Object field - analytics
                            case 5:
                            {
                                // Null out a object field (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                                builder.analytics = curToken == JsonToken.VALUE_NULL ? (Analytics) null : mAnalyticsParser.parse(parser);
                                break;
                            }
                            // Normal field - currentlyApplied
                            case 6:
                            {
                                // As with version: the caught exception leaves currentlyApplied at
                                // its earlier value, or false.
                                if (curToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field currentlyApplied can't be null");
                                }

                                builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            }
                           // Normal skipping for unknown case
                            default:
                            {
                                // Consumes the whole value of an unknown field, including nested
                                // objects or arrays, so the next nextToken lands on the following
                                // field name. Scalars need no skipping.
                                parser.skipChildren();
                                break;
                            }
                        }
                    } catch (final JsonContractException jce) {
                        parser.skipChildren();
                        // If any errors occur (including parse issues on validation failures, properly report that here
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing SortOption so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                    // End unrolled parser
                }

                // Moves past the value just read, or past the end token of a nested value, to the
                // next field name or the closing brace.
                token = parser.nextToken();
            }

            // A required field that was absent, null, or dropped by a caught exception fails here.
            // The checks run in this order: text, order, parameters.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.order, this, "order");
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");

            // build() also rejects a null text, order or parameters.
            return builder.build();
        }

        @Nonnull
        private SortOption parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Fails at once when the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(node, "SortOption");
            final SortOption.Builder builder = new SortOption.Builder();

            // A tree node holds each name once, so there are no duplicates to resolve here. Field
            // order is whatever the node iterates.
            for (Iterator< String > nodeItr = node.fieldNames(); nodeItr.hasNext();) {
                final String fieldName = nodeItr.next();
                final JsonNode curNode = node.get(fieldName);

                // Begin unrolled parser
                try {
                    // Map the field name to a case index
                    int hash = -1;
                    // Same name-to-index table as the streaming parser. Both must change together
                    // when a field is added.
                    switch (fieldName) {
                        case "text":
                            hash = 0;
                            break;
                        case "version":
                            hash = 1;
                            break;
                        case "order":
                            hash = 2;
                            break;
                        case "prefetchPolicy":
                            hash = 3;
                            break;
                        case "parameters":
                            hash = 4;
                            break;
                        case "analytics":
                            hash = 5;
                            break;
                        case "currentlyApplied":
                            hash = 6;
                            break;
                        default:
                            hash = -1;
                    }

                    // As in the streaming parser, a JSON null clears non-primitive fields.
                    switch (hash) {
                        // Normal field - text
                        case 0:
                        {
                            // Null out string (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                            builder.text = curNode.isNull() ? (String) null : mStringParser.parse(curNode);
                            break;
                        }
                        // Normal field - version
                        case 1:
                        {
                            // The null is rejected. The caught exception leaves version at 0
                            // unless an earlier value was set.
                            if (curNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }

                            builder.version = SimpleParsers.parsePrimitiveInt(curNode);
                            break;
                        }
                        // Enum field - order
                        case 2:
                        {
                            // Null out a enum object field (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                            builder.order = curNode.isNull() ? (SortOrder) null : mSortOrderParser.parse(curNode);
                            break;
                        }
                        // Object field - prefetchPolicy
                        case 3:
                        {
                            // Null out a object field (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                            builder.prefetchPolicy = curNode.isNull() ? (PrefetchPolicy) null : mPrefetchPolicyParser.parse(curNode);
                            break;
                        }
                        // Normal field - parameters
                        case 4:
                        {
                            // Null out a map field (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                            builder.parameters = curNode.isNull() ? (ImmutableMap<String, String>) null : mStringMapParser.parse(curNode);
                            break;
                        }
                        // Object field - analytics
                        case 5:
                        {
                            // Null out a object field (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                            builder.analytics = curNode.isNull() ? (Analytics) null : mAnalyticsParser.parse(curNode);
                            break;
                        }
                        // Normal field - currentlyApplied
                        case 6:
                        {
                            // Same rule as version; currentlyApplied stays false.
                            if (curNode.isNull()) {
                                throw new JsonContractException("primitive field currentlyApplied can't be null");
                            }

                            builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(curNode);
                            break;
                        }
                       // Normal skipping for unknown case
                        default:
                        {
                            // Nothing to skip: the tree is already fully read, so unknown fields
                            // are simply ignored.
                            break;
                        }
                    }
                } catch (final JsonContractException jce) {
                    // If any errors occur (including parse issues on validation failures, properly report that here
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing SortOption so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
                // End unrolled parser
            }

            // Same required-field checks, in the same order, as the streaming path.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.order, this, "order");
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");

            return builder.build();
        }

        /**
         * The finally block ends the trace even when parsing throws, so every beginTrace is paired
         * with an endTrace.
         */
        @Override
        @Nonnull
        public SortOption parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceTypesProxy.beginTrace("SortOption:Parse");

            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        /**
         * Uses a separate trace name so tree parses show apart from streaming ones.
         */
        @Override
        @Nonnull
        public SortOption parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceTypesProxy.beginTrace("SortOption:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }
}
