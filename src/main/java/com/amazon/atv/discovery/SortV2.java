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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * <p>SortV2 object represents all data related to a collection from other schema objects to what sort method should be used to present this collection.</p>
 */
public class SortV2 extends SortBase {
    /**
     * Optional Whether or not this sort should be offered initially selected
     */
    public final boolean currentlyApplied;
    /**
     * Optional Any analytics-based information to be sent to the backend when this action is used
     */
    public final Optional<Analytics> analytics;
    /**
     * Required The navigational action that applies this sort
     */
    public final NavigationalActionBase link;
    /**
     * Required The key to sort by
     */
    public final String sortKey;
    /**
     * Optional Whether or not to preemptively cache data
     */
    public final Optional<PrefetchPolicy> prefetchPolicy;

    /**
     * super runs first, so a null text fails before link and sortKey are checked. Each check
     * throws a NullPointerException that names the field.
     */
    private SortV2(Builder builder) {
        super(builder);
        this.currentlyApplied = builder.currentlyApplied;
        // A null analytics or prefetchPolicy becomes Optional.absent(), never null.
        this.analytics = Optional.fromNullable(builder.analytics);
        this.link = Preconditions.checkNotNull(builder.link, "Unexpected null field: link");
        this.sortKey = Preconditions.checkNotNull(builder.sortKey, "Unexpected null field: sortKey");
        this.prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
    }

    /**
     * The instanceof check is narrower than the one in SortBase.equals, so only SortV2 instances
     * can be equal. The base fields are compared through super.equals.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof SortV2)) {
            return false;
        } else if (!super.equals(obj)) {
            return false;
        } else {
            SortV2 other = (SortV2) obj;
            return Objects.equal(this.currentlyApplied, other.currentlyApplied)
                    && Objects.equal(this.analytics, other.analytics)
                    && Objects.equal(this.link, other.link)
                    && Objects.equal(this.sortKey, other.sortKey)
                    && Objects.equal(this.prefetchPolicy, other.prefetchPolicy);
        }
    }

    @Override
    public int hashCode() {
        // Folds in the base hash so that objects equal under equals() also hash equal.
        return Objects.hashCode(super.hashCode(), currentlyApplied, analytics, link, sortKey, prefetchPolicy);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("currentlyApplied", currentlyApplied).add("analytics", analytics).add("link", link).add("sortKey", sortKey).add("prefetchPolicy", prefetchPolicy).toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends SortBase.Builder {
        /**
         * Optional Whether or not this sort should be offered initially selected
         */
        public boolean currentlyApplied;
        /**
         * Optional Any analytics-based information to be sent to the backend when this action is used
         */
        public Analytics analytics;
        /**
         * Required The navigational action that applies this sort
         */
        public NavigationalActionBase link;
        /**
         * Required The key to sort by
         */
        public String sortKey;
        /**
         * Optional Whether or not to preemptively cache data
         */
        public PrefetchPolicy prefetchPolicy;

        /**
         * Throws a NullPointerException if text, link or sortKey is still null.
         */
        public SortV2 build() {
            return new SortV2(this);
        }
    }

    /**
     * JSON parser implementation that doesn't care about the order of fields in the object.
     */
    public static class Parser extends JacksonJsonParserBase<SortV2> {
        private final Analytics.Parser mAnalyticsParser;
        private final PrefetchPolicy.Parser mPrefetchPolicyParser;
        private final SimpleParsers.StringParser mStringParser;
        private final NavigationalActionBase.Parser mNavigationalActionBaseParser;

        /**
         * The sub-parsers are built once per Parser and reused for every object it parses.
         */
        public Parser(@Nonnull final ObjectMapper inputMapper) {
            super(inputMapper);
            mAnalyticsParser = new Analytics.Parser(inputMapper);
            mPrefetchPolicyParser = new PrefetchPolicy.Parser(inputMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mNavigationalActionBaseParser = new NavigationalActionBase.Parser(inputMapper);
        }

        /**
         * Precondition: the parser sits on the object's START_OBJECT. Fields may arrive in any
         * order, and a repeated field keeps its last value.
         */
        @Nonnull
        private SortV2 parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final SortV2.Builder builder = new SortV2.Builder();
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
                        // -1 and is skipped. Keep this table in step with the tree parser below.
                        switch (fieldName) {
                            case "currentlyApplied":
                                hash = 0;
                                break;
                            case "analytics":
                                hash = 1;
                                break;
                            case "link":
                                hash = 2;
                                break;
                            case "version":
                                hash = 3;
                                break;
                            case "sortKey":
                                hash = 4;
                                break;
                            case "prefetchPolicy":
                                hash = 5;
                                break;
                            case "text":
                                hash = 6;
                                break;
                            default:
                                hash = -1;
                        }

                        // An explicit JSON null sets string and object fields to null, even over
                        // an earlier duplicate. Missing required values are caught after the loop.
                        switch (hash) {
                            // Normal field - currentlyApplied
                            case 0:
                            {
                                // A null primitive is rejected rather than coerced. The exception
                                // is caught below, so currentlyApplied keeps its earlier value, or
                                // false.
                                if (curToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field currentlyApplied can't be null");
                                }

                                builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(parser);
                                break;
                            }
                            // Object field - analytics
                            case 1:
                            {
                                // Null out a object field (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                                builder.analytics = curToken == JsonToken.VALUE_NULL ? (Analytics) null : mAnalyticsParser.parse(parser);
                                break;
                            }
                            // Object field - link
                            case 2:
                            {
                                // Null out a object field (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                                builder.link = curToken == JsonToken.VALUE_NULL ? (NavigationalActionBase) null : mNavigationalActionBaseParser.parse(parser);
                                break;
                            }
                            // Normal field - version
                            case 3:
                            {
                                // Same rule: version stays at its earlier value, or 0.
                                if (curToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }

                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            }
                            // Normal field - sortKey
                            case 4:
                            {
                                // Null out string (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                                builder.sortKey = curToken == JsonToken.VALUE_NULL ? (String) null : mStringParser.parse(parser);
                                break;
                            }
                            // Object field - prefetchPolicy
                            case 5:
                            {
                                // Null out a object field (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                                builder.prefetchPolicy = curToken == JsonToken.VALUE_NULL ? (PrefetchPolicy) null : mPrefetchPolicyParser.parse(parser);
                                break;
                            }
                            // Normal field - text
                            case 6:
                            {
                                // Null out string (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                                builder.text = curToken == JsonToken.VALUE_NULL ? (String) null : mStringParser.parse(parser);
                                break;
                            }
                           // Normal skipping for unknown case
                            default:
                            {
                                // Consumes the whole value of an unknown field, including nested
                                // objects or arrays, so the next nextToken lands on the following
                                // field name.
                                parser.skipChildren();
                                break;
                            }
                        }
                    } catch (final JsonContractException jce) {
                        parser.skipChildren();
                        // If any errors occur (including parse issues on validation failures, properly report that here
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing SortV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                    // End unrolled parser
                }

                // Moves past the value just read, or past the end token of a nested value, to the
                // next field name or the closing brace.
                token = parser.nextToken();
            }

            // A required field that was absent, null, or dropped by a caught exception fails here.
            // The checks run in this order: link, sortKey, text.
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.sortKey, this, "sortKey");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");

            // build() also rejects a null text, link or sortKey.
            return builder.build();
        }

        @Nonnull
        private SortV2 parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Fails at once when the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(node, "SortV2");
            final SortV2.Builder builder = new SortV2.Builder();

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
                        case "currentlyApplied":
                            hash = 0;
                            break;
                        case "analytics":
                            hash = 1;
                            break;
                        case "link":
                            hash = 2;
                            break;
                        case "version":
                            hash = 3;
                            break;
                        case "sortKey":
                            hash = 4;
                            break;
                        case "prefetchPolicy":
                            hash = 5;
                            break;
                        case "text":
                            hash = 6;
                            break;
                        default:
                            hash = -1;
                    }

                    // As in the streaming parser, a JSON null clears non-primitive fields.
                    switch (hash) {
                        // Normal field - currentlyApplied
                        case 0:
                        {
                            // The null is rejected. The caught exception leaves currentlyApplied
                            // false unless an earlier value was set.
                            if (curNode.isNull()) {
                                throw new JsonContractException("primitive field currentlyApplied can't be null");
                            }

                            builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(curNode);
                            break;
                        }
                        // Object field - analytics
                        case 1:
                        {
                            // Null out a object field (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                            builder.analytics = curNode.isNull() ? (Analytics) null : mAnalyticsParser.parse(curNode);
                            break;
                        }
                        // Object field - link
                        case 2:
                        {
                            // Null out a object field (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                            builder.link = curNode.isNull() ? (NavigationalActionBase) null : mNavigationalActionBaseParser.parse(curNode);
                            break;
                        }
                        // Normal field - version
                        case 3:
                        {
                            // Same rule as currentlyApplied; version stays 0.
                            if (curNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }

                            builder.version = SimpleParsers.parsePrimitiveInt(curNode);
                            break;
                        }
                        // Normal field - sortKey
                        case 4:
                        {
                            // Null out string (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                            builder.sortKey = curNode.isNull() ? (String) null : mStringParser.parse(curNode);
                            break;
                        }
                        // Object field - prefetchPolicy
                        case 5:
                        {
                            // Null out a object field (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                            builder.prefetchPolicy = curNode.isNull() ? (PrefetchPolicy) null : mPrefetchPolicyParser.parse(curNode);
                            break;
                        }
                        // Normal field - text
                        case 6:
                        {
                            // Null out string (handle special case first and shortcut parsing - no point calling parse if you know what to do)
                            builder.text = curNode.isNull() ? (String) null : mStringParser.parse(curNode);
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
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing SortV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
                // End unrolled parser
            }

            // Same required-field checks, in the same order, as the streaming path.
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.sortKey, this, "sortKey");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");

            return builder.build();
        }

        /**
         * The finally block ends the trace even when parsing throws, so every beginTrace is paired
         * with an endTrace.
         */
        @Override
        @Nonnull
        public SortV2 parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceTypesProxy.beginTrace("SortV2:Parse");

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
        public SortV2 parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceToken = serviceTypesProxy.beginTrace("SortV2:ParseTree");

            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }
}
