/*
 * Holds one optional IntlCustomerPinInfo and builds it from JSON. The Parser owns an
 * IntlCustomerPinInfo.Parser created with the same mapper and uses it for the customerPin field.
 * It reads from either a streaming JsonParser or a JsonNode tree, writing into a Builder. Unknown
 * fields are skipped, and a value that fails to parse is logged and left unset. The constructor
 * wraps the result in Optional, so parsing does not fail just because customerPin is missing or
 * null.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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
 * Metadata associated with getLinearRestrictions response.
 *
 *
 */
public class GetLinearRestrictionsResponseMetadata {
    /**
     * Information about the customer PIN.
     */
    public final Optional<IntlCustomerPinInfo> customerPin;

    /**
     * A null builder value becomes Optional.absent(), so customerPin itself is never null.
     */
    private GetLinearRestrictionsResponseMetadata(final Builder builder) {
        this.customerPin = Optional.fromNullable(builder.customerPin);
    }

    /**
     * The same reference returns true and a different type returns false. Otherwise equality rests
     * only on customerPin, and two absent values are equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
          return true;
        } else if (!(other instanceof GetLinearRestrictionsResponseMetadata)) {
          return false;
        }
        final GetLinearRestrictionsResponseMetadata asObj = (GetLinearRestrictionsResponseMetadata) other;
        return Objects.equal(customerPin , asObj.customerPin);
    }

    @Override
    public int hashCode() {
        // Hashes only customerPin, matching the single field that equals compares.
        return Objects.hashCode(customerPin);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("customerPin", this.customerPin)
                .toString();
    }

    /**
     * Builder for the class.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Stays null when the JSON omits the field, sets it to null, or fails to parse it.
         */
        public IntlCustomerPinInfo customerPin;

        /**
         * Hook to build an instance.
         */
        public GetLinearRestrictionsResponseMetadata build() {
            return new GetLinearRestrictionsResponseMetadata(this);
        }
    }

    /**
     * Parser for this type, supports both stream and tree parsing.
     */
    public static class Parser extends JacksonJsonParserBase<GetLinearRestrictionsResponseMetadata> {
        /**
         * Created once in the constructor and reused for every metadata object this parser reads.
         */
        private final IntlCustomerPinInfo.Parser mIntlCustomerPinInfoParser;

        /**
         * Create parser with given {@link ObjectMapper}.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mIntlCustomerPinInfoParser = new IntlCustomerPinInfo.Parser(mapper);
        }

        @Nonnull
        private GetLinearRestrictionsResponseMetadata parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Requires the stream to be on the object's START_OBJECT token already.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Loops until isInsideObject rejects the token, acting only on FIELD_NAME tokens.
            // After each value the parser must sit on that value's last token, so that nextToken
            // reaches the next field or the object's end.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();

                // Steps from the name onto the value, which the nested parser then reads from its
                // first token.
                parser.nextToken();
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "customerPin":
                            // A JSON null stores null without calling the nested parser, so
                            // {"customerPin":null} builds metadata with customerPin absent.
                            builder.customerPin = fieldValueToken == JsonToken.VALUE_NULL ? null : mIntlCustomerPinInfoParser.parse(parser);
                            break;
                        default:
                            /*
                             * Skip children in case this field value is a StartObject, StartArray or FieldName.
                             * If this is the case, calling skipChildren() places the parser on the corresponding
                             * EndObject, EndArray or Value token; otherwise, skipChildren() does nothing.
                             */
                            parser.skipChildren();
                    }
                } catch (JsonContractException ex) {
                    // skipChildren advances only when the parser is still on an opening
                    // START_OBJECT or START_ARRAY; on other tokens the position stays where it is.
                    parser.skipChildren();
                    /*
                     * An exception occurred while parsing this field.  Swallow the parse exception and continue parsing.
                     */
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " +
                            "GetLinearRestrictionsResponseMetadata so we may drop this from the response (if " +
                            "field was required). Will try to continue parsing.");
                }
            }

            // No field is required, so an empty object {} builds metadata with customerPin absent.
            return builder.build();
        }

        @Nonnull
        private GetLinearRestrictionsResponseMetadata parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // A tree that is not an object is rejected before the builder is made.
            JsonParsingUtils.throwIfNotObject(tree, "GetLinearRestrictionsResponseMetadata");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = tree.get(fieldName);
                try {
                switch (fieldName) {
                    case "customerPin":
                        builder.customerPin = fieldValue.isNull() ? null : mIntlCustomerPinInfoParser.parse(fieldValue);
                        break;
                    // Other names are ignored; the tree is already loaded, so nothing needs
                    // skipping.
                    default:
                }
                } catch (JsonContractException ex) {
                        /*
                         * An exception occurred while parsing this field.  Swallow the parse exception and continue parsing.
                         */
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " +
                            "GetLinearRestrictionsResponseMetadata so we may drop this from the response (if " +
                            "field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        @Override
        public GetLinearRestrictionsResponseMetadata parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The finally block closes the trace whether parseInternal returns or throws.
            final Object handle = proxy.beginTrace("GetLinearRestrictionsResponseMetadata:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(handle);
            }
        }

        @Nonnull
        @Override
        public GetLinearRestrictionsResponseMetadata parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A distinct label separates tree parsing from stream parsing in the trace.
            final Object handle = proxy.beginTrace("GetLinearRestrictionsResponseMetadata:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(handle);
            }
        }

    }

}
