/*
 * Parses a JSON browse page response into an immutable object holding a required BrowsePage and an
 * optional map from DebugType to lists of DebugAttribute. Parser has two entry points, one reading
 * a streaming JsonParser and one reading a JsonNode tree already in memory. Each runs inside a
 * trace begun and ended through ServiceTypesProxy and fills a Builder field by field. A field that
 * throws JsonContractException is reported to ServiceTypesProxy and dropped so parsing can go on,
 * and unrecognized fields are passed over. browsePage is checked after the loop, and the
 * constructor also rejects it when null.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GetBrowsePageResponse {
    /**
     * Builder fields start null, and the parser leaves a field null when the JSON omits it, gives
     * it an explicit null or fails to parse it.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public BrowsePage browsePage;
        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;

        public GetBrowsePageResponse build() {
            return new GetBrowsePageResponse(this);
        }
    }

    /**
     * The sub-parsers are built once in the constructor and reused on every parse call. The
     * BrowsePage and DebugAttribute parsers receive the same ObjectMapper passed in here.
     */
    public static class Parser extends JacksonJsonParserBase<GetBrowsePageResponse> {
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;
        private final BrowsePage.Parser mBrowsePageParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // Keys are read as DebugType enum constants and each value as a list of
            // DebugAttribute, which gives the map shape stored in debugAttributes.
            this.mDebugAttributesParser = MapParser.newParser(EnumParser.newParser(DebugType.class),
                                                              ListParser.newParser(new DebugAttribute.Parser(mapper)));
            this.mBrowsePageParser = new BrowsePage.Parser(mapper);
        }

        /**
         * Walks tokens until JsonValidator.isInsideObject reports the object is over. At each
         * FIELD_NAME it steps once onto the value. In the default branch, skipChildren moves past
         * a nested object or array, so the next nextToken reaches the following field.
         */
        @Nonnull
        private GetBrowsePageResponse parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Checks that the current token is START_OBJECT before any field is read, so the
            // caller must already have advanced the parser onto it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                parser.nextToken();
                final JsonToken fieldValueToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "browsePage":
                            // A JSON null sets browsePage to null without calling the sub-parser,
                            // and the check after the loop then catches it. If the field appears
                            // twice, the later value replaces the earlier one.
                            builder.browsePage =
                                 fieldValueToken == JsonToken.VALUE_NULL ?
                                 null : mBrowsePageParser.parse(parser);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes =
                                 fieldValueToken == JsonToken.VALUE_NULL ?
                                 null : mDebugAttributesParser.parse(parser);
                            break;
                        default:
                            parser.skipChildren();
                    }
                } catch (final JsonContractException e) {
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(
                            e, fieldName + " failed to parse when parsing "
                                    + "GetBrowsePageResponse so we may drop this from the response "
                                    + "(if field was required). Will try to continue parsing.");
                }
            }
            // browsePage is checked here whether it was missing, null or failed to parse; the
            // constructor would also reject a null with NullPointerException.
            JsonParsingUtils.checkNotNull(builder.browsePage,
                                          this, "browsePage");
            return builder.build();
        }

        /**
         * Follows the same field rules as the streaming version but reads a tree already in
         * memory. Unknown fields therefore need no skipping, and a failed field is only reported.
         * It first checks that the tree is a JSON object.
         */
        @Nonnull
        private GetBrowsePageResponse parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "GetBrowsePageResponse");
            final Builder builder = new Builder();

            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValueTree = tree.get(fieldName);

                try {
                    switch (fieldName) {
                        case "browsePage":
                            builder.browsePage =
                                 fieldValueTree.isNull() ?
                                 null : mBrowsePageParser.parse(fieldValueTree);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes =
                                 fieldValueTree.isNull() ?
                                 null : mDebugAttributesParser.parse(fieldValueTree);
                            break;
                        default:
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(
                            e, fieldName + " failed to parse when parsing "
                                    + "GetBrowsePageResponse so we may drop this from the response "
                                    + "(if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.browsePage,
                                          this, "browsePage");
            return builder.build();
        }

        /**
         * Wraps the streaming parse in a "GetBrowsePageResponse:Parse" trace; the finally block
         * ends the trace whether parsing returns or throws.
         */
        @Override
        @Nonnull
        public GetBrowsePageResponse parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("GetBrowsePageResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * The tree path is traced as "GetBrowsePageResponse:ParseTree", so the two paths can be
         * told apart in traces.
         */
        @Override
        @Nonnull
        public GetBrowsePageResponse parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("GetBrowsePageResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Rejects a null browsePage with NullPointerException even when Builder is filled by hand, and
     * turns a null debugAttributes into Optional.absent().
     */
    private GetBrowsePageResponse(Builder builder) {
        browsePage = Preconditions.checkNotNull(builder.browsePage,
                "Unexpected null field: browsePage");
        debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }

    /**
     * Two responses are equal when their BrowsePage values are equal and their debugAttributes
     * Optionals are equal, so two absent maps count as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof GetBrowsePageResponse)) {
            return false;
        }

        final GetBrowsePageResponse rhs = (GetBrowsePageResponse) o;

        return (Objects.equal(browsePage, rhs.browsePage)
                && Objects.equal(debugAttributes, rhs.debugAttributes));
    }

    /**
     * Hashes exactly the two fields equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                browsePage,
                debugAttributes);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("browsePage", browsePage)
                .add("debugAttributes", debugAttributes)
                .toString();
    }

    public final BrowsePage browsePage;
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;
}
