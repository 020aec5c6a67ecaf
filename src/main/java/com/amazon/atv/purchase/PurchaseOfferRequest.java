/*
 * Models a purchase request that adds a required offerToken and two optional country strings to
 * the fields inherited from PurchaseRequest. A Builder collects raw nullable values, and build
 * passes it to the constructor, which wraps the country strings in Optional and rejects a null
 * offerToken. Generator writes only the three fields declared here into a JSON object that is
 * already open. Parser reads these three fields plus inherited ones such as purchaseChannel,
 * clientIP and firmware, from either a streaming JsonParser or a JsonNode tree. A single field
 * that fails to parse is reported through ServiceTypesProxy and skipped, and offerToken is checked
 * after the fields are read.
 */
package com.amazon.atv.purchase;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class PurchaseOfferRequest extends PurchaseRequest {

    /**
     * Holds Optional.absent() rather than null when the builder held null; currentCountry follows
     * the same rule.
     */
    public final Optional<String> countryOfResidence;
    public final String offerToken;
    public final Optional<String> currentCountry;

    private PurchaseOfferRequest(@Nonnull final Builder builder) {
        super(builder);
        this.countryOfResidence = Optional.fromNullable(builder.countryOfResidence);
        // Throws NullPointerException with this message when the builder has no token. Every
        // constructed instance therefore has a non-null offerToken, which lets Generator write it
        // without a presence check.
        this.offerToken = Preconditions.checkNotNull(builder.offerToken, "Unexpected null field: offerToken");
        this.currentCountry = Optional.fromNullable(builder.currentCountry);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof PurchaseOfferRequest)) {
            return false;
        } else {
            final PurchaseOfferRequest otherObject = (PurchaseOfferRequest) other;
            // The inherited fields are compared first through super.equals, then the three
            // declared here. Two absent Optionals are equal, and present ones are compared by
            // their string content.
            if (      super.equals(other)
                && Objects.equal(this.countryOfResidence, otherObject.countryOfResidence)
                && Objects.equal(this.offerToken, otherObject.offerToken)
                && Objects.equal(this.currentCountry, otherObject.currentCountry)
                    ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The superclass hash goes first, followed by the three fields in declaration order.
        // Objects that are equal under equals therefore hash alike, provided the superclass keeps
        // that same rule.
        return Objects.hashCode(super.hashCode(), this.countryOfResidence, this.offerToken, this.currentCountry);
    }

    @Override
    public String toString() {
        // Lists only the three fields declared here; the inherited request fields do not appear in
        // the output.
        return MoreObjects.toStringHelper(this)
                .add("countryOfResidence", countryOfResidence)
                .add("offerToken", offerToken)
                .add("currentCountry", currentCountry)
                .toString();
    }

    /**
     * Builder for PurchaseOfferRequest objects.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PurchaseRequest.Builder {
        /**
         * Plain nullable strings; the constructor decides which ones may stay null. The Parser
         * assigns these fields, and the inherited builder fields, directly.
         */
        public String countryOfResidence;
        public String offerToken;
        public String currentCountry;

        @Override
        public PurchaseOfferRequest build() {
            return new PurchaseOfferRequest(this);
        }
    }

    public static class Generator extends PurchaseRequest.Generator {
        /**
         * All three fields point to the same shared StringGenerator instance.
         */
        private final SimpleGenerators.StringGenerator mcountryOfResidenceGenerator;
        private final SimpleGenerators.StringGenerator mofferTokenGenerator;
        private final SimpleGenerators.StringGenerator mcurrentCountryGenerator;

        public Generator() {
            this.mcountryOfResidenceGenerator = SimpleGenerators.StringGenerator.INSTANCE;
            this.mofferTokenGenerator = SimpleGenerators.StringGenerator.INSTANCE;
            this.mcurrentCountryGenerator = SimpleGenerators.StringGenerator.INSTANCE;
        }

        /**
         * Writes field-name and value pairs only, with no START_OBJECT or END_OBJECT. The caller
         * must open the object before this call and close it afterwards. For example, with
         * countryOfResidence absent, offerToken "t1" and currentCountry "c1", the output is
         * "offerToken":"t1","currentCountry":"c1".
         */
        public void writeFields(final PurchaseOfferRequest target, final JsonGenerator jsonGenerator)
                throws IOException {
            // An absent optional field is left out of the output entirely rather than written as a
            // JSON null.
            if (target.countryOfResidence.isPresent()) {
                jsonGenerator.writeFieldName("countryOfResidence");
                mcountryOfResidenceGenerator.generate(target.countryOfResidence.get(), jsonGenerator);
            }

            // Written unconditionally; the constructor's null check guarantees a value is present.
            jsonGenerator.writeFieldName("offerToken");
            mofferTokenGenerator.generate(target.offerToken, jsonGenerator);

            // Checked separately from countryOfResidence, so either country field can appear
            // without the other.
            if (target.currentCountry.isPresent()) {
                jsonGenerator.writeFieldName("currentCountry");
                mcurrentCountryGenerator.generate(target.currentCountry.get(), jsonGenerator);
            }
        }
    }

    public static class Parser extends JacksonJsonParserBase<PurchaseOfferRequest> {
        private final SimpleParsers.StringParser mcountryOfResidenceParser;
        private final SimpleParsers.StringParser mofferTokenParser;
        private final SimpleParsers.StringParser mcurrentCountryParser;
        /**
         * This parser and the four declared after it read fields inherited from PurchaseRequest,
         * as does mAuthSupportedModelParser. All ten parser fields hold the same
         * StringParser.INSTANCE.
         */
        private final SimpleParsers.StringParser mpurchaseChannelParser;
        private final SimpleParsers.StringParser mclientIPParser;
        private final SimpleParsers.StringParser mubidParser;
        private final SimpleParsers.StringParser mAuthSupportedModelParser;
        private final SimpleParsers.StringParser mfirmwareParser;
        private final SimpleParsers.StringParser massociateTagParser;
        private final SimpleParsers.StringParser mtestAuthorizationParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            this.mcountryOfResidenceParser = SimpleParsers.StringParser.INSTANCE;
            this.mofferTokenParser = SimpleParsers.StringParser.INSTANCE;
            this.mcurrentCountryParser = SimpleParsers.StringParser.INSTANCE;
            this.mpurchaseChannelParser = SimpleParsers.StringParser.INSTANCE;
            this.mclientIPParser = SimpleParsers.StringParser.INSTANCE;
            this.mubidParser = SimpleParsers.StringParser.INSTANCE;
            this.mAuthSupportedModelParser = SimpleParsers.StringParser.INSTANCE;
            this.mfirmwareParser = SimpleParsers.StringParser.INSTANCE;
            this.massociateTagParser = SimpleParsers.StringParser.INSTANCE;
            this.mtestAuthorizationParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private PurchaseOfferRequest parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // A new builder per call, so a Parser instance can be reused across requests without
            // carrying values from one to the next.
            final Builder targetBuilder = new Builder();

            // Precondition: the caller must already have moved jp onto the object's START_OBJECT
            // token. For {}, the next token already ends the object and the loop body never runs.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken currentToken = jp.nextToken();

            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name to its value, so the null tests and the value
                    // parsers below see the value token.
                    currentToken = jp.nextToken();
                    final JsonToken fieldValueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "purchaseChannel":
                                // The pattern used for every string field: a JSON null stores null
                                // without calling the parser. For the fields declared in this
                                // class, that null later becomes Optional.absent() for the two
                                // country strings, or fails the offerToken check.
                                targetBuilder.purchaseChannel = fieldValueToken == JsonToken.VALUE_NULL ? null : mpurchaseChannelParser.parse(jp);
                                break;
                            case "countryOfResidence":
                                targetBuilder.countryOfResidence = fieldValueToken == JsonToken.VALUE_NULL ? null : mcountryOfResidenceParser.parse(jp);
                                break;
                            case "clientIP":
                                targetBuilder.clientIP = fieldValueToken == JsonToken.VALUE_NULL ? null : mclientIPParser.parse(jp);
                                break;
                            case "ubid":
                                targetBuilder.ubid = fieldValueToken == JsonToken.VALUE_NULL ? null : mubidParser.parse(jp);
                                break;
                            case "authSupportedModel":
                                targetBuilder.authSupportedModel = fieldValueToken == JsonToken.VALUE_NULL ? null : mAuthSupportedModelParser.parse(jp);
                                break;
                            case "firmware":
                                targetBuilder.firmware = fieldValueToken == JsonToken.VALUE_NULL ? null : mfirmwareParser.parse(jp);
                                break;
                            case "multiFactorAuthSupportedInApp":
                                // A primitive boolean cannot be null, so a JSON null raises a
                                // JsonContractException. The catch below reports it, and the
                                // builder field keeps its earlier value.
                                if (fieldValueToken == JsonToken.VALUE_NULL) { throw new JsonContractException("primitive field multiFactorAuthSupportedInApp can't be null"); }
                                targetBuilder.multiFactorAuthSupportedInApp = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            case "offerToken":
                                // A null token is accepted at this point; it is only enforced once
                                // all fields have been read.
                                targetBuilder.offerToken = fieldValueToken == JsonToken.VALUE_NULL ? null : mofferTokenParser.parse(jp);
                                break;
                            case "associateTag":
                                targetBuilder.associateTag = fieldValueToken == JsonToken.VALUE_NULL ? null : massociateTagParser.parse(jp);
                                break;
                            case "currentCountry":
                                targetBuilder.currentCountry = fieldValueToken == JsonToken.VALUE_NULL ? null : mcurrentCountryParser.parse(jp);
                                break;
                            case "testAuthorization":
                                targetBuilder.testAuthorization = fieldValueToken == JsonToken.VALUE_NULL ? null : mtestAuthorizationParser.parse(jp);
                                break;
                            default:
                                // An unknown nested object or array is skipped through its closing
                                // token, and an unknown scalar is passed over by the next
                                // nextToken. For example, in {"extra":{"a":1},"offerToken":"t1"}
                                // the token is still read.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // Moves past the remainder of a failed container value if the cursor is
                        // still on its start token, reports the error with the field name, and
                        // continues with the next field.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing "
                            + "PurchaseOfferRequest so we may drop this from the response (if field was required). Will try to "
                            + "continue parsing.");
                    }
                }
                // Advances to the next field name or to the object's end, which stops the loop. If
                // a field name repeats, the later value overwrites the earlier one in the builder.
                currentToken = jp.nextToken();
            }
            // If this check lets a missing or null offerToken through, build still fails, because
            // the constructor's Preconditions.checkNotNull throws NullPointerException.
            JsonParsingUtils.checkNotNull(targetBuilder.offerToken, this, "offerToken");
            return targetBuilder.build();
        }

        @Nonnull
        private PurchaseOfferRequest parseInternal(@Nonnull final JsonNode jp) throws IOException, JsonContractException {
            // Rejects a non-object root before any field is read.
            JsonParsingUtils.throwIfNotObject(jp, "PurchaseOfferRequest");

            final Builder targetBuilder = new Builder();

            for (final Iterator<String> fieldIterator = jp.fieldNames(); fieldIterator.hasNext();) {
                final String fieldName = fieldIterator.next();
                // Every value is already a complete node, so unlike the streaming path there is no
                // cursor to skip, either in the default case or in the catch.
                final JsonNode fieldValueToken = jp.get(fieldName);
                try {
                    switch (fieldName) {
                        case "purchaseChannel":
                            targetBuilder.purchaseChannel = fieldValueToken.isNull() ? null : mpurchaseChannelParser.parse(fieldValueToken);
                            break;
                        case "countryOfResidence":
                            targetBuilder.countryOfResidence = fieldValueToken.isNull() ? null : mcountryOfResidenceParser.parse(fieldValueToken);
                            break;
                        case "clientIP":
                            targetBuilder.clientIP = fieldValueToken.isNull() ? null : mclientIPParser.parse(fieldValueToken);
                            break;
                        case "ubid":
                            targetBuilder.ubid = fieldValueToken.isNull() ? null : mubidParser.parse(fieldValueToken);
                            break;
                        case "authSupportedModel":
                            targetBuilder.authSupportedModel = fieldValueToken.isNull() ? null : mAuthSupportedModelParser.parse(fieldValueToken);
                            break;
                        case "firmware":
                            targetBuilder.firmware = fieldValueToken.isNull() ? null : mfirmwareParser.parse(fieldValueToken);
                            break;
                        case "multiFactorAuthSupportedInApp":
                            // Applies the same rule as the streaming path: a JSON null for this
                            // primitive boolean is reported as a contract error and leaves the
                            // builder value unchanged.
                            if (fieldValueToken.isNull()) { throw new JsonContractException("primitive field multiFactorAuthSupportedInApp can't be null"); }
                            targetBuilder.multiFactorAuthSupportedInApp = SimpleParsers.parsePrimitiveBoolean(fieldValueToken);
                            break;
                        case "offerToken":
                            // A null node stores a null token here; the check after the loop
                            // decides whether that is acceptable.
                            targetBuilder.offerToken = fieldValueToken.isNull() ? null : mofferTokenParser.parse(fieldValueToken);
                            break;
                        case "associateTag":
                            targetBuilder.associateTag = fieldValueToken.isNull() ? null : massociateTagParser.parse(fieldValueToken);
                            break;
                        case "currentCountry":
                            targetBuilder.currentCountry = fieldValueToken.isNull() ? null : mcurrentCountryParser.parse(fieldValueToken);
                            break;
                        case "testAuthorization":
                            targetBuilder.testAuthorization = fieldValueToken.isNull() ? null : mtestAuthorizationParser.parse(fieldValueToken);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failure is only reported; iteration simply moves to the next field name.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing "
                            + "PurchaseOfferRequest so we may drop this from the response (if field was required). Will "
                            + "try to continue parsing.");
                }
            }
            // The tree path applies the same required-token rule as the streaming path, so both
            // inputs yield the same result for the same document.
            JsonParsingUtils.checkNotNull(targetBuilder.offerToken, this, "offerToken");

            return targetBuilder.build();
        }

        @Override
        @Nonnull
        public PurchaseOfferRequest parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Opens a trace named "PurchaseOfferRequest:Parse" for the streaming path. The finally
            // block ends it even when the offerToken check or a parser throws.
            final Object trace = serviceTypesProxy.beginTrace("PurchaseOfferRequest:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public PurchaseOfferRequest parse(@Nonnull final JsonNode jp) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The tree path uses the trace name "PurchaseOfferRequest:ParseTree", so traces from
            // the two entry points stay distinct.
            final Object trace = serviceTypesProxy.beginTrace("PurchaseOfferRequest:ParseTree");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

    }
}
