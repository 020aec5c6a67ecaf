/*
 * Holds a request with one optional string field, adParameters, and builds it from JSON. Values
 * are gathered on a mutable Builder, and build() turns them into an immutable object whose field
 * is an Optional that is absent when the value was null or never set. The nested Parser reads
 * either a streaming JsonParser or a JsonNode tree. Both paths fill a fresh Builder on each call,
 * report and move past a field that fails to parse, ignore unknown keys, and run inside a
 * ServiceTypesProxy trace.
 */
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
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Value type with no required fields, so any JSON object, even an empty one, can produce an
 * instance.
 */
public class CuepointPlaylistForTenantRequest {

    /**
     * Absent when the JSON had no adParameters key, had it set to null, or had a value whose
     * parsing failed and was reported.
     */
    public final Optional<String> adParameters;

    private CuepointPlaylistForTenantRequest(final Builder builder) {
        // Only reachable through Builder.build(); a null builder value becomes Optional.absent(),
        // so this field itself is never null.
        this.adParameters = Optional.fromNullable(builder.adParameters);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof CuepointPlaylistForTenantRequest)) {
            return false;
        } else {
            final CuepointPlaylistForTenantRequest other = (CuepointPlaylistForTenantRequest) obj;
            // Compares the Optionals, so two requests that both lack adParameters are equal.
            return Objects.equal(this.adParameters, other.adParameters);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent.
        return Objects.hashCode(this.adParameters);
    }

    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper(this)
                    .add("adParameters", this.adParameters)
                .toString();    
    }

    /**
     * Public mutable fields with no validation; build() may be called more than once, and each
     * call makes a new request from the fields' current values.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        public String adParameters;

        /**
         * Create a {@link CuepointPlaylistForTenantRequest} instance with the fields set on the {@link Builder} instance.
         * @return a new instance based on the Builder values
         */
        public CuepointPlaylistForTenantRequest build() {
            return new CuepointPlaylistForTenantRequest(this);
        }
    }

    /**
     * Keeps no per-call state in fields, because the Builder is local to each parse, so one Parser
     * can be reused for many documents.
     */
    public static class Parser extends JacksonJsonParserBase<CuepointPlaylistForTenantRequest> {
       
        /**
         * Shared string parser applied to the adParameters value.
         */
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Streaming path: the parser must already sit on the object's START_OBJECT, and tokens are
         * read until JsonValidator.isInsideObject reports that the object is over.
         */
        @Nonnull
        private CuepointPlaylistForTenantRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Rejects input not positioned on an object, for example a parser left on an array
            // start or a field name.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();

                    // Steps from the field name to its value, so the string parser and
                    // skipChildren below both start on the value token.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "adParameters":
                                // A JSON null is stored as null without calling the string parser;
                                // if the key appears twice, the later value overwrites the earlier
                                // one.
                                builder.adParameters = (fieldToken == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser));
                                break;
                            default:
                                // Unknown key: skipChildren jumps over a nested object or array so
                                // the next nextToken lands on the following field; for a scalar
                                // value it does nothing.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // Moves past any nested structure at the current token so the loop can
                        // resume at the next field; adParameters keeps whatever it held before.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName
                                + " failed to parse when parsing CuepointPlaylistForTenantRequest so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }
            }
            // For input {} no field is set and the result has adParameters absent.
            return builder.build();
        }

        /**
         * Tree path: the whole object is already in memory, so unknown keys are just not matched
         * and nothing has to be skipped.
         */
        @Nonnull
        private CuepointPlaylistForTenantRequest parseInternal(@Nonnull final JsonNode objectNode) throws IOException, JsonContractException {
            // Fails before any field is read when the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(objectNode, "CuepointPlaylistForTenantRequest");
            final Builder builder = new Builder();
            
            // Visits every key of the node; a failure on one key is reported and the remaining
            // keys are still processed.
            for (final Iterator<String> itr = objectNode.fieldNames(); itr.hasNext(); ) {
                final String fieldName = itr.next();
                final JsonNode propertyNode = objectNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "adParameters":
                            builder.adParameters = (propertyNode.isNull() ? null : mstringTargetParser.parse(propertyNode));
                            break;                        
                        default:
                            // Unknown keys are ignored with no side effect.
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName
                            + " failed to parse when parsing CuepointPlaylistForTenantRequest so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * Entry point for streaming input; the finally block ends the trace even when parsing
         * throws.
         */
        @Override
        @Nonnull
        public CuepointPlaylistForTenantRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
           final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("CuepointPlaylistForTenantRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Entry point for tree input, traced under its own ParseTree name, separate from the
         * streaming path's trace.
         */
        @Override
        @Nonnull
        public CuepointPlaylistForTenantRequest parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("CuepointPlaylistForTenantRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
      }
}
