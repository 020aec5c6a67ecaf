/*
 * Holds one epoch-millisecond value and builds it from JSON, either by streaming through a
 * JsonParser or by walking a JsonNode tree. Both paths fill a Builder, then call build(), and each
 * public parse call is wrapped in a begin/end trace on ServiceTypesProxy. Only the epochMillis
 * field is read and any other field is ignored. A field that breaks the JSON contract is reported
 * to the proxy and parsing goes on, so the result may keep the builder default of 0.
 */
package com.amazon.atv.title.v1;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A point in time given as milliseconds since the epoch.
 */
public class Timestamp {
    public static class Parser extends JacksonJsonParserBase<Timestamp> {
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }
        
        /**
         * Precondition: the parser must sit on the START_OBJECT token of this object, or
         * checkEqual rejects it; the loop reads until that object closes.
         */
        @Nonnull
        private Timestamp parseInternal(@Nonnull final JsonParser _parser) throws IOException, JsonParseException, JsonContractException {
            final Timestamp.Builder builder = new Timestamp.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, _parser.getCurrentToken(), _parser);
            JsonToken token = _parser.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String _field = _parser.getCurrentName();
                    // Leaves the parser on the value token, so each case reads the value directly
                    // and skipChildren can skip it.
                    _parser.nextToken(); // Move to value
                    final JsonToken _t = _parser.getCurrentToken();
                    try {
                        switch (_field) {
                          case "epochMillis": {
                            // A JSON null cannot go into a primitive long, so it is treated as a
                            // contract failure rather than left as 0.
                            if (_t == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field epochMillis can't be null");
                            }
                            builder.epochMillis = SimpleParsers.parsePrimitiveLong(_parser);
                              break;
                          }
                          default: {
                              // For an unknown field whose value is an object or array, this moves
                              // past the whole value, so the next nextToken reaches the following
                              // field name instead of a nested token.
                              _parser.skipChildren();
                              break;
                          }
                        }
                    } catch(JsonContractException _jsonContractException) {
                        // If the failing value is a container, this skips the rest of it so the
                        // loop can resume at the next field; for a scalar it does nothing.
                        _parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(_jsonContractException,
                            _field + " failed to parse when parsing Timestamp so we may drop this from the response (if field was required). Will try to continue parsing."
                        );
                    }
                }
                // Moves to the next field name or to END_OBJECT, which ends the loop.
                token = _parser.nextToken();
            }
            // If epochMillis never appeared or failed to parse, the result carries 0, the long
            // default.
            return builder.build();
        }
        
        @Nonnull
        private Timestamp parseInternal(@Nonnull final JsonNode _node) throws IOException, JsonContractException {
            // Only a JSON object is accepted; an array or scalar node makes this throw before any
            // field is read.
            JsonParsingUtils.throwIfNotObject(_node, "Timestamp");
            final Timestamp.Builder builder = new Timestamp.Builder();
            final Iterator<String> _fields = _node.fieldNames();
            while (_fields.hasNext()) {
                final String _field = _fields.next();
                final JsonNode _n = _node.get(_field);
                try {
                    switch (_field) {
                      case "epochMillis": {
                        if (_n.isNull()) {
                            throw new JsonContractException("primitive field epochMillis can't be null");
                        }
                        builder.epochMillis = SimpleParsers.parsePrimitiveLong(_n);
                          break;
                      }
                      // In the tree form, unknown fields need no skipping because each field is
                      // fetched by name.
                      default: {
                      }
                    }
                } catch(JsonContractException _jsonContractException) {
                    ServiceTypesProxy.getInstance().exception(_jsonContractException,
                        _field + " failed to parse when parsing Timestamp so we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }
            return builder.build();
        }
        
        @Override
        @Nonnull
        public Timestamp parse(@Nonnull final JsonParser _parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy _proxy = ServiceTypesProxy.getInstance();
            Object _observabilityObj = _proxy.beginTrace("Timestamp:Parse");
            try {
                return parseInternal(_parser);
                } finally {
                    _proxy.endTrace(_observabilityObj);
                }
        }
        
        @Override
        @Nonnull
        public Timestamp parse(@Nonnull final JsonNode _node) throws IOException, JsonContractException {
            final ServiceTypesProxy _proxy = ServiceTypesProxy.getInstance();
            // Uses a separate trace name so that tree parsing and stream parsing are recorded
            // apart.
            Object _observabilityObj = _proxy.beginTrace("Timestamp:ParseTree");
            try {
                return parseInternal(_node);
                } finally {
                    _proxy.endTrace(_observabilityObj);
                }
        }
    }
    
    /**
     * Milliseconds since the epoch.
     */
    public final long epochMillis;
    
    /**
     * Private, so instances come only from Builder.build(); the value is copied once and cannot
     * change afterwards.
     */
    private Timestamp(@Nonnull final Builder builder) {
        this.epochMillis = builder.epochMillis;
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof Timestamp)) {
            return false;
        }
        Timestamp rhs = (Timestamp) that;
        // Both longs are boxed for comparison, so two timestamps are equal exactly when their
        // millisecond values match.
        return Objects.equal(this.epochMillis, rhs.epochMillis)
                ;
    }
    
    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps the two consistent.
        return Objects.hashCode(this.epochMillis
                );
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("epochMillis", this.epochMillis)
                .toString();
    }
    
    /**
     * Mutable and unvalidated: any long is accepted, including negative values for times before
     * the epoch.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Milliseconds since the epoch.
         */
        public long epochMillis;
        
        @Nonnull
        public Timestamp build() {
            // Reads the builder's current value, so changing the builder later does not affect a
            // Timestamp already built.
            return new Timestamp(this);
        }
    }
}
