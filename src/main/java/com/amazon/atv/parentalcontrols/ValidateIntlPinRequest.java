/*
 * Represents a request that carries a required PIN on top of whatever InternationalCustomerRequest
 * holds. Construction always goes through the Builder, and its constructor rejects a null pin with
 * Preconditions.checkNotNull. The nested Parser reads only the "pin" key, from either a streaming
 * JsonParser or a JsonNode tree. It then checks pin with JsonParsingUtils.checkNotNull before
 * building. Unlike the optional fields in sibling types, a missing or null pin stops the parse
 * instead of leaving a field empty.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class ValidateIntlPinRequest extends InternationalCustomerRequest {
    /**
     * Never null: the constructor throws NullPointerException with "Unexpected null field: pin" if
     * the builder's pin is null.
     */
    public final String pin;

    private ValidateIntlPinRequest(final ValidateIntlPinRequest.Builder builder) {
        // The superclass reads its own fields from the same builder, which extends
        // InternationalCustomerRequest.Builder.
        super(builder);
        this.pin = Preconditions.checkNotNull(builder.pin, "Unexpected null field: pin");
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ValidateIntlPinRequest) {
            // The superclass comparison runs first, so instances with equal pins but different
            // inherited fields are unequal.
            if (!super.equals(obj)) {
                return false;
            }
            final ValidateIntlPinRequest other = (ValidateIntlPinRequest) obj;
            return Objects.equal(this.pin, other.pin);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the superclass hash in with the pin, matching equals, which also defers to the
        // superclass.
        return Objects.hashCode(super.hashCode(),
                                this.pin);
    }

    @Override
    public String toString() {
        // Lists only pin; no superclass fields appear in the output.
        return MoreObjects.toStringHelper(this)
                .add("pin", this.pin)
                .toString();
    }

    /**
     * This builder is *NOT* thread-safe.
     */
     @NotThreadSafe
     @VisibleForTesting
     public static class Builder extends InternationalCustomerRequest.Builder {
            /**
             * Must be set before build, or build throws NullPointerException.
             */
            public String pin;

            public ValidateIntlPinRequest build() {
                return new ValidateIntlPinRequest(this);
            }
    }


     public static class Parser extends JacksonJsonParserBase<ValidateIntlPinRequest> {
         public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
         }

         /**
          * The only field parser; the object's other keys have no parser here.
          */
         private final SimpleParsers.StringParser pinValueParser =
             SimpleParsers.StringParser.INSTANCE;

         @Nonnull
         private ValidateIntlPinRequest parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

             final ValidateIntlPinRequest.Builder builder = new ValidateIntlPinRequest.Builder();

             // Requires the current token to be START_OBJECT; the caller positions the parser.
             JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
             for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                 if (token == JsonToken.FIELD_NAME) {
                     final String fieldName = parser.getCurrentName();
                     parser.nextToken(); // moves to the field's value
                     // Read after the advance to the value, so a JSON null is detected before the
                     // string parser sees it.
                     final JsonToken startToken = parser.getCurrentToken();
                     try {
                         switch (fieldName) {
                             case "pin":
                                 // For {"pin":"1234"} the builder gets "1234"; for {"pin":null} it
                                 // stays null and the check after the loop rejects the request.
                                 builder.pin = (startToken == JsonToken.VALUE_NULL) ?
                                         null : pinValueParser.parse(parser);
                                 break;
                             // Every key other than pin, including any matching a superclass field
                             // name, is skipped here, with nested objects or arrays skipped whole.
                             default:
                                 // Unknown fields are skipped instead of throwing
                                 parser.skipChildren();
                         }
                     } catch (JsonContractException jce) {
                         // Steps past a nested structure whose parse failed so the loop continues
                         // at the next key.
                         parser.skipChildren();
                         // Swallowed here, but a failed pin leaves builder.pin null, so the
                         // required check after the loop still rejects the input.
                         ServiceTypesProxy.getInstance().exception(jce, fieldName +
                                 " failed to parse when parsing ValidateIntlPinRequest so we may drop " +
                                  "this from the response (if field was required). " +
                                 "Will try to continue parsing.");
                     }
                 }
             }

             // Runs before build so a missing pin is reported by this helper rather than by the
             // constructor's NullPointerException. For {"other":1} this is where parsing stops.
             JsonParsingUtils.checkNotNull(builder.pin, this, "pin");
             return builder.build();
         }

         @Nonnull
         private ValidateIntlPinRequest parseInternal(@Nonnull final JsonNode node)
                 throws IOException, JsonContractException {
            // A node that is not an object is refused before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "ValidateIntlPinRequest");

             final ValidateIntlPinRequest.Builder builder =
                    new ValidateIntlPinRequest.Builder();

            for (final Iterator<String> fieldNameIterator = node.fieldNames(); fieldNameIterator.hasNext(); ) {
                final String fieldName = fieldNameIterator.next();

                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "pin":
                            // An explicit JSON null leaves pin null, and the check below then
                            // rejects it.
                            builder.pin = (fieldNode.isNull()) ? null : pinValueParser.parse(fieldNode);
                            break;
                        default:
                            // Unknown fields are ignored instead of throwing
                    }
                } catch (JsonContractException e) {
                    // Logs and continues, but the pin stays null, so a bad pin is caught by the
                    // required check below.
                    ServiceTypesProxy.getInstance().exception(e, fieldName +
                            " failed to parse when parsing ValidateIntlPinRequest so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
             }

            // The same required-field check as the streaming path, so both entry points reject a
            // missing pin the same way.
            JsonParsingUtils.checkNotNull(builder.pin, this, "pin");
            return builder.build();
         }

         @Override
         @Nonnull
         public ValidateIntlPinRequest parse(@Nonnull final JsonParser parser)
                 throws IOException, JsonParseException, JsonContractException {
             final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
             // Trace name Parse marks the streaming path; endTrace in finally closes it even when
             // the pin check throws.
             final Object handle = serviceTypesProxy.beginTrace("ValidateIntlPinRequest:Parse");
             try {
                 return parseInternal(parser);
             } finally {
                 serviceTypesProxy.endTrace(handle);
             }
         }

         @Override
         @Nonnull
         public ValidateIntlPinRequest parse(@Nonnull final JsonNode node)
                 throws IOException, JsonContractException {
             final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
             // Trace name ParseTree for the tree path, closed in finally like the streaming trace.
             final Object handle = serviceTypesProxy.beginTrace("ValidateIntlPinRequest:ParseTree");
             try {
                 return parseInternal(node);
             } finally {
                 serviceTypesProxy.endTrace(handle);
             }
         }
     }

}
