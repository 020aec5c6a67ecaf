package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Parsed age-verification result with a verified flag and a required scheme. A missing verified
 * reads as false, while a missing scheme makes construction fail.
 */
public class AgeVerificationStatus {

    private AgeVerificationStatus(@Nonnull final Builder builder) {
        verified = builder.verified;
        // The check is repeated here so a Builder used directly, outside the parser, also cannot
        // produce a null scheme. Preconditions throws NullPointerException with this message.
        scheme = Preconditions.checkNotNull(builder.scheme, "Unexpected null field: scheme");
    }

    /**
     * The builder default is false, so an absent, null or unparsable verified field yields false.
     */
    public final boolean verified;

    @Nonnull
    public final AgeVerificationScheme scheme;

    @Override
    public boolean equals(@Nullable final Object obj) {
        boolean result = obj == this;
        if (!result) {
            if (obj instanceof AgeVerificationStatus) {
                final AgeVerificationStatus bean = (AgeVerificationStatus) obj;
                result =
                        Objects.equal(verified, bean.verified)
                                && Objects.equal(scheme, bean.scheme);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {

        return Objects.hashCode(
                verified,
                scheme);
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("verified", verified)
                .add("scheme", scheme)
                .toString();
    }

    /* ----------- BUILDER classes ---------------------- */

    /**
     * Builder object for access to mutable state during parsing prior to creating an immutable
     * AgeVerificationStatus object.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public AgeVerificationScheme scheme;
        public boolean verified;

        /**
         * Returns the AgeVerificationStatus object.
         */
        @Nonnull
        public AgeVerificationStatus build() {
            return new AgeVerificationStatus(this);
        }
    }

    /**
     * A class capable of parsing instances of AgeVerificationStatus. This class uses {@link
     * JsonParser} or {@link JsonNode} to parse through the JSON content and figure out which field name
     * is encountered. Depending on the field name encountered, corresponding parser uses appropriate
     * parsers for each sub-objects of the parent object and constructs a builder object of type {@link
     * Builder} object. Once the tree is completely parsed, it will call {@link Builder#build()} method
     * to get the object graph constructed up the chain.
     */
    public static class Parser extends JacksonJsonParserBase<AgeVerificationStatus> {
        /**
         * Maps the scheme's wire strings to AgeVerificationScheme constants. One instance serves
         * every value this Parser reads.
         */
        @Nonnull
        private final EnumParser<AgeVerificationScheme> mageVerificationSchemeParser =
                EnumParser.newParser(AgeVerificationScheme.class);

        /**
         * Instantiates a parser with {@code ObjectMapper}.
         *
         * @param mapper Instance of {@code ObjectMapper}
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * This method will try to build the object from the {@link JsonParser} stream using {@code
         * JsonParser}.
         */
        @Nonnull
        private AgeVerificationStatus parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // Construct the builder object that we can pass down later on to construct the object.
            final Builder builder = new Builder();

            // The caller must position jp on the object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // we are in main object
            for (JsonToken t = jp.nextToken(); JsonValidator.isInsideObject(t); t = jp.nextToken()) {
                // Only field names start work; values are consumed inside the switch.
                if (t != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();

                // advance
                jp.nextToken();

                final JsonToken currentToken = jp.getCurrentToken();
                // Per-field contract failures are reported and swallowed, so one bad field does
                // not abort the object. Required fields are therefore checked only after the loop.
                try {
                    switch (fieldName) {
                        case "verified":
                            // A boolean primitive has no null form, so null is rejected here. The
                            // catch reports it and verified keeps its earlier value, false by
                            // default.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field verified can't be null");
                            }
                            builder.verified = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        case "scheme":
                            builder.scheme =
                                    currentToken == JsonToken.VALUE_NULL ?
                                            null : mageVerificationSchemeParser.parse(jp);
                            break;
                        default:
                            // For unknown fields, skipChildren passes a nested object or array so
                            // the loop resumes at the next field name. Scalars need nothing.
                            jp.skipChildren();
                    }
                }
                catch (final JsonContractException jce) {
                    jp.skipChildren();
                    // Append a more specific error message
                    ServiceTypesProxy.getInstance()
                                    .exception(jce,
                                            fieldName
                                                    + " failed to parse when parsing AgeVerificationStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(Boolean.valueOf(builder.verified), this, "verified");
            // scheme is required. It is checked after the loop because a failed or null scheme is
            // only recorded in the catch, never thrown out of it.
            JsonParsingUtils.checkNotNull(builder.scheme, this, "scheme");
            // Once we have the builder object, return back the instance of AgeVerificationStatus object.
            return builder.build();
        }

        /**
         * Parses the provided {@link JsonNode} to constructs its corresponding {@link
         * AgeVerificationStatus} object using a chain of delegated parsers.
         */
        @Nonnull
        private AgeVerificationStatus parseInternal(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            // Throw exception if the root token (i.e., the node itself) is not an object
            JsonParsingUtils.throwIfNotObject(root, "AgeVerificationStatus");

            final Builder builder = new Builder();
            // In the tree form, unknown fields fall through the empty default and nothing needs
            // skipping.
            for (final Iterator<String> fnItr = root.fieldNames(); fnItr.hasNext(); ) {
                final String fieldName = fnItr.next();
                final JsonNode fieldValue = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "verified":
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field verified can't be null");
                            }
                            builder.verified = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            break;
                        case "scheme":
                            builder.scheme =
                                    fieldValue.isNull() ?
                                            null : mageVerificationSchemeParser.parse(fieldValue);
                            break;
                        default:
                    }
                }
                catch (final JsonContractException jce) {
                    // Append a more specific error message
                    ServiceTypesProxy.getInstance()
                            .exception(jce,
                                    fieldName
                                            + " failed to parse when parsing AgeVerificationStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(Boolean.valueOf(builder.verified), this, "verified");
            JsonParsingUtils.checkNotNull(builder.scheme, this, "scheme");
            // Once we have the builder object, return back the instance of AgeVerificationStatus object.
            return builder.build();
        }

        /**
         * Parses sub-fields of {@link AgeVerificationStatus} object using corresponding delegated parsers.
         */
        @Override
        @Nonnull
        public AgeVerificationStatus parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // This will help us in determining how much time it is been taken to parse the JSONNode
            // value for a response field.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace scope is ended in finally, so it closes even if parsing throws.
            final Object scope = proxy.beginTrace("AgeVerificationStatus:Parse");
            try {
                return parseInternal(jp);
            }
            finally {
                proxy.endTrace(scope);
            }
        }

        /**
         * Parses sub-fields of {@link AgeVerificationStatus} object using corresponding delegated parsers.
         */
        @Override
        @Nonnull
        public AgeVerificationStatus parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // This will help us in determining how much time it is been taken to parse the JSONNode
            // value for a response field.
            final Object scope = proxy.beginTrace("AgeVerificationStatus:ParseTree");
            try {
                return parseInternal(node);
            }
            finally {
                proxy.endTrace(scope);
            }
        }
    }
}
