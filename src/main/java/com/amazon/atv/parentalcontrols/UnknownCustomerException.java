/*
 * Holds an optional message and customer id read from a JSON object. Instances come from a mutable
 * Builder or from a nested Parser. The Parser has two entry points: one reads a streaming
 * JsonParser token by token, the other walks an already built JsonNode tree. Each entry point
 * wraps its work in a named trace and fills a Builder, whose build call turns nulls into absent
 * Optionals. Unknown keys are passed over, and a key whose value fails to parse is reported and
 * left unset, so parsing carries on with the rest of the object.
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

public class UnknownCustomerException {

    /**
     * Absent when the JSON omitted the key or gave null. Equality, hashing and toString all work
     * on the Optional wrappers rather than the raw strings.
     */
    public final Optional<String> message;
    public final Optional<String> customerId;

    /**
     * Copies the builder's current values into Optionals, so later edits to the builder do not
     * change this instance.
     */
    private UnknownCustomerException(final UnknownCustomerException.Builder builder) {
        this.message = Optional.fromNullable(builder.message);
        this.customerId = Optional.fromNullable(builder.customerId);
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof UnknownCustomerException) {
            final UnknownCustomerException other = (UnknownCustomerException) obj;
            // Two absent Optionals are equal, so two instances built from empty builders compare
            // equal.
            return Objects.equal(this.message, other.message)
                && Objects.equal(this.customerId, other.customerId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.message,
                                this.customerId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("message", this.message)
                .add("customerId", this.customerId)
                .toString();
    }

    /**
     * This builder is *NOT* thread-safe.
     */
     @NotThreadSafe
     @VisibleForTesting
     public static class Builder {
            public String message;
            public String customerId;

            /**
             * May be called more than once; each call makes a new instance from the builder's
             * values at that moment.
             */
            public UnknownCustomerException build() {
                return new UnknownCustomerException(this);
            }
    }


     public static class Parser extends JacksonJsonParserBase<UnknownCustomerException> {
         public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
         }

         /**
          * Both fields hold the same shared StringParser instance; the separate names only mark
          * the role of each.
          */
         private final SimpleParsers.StringParser messageParser =
             SimpleParsers.StringParser.INSTANCE;
         private final SimpleParsers.StringParser customerIdParser =
             SimpleParsers.StringParser.INSTANCE;

         @Nonnull
         private UnknownCustomerException parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

             final UnknownCustomerException.Builder builder = new UnknownCustomerException.Builder();

             // The parser must already sit on the object's START_OBJECT token; the caller, not
             // this method, advances to it.
             JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
             // Loops while JsonValidator.isInsideObject accepts the current token; only FIELD_NAME
             // tokens start any work.
             for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                 if (token == JsonToken.FIELD_NAME) {
                     final String fieldName = parser.getCurrentName();
                     parser.nextToken(); // moves to the field's value
                     // Checked before dispatch so that a JSON null is stored as null, and so
                     // becomes absent, instead of being handed to the string parser.
                     final JsonToken startToken = parser.getCurrentToken();
                     try {
                         switch (fieldName) {
                             case "message":
                                 // For {"message":null,"customerId":"abc","extra":{"n":1}} this
                                 // yields message absent and customerId "abc", and extra is
                                 // skipped whole. A repeated key overwrites the earlier value.
                                 builder.message = (startToken == JsonToken.VALUE_NULL) ?
                                         null : messageParser.parse(parser);
                                 break;
                             case "customerId":
                                 builder.customerId = (startToken == JsonToken.VALUE_NULL) ?
                                         null : customerIdParser.parse(parser);
                                 break;
                             default:
                                 // Unknown fields are skipped instead of throwing
                                 parser.skipChildren();
                         }
                     } catch (JsonContractException jce) {
                         // If the failing value is an object or array, skipChildren moves to its
                         // matching end token so the loop resumes at the next key. On a scalar it
                         // leaves the parser where it is.
                         parser.skipChildren();
                         // The failure is reported and swallowed, so the field stays null and the
                         // result still builds.
                         ServiceTypesProxy.getInstance().exception(jce, fieldName +
                                 " failed to parse when parsing UnknownCustomerException so we may drop " +
                                  "this from the response (if field was required). " +
                                 "Will try to continue parsing.");
                     }
                 }
             }

             // No field is required here, so an empty object {} builds an instance with both
             // fields absent.
             return builder.build();
         }

         @Nonnull
         private UnknownCustomerException parseInternal(@Nonnull final JsonNode node)
                 throws IOException, JsonContractException {
            // Tree variant of the same rules; a node that is not an object is rejected up front by
            // JsonParsingUtils.throwIfNotObject.
            JsonParsingUtils.throwIfNotObject(node, "UnknownCustomerException");

             final UnknownCustomerException.Builder builder =
                    new UnknownCustomerException.Builder();

            for (final Iterator<String> fieldNameIterator = node.fieldNames(); fieldNameIterator.hasNext(); ) {
                final String fieldName = fieldNameIterator.next();

                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            // Needs no skipping, since each field is a separate node rather than a
                            // position in a token stream.
                            builder.message = (fieldNode.isNull()) ? null : messageParser.parse(fieldNode);
                            break;
                        case "customerId":
                            builder.customerId = (fieldNode.isNull()) ? null : customerIdParser.parse(fieldNode);
                            break;
                        default:
                            // Unknown fields are ignored instead of throwing
                    }
                } catch (JsonContractException e) {
                    // Reports and continues as in the streaming variant, leaving this field unset.
                    ServiceTypesProxy.getInstance().exception(e, fieldName +
                            " failed to parse when parsing UnknownCustomerException so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
             }

            return builder.build();
         }

         @Override
         @Nonnull
         public UnknownCustomerException parse(@Nonnull final JsonParser parser)
                 throws IOException, JsonParseException, JsonContractException {
             final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
             // The handle is ended in finally, so each beginTrace is paired with endTrace even
             // when parsing throws.
             final Object handle = serviceTypesProxy.beginTrace("UnknownCustomerException:Parse");
             try {
                 return parseInternal(parser);
             } finally {
                 serviceTypesProxy.endTrace(handle);
             }
         }

         @Override
         @Nonnull
         public UnknownCustomerException parse(@Nonnull final JsonNode node)
                 throws IOException, JsonContractException {
             final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
             // The distinct trace name ParseTree lets tree parses be told apart from streaming
             // ones.
             final Object handle = serviceTypesProxy.beginTrace("UnknownCustomerException:ParseTree");
             try {
                 return parseInternal(node);
             } finally {
                 serviceTypesProxy.endTrace(handle);
             }
         }
     }

}
