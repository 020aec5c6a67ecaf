/*
 * Holds two optional string-to-string maps, local and cascade, and parses them from JSON either as
 * a token stream or as a JsonNode tree. Each parser fills a mutable Builder and sends both fields
 * to one shared map parser. It skips unknown fields and logs and carries on past any field whose
 * map fails to parse. Neither field is required, so nothing is checked before building, and {}
 * yields an Analytics with both maps absent.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class Analytics {

    /**
     * Absent when the JSON field is missing, is null, or failed to parse.
     */
    public final Optional<ImmutableMap<String, String>> local;

    public final Optional<ImmutableMap<String, String>> cascade;

    /**
     * No field is required, so an empty builder is accepted and gives both maps absent.
     */
    private Analytics(Analytics.Builder builder) {
        this.local = Optional.fromNullable(builder.local);
        this.cascade = Optional.fromNullable(builder.cascade);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Analytics)) {
            return false;
        }

        Analytics other = (Analytics) obj;
        // Absent equals only absent, so an Analytics holding an empty local map is not equal to
        // one whose local is absent.
        return Objects.equal(local, other.local)
                && Objects.equal(cascade, other.cascade);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(local, cascade);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("local", local)
                .add("cascade", cascade)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ImmutableMap<String, String> local;
        public ImmutableMap<String, String> cascade;

        public Analytics build() {
            return new Analytics(this);
        }
    }

    /**
     * Object parser for {@link Analytics}
     */
    public static class Parser extends JacksonJsonParserBase<Analytics> {
        /**
         * One map parser, using the shared string parser for keys and values, serves both fields.
         */
        private final MapParser<String, String> mStringMapParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                    SimpleParsers.StringParser.INSTANCE);
        }

        @Nonnull
        private Analytics parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
            JsonContractException {
            final Analytics.Builder builder = new Analytics.Builder();

            // The parser must already be on this object's START_OBJECT; the loop advances from
            // there.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Each FIELD_NAME is followed by a step onto its value. After the value is consumed,
            // nextToken moves to the next field name or to the end of this object.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentName = jp.getCurrentName();
                    jp.nextToken();
                    final JsonToken value = jp.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "local":
                                builder.local = value == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(jp);
                                break;
                            case "cascade":
                                builder.cascade = value == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(jp);
                                break;
                            default:
                                // Unknown fields are skipped whole; for a scalar value
                                // skipChildren does nothing.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e,
                            currentName + " failed to parse when parsing Analytics so we may drop this from the " +
                                "response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Built without checks: a missing, null or failed field leaves its map null, which the
            // constructor turns into absent.
            return builder.build();
        }

        @Nonnull
        private Analytics parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "Analytics");

            final Analytics.Builder builder = new Analytics.Builder();

            for (Iterator<String> fieldNamesIter = node.fieldNames(); fieldNamesIter.hasNext(); ) {
                final String currentName = fieldNamesIter.next();
                final JsonNode value = node.get(currentName);
                try {
                    switch (currentName) {
                        case "local":
                            builder.local = value.isNull() ? null : mStringMapParser.parse(value);
                            break;
                        case "cascade":
                            builder.cascade = value.isNull() ? null : mStringMapParser.parse(value);
                            break;
                        default:
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e,
                        currentName + " failed to parse when parsing Analytics so we may drop this from the " +
                            "response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * Parses an {@link Analytics} from from a {@link JsonParser}. The {@link JsonParser} is expected
         * to be pointing at a token corresponding to a start of an object and will exit at the end of the object it
         * reads.
         *
         * @param jp a non-null parser
         * @return an entity
         * @throws JsonParseException if the underlying parser throws
         * @throws IOException        if the underlying parser throws
         */
        @Override
        @Nonnull
        public Analytics parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
            final Object parseTrace = tracer.beginTrace("Analytics:Parse");
            // The trace closes in finally, so it ends even when parsing throws.
            try {
                return parseInternal(jp);
            } finally {
                tracer.endTrace(parseTrace);
            }
        }

        /**
         * Parses an {@link Analytics} from from a {@link JsonNode}. The parser is expected
         * to operate on a {@link JsonNode} corresponding to an object and will handle the nodes
         * of all field and descendants.
         *
         * @param node a non-null tree
         * @return an entity
         * @throws IOException if the underlying parser throws
         */
        @Override
        @Nonnull
        public Analytics parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
            // The trace name differs from the streaming one, so tree parses are recorded apart
            // from token parses.
            final Object parseTrace = tracer.beginTrace("Analytics:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                tracer.endTrace(parseTrace);
            }
        }
    }
}
