/*
 * Reads an expiration time out of a JSON object and holds it in an immutable value, both as
 * milliseconds since the epoch and as milliseconds from now. The nested Parser accepts either a
 * streaming JsonParser or an already-built JsonNode tree. Both paths fill a mutable Builder field
 * by field and then call build, which copies the two longs into the final fields. A field that is
 * absent from the JSON, or whose value is rejected, stays at the Builder's default of 0, so a
 * result of 0 cannot be told apart from a missing field. Each public parse call is bracketed by a
 * trace begin and end on the shared ServiceTypesProxy instance.
 */
package com.amazon.atv.title.v1.fragment.playback.v1;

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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Represents an expiration timestamp in JSON responses.
 *
 */
public class ExpirationTimestamp {
	
    /**
     * Declares no fields of its own; the ObjectMapper is passed on to JacksonJsonParserBase.
     */
    public static class Parser extends JacksonJsonParserBase<ExpirationTimestamp>  {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }
        
        @Nonnull
        private ExpirationTimestamp parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder resultBuilder = new Builder();
            // The caller must leave the parser on the object's opening brace; any other current
            // token fails this check before anything is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Advances token by token while isInsideObject accepts the token. Only FIELD_NAME
            // tokens are acted on, because each value is consumed inside the switch before the
            // loop advances again.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String currentFieldName = jp.getCurrentName();
                    // Moves from the field name onto its value, so the null check and the long
                    // parser see the value token.
                    jp.nextToken();
                    final JsonToken currentFieldValue = jp.getCurrentToken();
                    try {
                        switch (currentFieldName) {
                            case "millisFromEpoch":
                                // A JSON null cannot go into a primitive long, so it becomes a
                                // contract exception; the catch below reports it and the field
                                // keeps its default 0. For example {"millisFromNow": null,
                                // "millisFromEpoch": 5} yields millisFromEpoch 5 and millisFromNow
                                // 0.
                                if (currentFieldValue == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field millisFromEpoch can't be null");
                                // If the field appears twice, the later value overwrites the
                                // earlier one.
                                resultBuilder.millisFromEpoch = SimpleParsers.parsePrimitiveLong(jp);
                                break;
                            case "millisFromNow":
                                if (currentFieldValue == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field millisFromNow can't be null");
                                resultBuilder.millisFromNow = SimpleParsers.parsePrimitiveLong(jp);
                                break;
                                
                            default:
                            	// Unknown fields are skipped. skipChildren jumps to the matching
                            	// end token when the value is an object or array, so the loop
                            	// resumes at the next field name instead of inside the nested
                            	// value; for a scalar it does nothing.
                            	jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // Moves past an object or array value before reporting. The exception is
                        // not rethrown, so one bad field does not stop the rest of the object from
                        // being read.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing ExpirationTimestamp so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // No field is required, so even an empty object {} builds a value with both longs at
            // 0.
            return resultBuilder.build();
        }
        
        @Nonnull
        private ExpirationTimestamp parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // In the tree path the node itself must be a JSON object; anything else is refused
            // before a Builder is made.
            JsonParsingUtils.throwIfNotObject(jsonNode, "ExpirationTimestamp");
            final Builder resultBuilder = new Builder();
            // Iterates over field names, so there is no token position to maintain and no skipping
            // is needed for unknown or failed fields.
            for (final Iterator<String> fieldNameIter = jsonNode.fieldNames(); fieldNameIter.hasNext(); ) {
                final String currentFieldName = fieldNameIter.next();
                final JsonNode childNode = jsonNode.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "millisFromEpoch":
                            // Same null rule as the streaming path: the failure is reported and
                            // the field stays 0.
                            if (childNode.isNull()) throw new JsonContractException("primitive field millisFromEpoch can't be null");
                            resultBuilder.millisFromEpoch = SimpleParsers.parsePrimitiveLong(childNode);
                            break;
                        case "millisFromNow":
                            if (childNode.isNull()) throw new JsonContractException("primitive field millisFromNow can't be null");
                            resultBuilder.millisFromNow = SimpleParsers.parsePrimitiveLong(childNode);
                            break;
                            
                        // Unrecognized names are ignored.
                        default:
                    }
                } catch (final JsonContractException e) {
                    // Reported and swallowed, as in the streaming path, so the remaining fields
                    // are still read.
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing ExpirationTimestamp so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return resultBuilder.build();
        }
                
        @Nonnull
        @Override
        public ExpirationTimestamp parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The returned handle must go back to endTrace; the finally block does this even when
            // parsing throws.
            final Object _beginTraceObj = proxy.beginTrace("ExpirationTimestamp:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(_beginTraceObj);
            }
        }
        
        @Nonnull
        @Override
        public ExpirationTimestamp parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The tree path uses its own trace name, ParseTree, so traces from the two input paths
            // can be told apart.
            final Object _beginTraceObj = proxy.beginTrace("ExpirationTimestamp:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(_beginTraceObj);
            }
        }
    }
    
	/**
	 * Mutable holder that the parsers fill in. Both longs start at 0, and build copies their
	 * current values, so changing the Builder afterwards does not affect an ExpirationTimestamp
	 * already built.
	 */
	@VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Number of millis since January 1, 1970, 00:00:00 GMT.
         */
        public long millisFromEpoch;

        /**
         * Number of millis from now.
         */
        public long millisFromNow;

        /**
         * Constructs a {@link ExpirationTimestamp} with the fields set in this
         * {@link Builder}.
         *
         * @return A fully-built {@link ExpirationTimestamp}.
         */
        @Nonnull
        public ExpirationTimestamp build() {
            return new ExpirationTimestamp(this);
        }

    }

    /**
     * Number of millis from now.
     */
    public final long millisFromNow;

    /**
     * Number of millis since January 1, 1970, 00:00:00 GMT.
     */
    public final long millisFromEpoch;

    /**
     * Private, so instances come only from Builder.build.
     */
    private ExpirationTimestamp(@Nonnull final Builder builder) {
        this.millisFromEpoch = builder.millisFromEpoch;
        this.millisFromNow = builder.millisFromNow;
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ExpirationTimestamp == false) {
            return false;
        }
        final ExpirationTimestamp thatObj = (ExpirationTimestamp)obj;
        // equals and hashCode both use exactly the two longs, so equal values hash alike;
        // Objects.equal boxes each long and compares by value.
        return Objects.equal(this.millisFromEpoch, thatObj.millisFromEpoch)
                && Objects.equal(this.millisFromNow, thatObj.millisFromNow);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(millisFromEpoch, millisFromNow);
    }

    @Override
    @Nonnull
    public String toString() {
        //@formatter:off
        return MoreObjects.toStringHelper(this)
        		.add("millisFromEpoch", millisFromEpoch)
                .add("millisFromNow", millisFromNow)
                .toString();
        //@formatter:on
    }
    
}
