/*
 * Carries an optional country code and message taken from a JSON object, with the same Builder and
 * Parser arrangement as its sibling value types. Parser.parse either consumes a streaming
 * JsonParser positioned on START_OBJECT or reads a JsonNode tree. Both paths feed a fresh Builder
 * and then call build, which wraps each string with Optional.fromNullable. Neither field is
 * required. A missing, null or unparseable value ends up absent, and only a malformed or
 * non-object input stops the parse.
 */
package com.amazon.atv.parentalcontrols;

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

public class UnsupportedCountryException {

    /**
     * Absent when the key was missing, null, or failed to parse; present holds the string exactly
     * as the string parser returned it.
     */
    public final Optional<String> countryCode;
    public final Optional<String> message;

    /**
     * Optional.fromNullable maps a null builder field to Optional.absent(), so callers never see a
     * null field here.
     */
    private UnsupportedCountryException(final UnsupportedCountryException.Builder builder) {
        this.countryCode = Optional.fromNullable(builder.countryCode);
        this.message = Optional.fromNullable(builder.message);
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof UnsupportedCountryException) {
            final UnsupportedCountryException other = (UnsupportedCountryException) obj;
            // Compares both fields; an instance of a subclass also passes the instanceof test.
            return Objects.equal(this.countryCode, other.countryCode)
                && Objects.equal(this.message, other.message);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping equal instances at equal hash
        // codes.
        return Objects.hashCode(this.countryCode,
                                this.message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("countryCode", this.countryCode)
                .add("message", this.message)
                .toString();
    }

    /**
     * This builder is *NOT* thread-safe.
     */
     @NotThreadSafe
     @VisibleForTesting
     public static class Builder {
            public String countryCode;
            public String message;

            /**
             * Holds no reference to the builder afterwards, so the builder can be reused or
             * changed freely.
             */
            public UnsupportedCountryException build() {
                return new UnsupportedCountryException(this);
            }
    }


     public static class Parser extends JacksonJsonParserBase<UnsupportedCountryException> {
         public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
         }

         /**
          * The same StringParser.INSTANCE backs both fields; each name only tells which key it
          * reads.
          */
         private final SimpleParsers.StringParser countryCodeParser =
             SimpleParsers.StringParser.INSTANCE;
         private final SimpleParsers.StringParser messageParser =
             SimpleParsers.StringParser.INSTANCE;

         @Nonnull
         private UnsupportedCountryException parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

             final UnsupportedCountryException.Builder builder = new UnsupportedCountryException.Builder();

             // Fails through JsonValidator.checkEqual unless the current token is START_OBJECT, so
             // callers must position the parser first.
             JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
             // The first nextToken steps inside the object; iteration ends once
             // JsonValidator.isInsideObject rejects a token.
             for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                 if (token == JsonToken.FIELD_NAME) {
                     final String fieldName = parser.getCurrentName();
                     parser.nextToken(); // moves to the field's value
                     // Captured after the advance, so it is the value's first token, not the field
                     // name.
                     final JsonToken startToken = parser.getCurrentToken();
                     try {
                         switch (fieldName) {
                             case "countryCode":
                                 // For {"countryCode":"XY","message":null} this sets countryCode
                                 // to "XY" and leaves message null, which becomes absent after
                                 // build.
                                 builder.countryCode = (startToken == JsonToken.VALUE_NULL) ?
                                         null : countryCodeParser.parse(parser);
                                 break;
                             case "message":
                                 builder.message = (startToken == JsonToken.VALUE_NULL) ?
                                         null : messageParser.parse(parser);
                                 break;
                             // Without skipChildren an object or array value for an unknown key
                             // would have its inner tokens read as fields of this object.
                             default:
                                 // Unknown fields are skipped instead of throwing
                                 parser.skipChildren();
                         }
                     } catch (JsonContractException jce) {
                         // Moves past a nested object or array whose parse failed, so the next
                         // loop step lands on the following key rather than inside the bad value.
                         parser.skipChildren();
                         // Reporting does not rethrow, so one bad field costs only that field.
                         ServiceTypesProxy.getInstance().exception(jce, fieldName +
                                 " failed to parse when parsing UnsupportedCountryException so we may drop " +
                                  "this from the response (if field was required). " +
                                 "Will try to continue parsing.");
                     }
                 }
             }

             // Returns even when every field failed; an object with no usable keys yields an
             // instance with both fields absent.
             return builder.build();
         }

         @Nonnull
         private UnsupportedCountryException parseInternal(@Nonnull final JsonNode node)
                 throws IOException, JsonContractException {
            // Anything other than an object node is refused before a builder is made.
            JsonParsingUtils.throwIfNotObject(node, "UnsupportedCountryException");

             final UnsupportedCountryException.Builder builder =
                    new UnsupportedCountryException.Builder();

            // Iterates the node's own keys; unlike the streaming path there is no cursor to keep
            // in step.
            for (final Iterator<String> fieldNameIterator = node.fieldNames(); fieldNameIterator.hasNext(); ) {
                final String fieldName = fieldNameIterator.next();

                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "countryCode":
                            // fieldNode.isNull() is true only for an explicit JSON null, since the
                            // key came from the node's own field names.
                            builder.countryCode = (fieldNode.isNull()) ? null : countryCodeParser.parse(fieldNode);
                            break;
                        case "message":
                            builder.message = (fieldNode.isNull()) ? null : messageParser.parse(fieldNode);
                            break;
                        default:
                            // Unknown fields are ignored instead of throwing
                    }
                } catch (JsonContractException e) {
                    // Logged like the streaming failure; the builder keeps whatever the field held
                    // before, null if this key was not seen.
                    ServiceTypesProxy.getInstance().exception(e, fieldName +
                            " failed to parse when parsing UnsupportedCountryException so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
             }

            return builder.build();
         }

         @Override
         @Nonnull
         public UnsupportedCountryException parse(@Nonnull final JsonParser parser)
                 throws IOException, JsonParseException, JsonContractException {
             final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
             // Trace name Parse marks the streaming path.
             final Object handle = serviceTypesProxy.beginTrace("UnsupportedCountryException:Parse");
             try {
                 return parseInternal(parser);
             } finally {
                 // Runs on success and on any thrown exception, keeping trace begin and end calls
                 // balanced.
                 serviceTypesProxy.endTrace(handle);
             }
         }

         @Override
         @Nonnull
         public UnsupportedCountryException parse(@Nonnull final JsonNode node)
                 throws IOException, JsonContractException {
             final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
             // Trace name ParseTree marks the tree path; the finally block below closes it the
             // same way.
             final Object handle = serviceTypesProxy.beginTrace("UnsupportedCountryException:ParseTree");
             try {
                 return parseInternal(node);
             } finally {
                 serviceTypesProxy.endTrace(handle);
             }
         }
     }

}
