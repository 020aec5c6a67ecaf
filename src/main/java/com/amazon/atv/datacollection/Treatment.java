/*
 * Holds one pair of optional strings, weblabName and treatmentName, and converts it to and from
 * JSON. Builder collects raw, possibly null values, and build wraps each in Optional, so null and
 * missing end up as the same absent state. Generator writes an object holding only the present
 * fields. Parser reads either a streaming JsonParser or a JsonNode tree into a Builder, skips
 * unknown keys, and reports a value that fails to parse through ServiceTypesProxy before going on
 * with the next key. Because generation omits absent fields and parsing maps a JSON null to
 * absent, {"weblabName":null} and {} both parse to equal Treatments.
 */
package com.amazon.atv.datacollection;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class Treatment {
    /**
     * Absent when the key was missing, held JSON null, or failed to parse. The constructor always
     * wraps, so this is never null itself.
     */
    public final Optional<String> weblabName;
    public final Optional<String> treatmentName;

    /**
     * Reads the builder's values once, at construction, so later changes to the builder do not
     * alter this instance.
     */
    private Treatment(final Builder builder) {
        weblabName = Optional.fromNullable(builder.weblabName);
        treatmentName = Optional.fromNullable(builder.treatmentName);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Treatment)) {
            return false;
        }
        final Treatment other = (Treatment) o;
        // Compares the Optional wrappers, so two absent fields are equal and a present value
        // equals only the same string.
        return Objects.equal(weblabName, other.weblabName) &&
                Objects.equal(treatmentName, other.treatmentName);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping equal instances at equal hash codes.
        return Objects.hashCode(
                weblabName,
                treatmentName);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("weblabName", weblabName)
                .add("treatmentName", treatmentName)
                .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Public and nullable; a null here becomes an absent field in the built Treatment.
         */
        public String weblabName;
        public String treatmentName;

        /**
         * Each call makes a new Treatment from the fields as they are now, so one builder can
         * produce several instances.
         */
        public Treatment build() {
            return new Treatment(this);
        }
    }

    public static class Generator implements JacksonJsonGenerator<Treatment> {

        private final SimpleGenerators.StringGenerator mbasicStringGenerator;

        public Generator() {
            mbasicStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;
        }

        @Override
        public void generate(@Nonnull final Treatment object, @Nonnull final JsonGenerator generator) throws IOException {
            generator.writeStartObject();
            writeFields(object, generator);
            generator.writeEndObject();
        }

        /**
         * Writes the keys without the surrounding braces, so a caller that already opened an
         * object can append them; generate adds the braces. For weblabName "a" and an absent
         * treatmentName, only the weblabName key is written.
         */
        public void writeFields(final Treatment object, final JsonGenerator generator) throws IOException {
            if (object.weblabName.isPresent()) {
                generator.writeFieldName("weblabName");
                mbasicStringGenerator.generate(object.weblabName.get(), generator);
            }
            if (object.treatmentName.isPresent()) {
                generator.writeFieldName("treatmentName");
                mbasicStringGenerator.generate(object.treatmentName.get(), generator);
            }
        }
    }

    public static class Parser extends JacksonJsonParserBase<Treatment> {
        private final SimpleParsers.StringParser mbasicStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private Treatment parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the parser must already sit on the object's START_OBJECT token, and
            // JsonValidator rejects any other position.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for(JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // Moves from the key to its value, so the switch sees the value token and the
                    // string parser reads from there.
                    parser.nextToken();
                    final JsonToken fieldValueToken = parser.getCurrentToken();
                    try {
                        switch (currentFieldName) {
                            case "weblabName": {
                                // A JSON null leaves the builder field null, which build turns
                                // into absent. A repeated key overwrites the earlier value.
                                builder.weblabName = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mbasicStringParser.parse(parser);
                                break;
                            }
                            case "treatmentName": {
                                builder.treatmentName = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mbasicStringParser.parse(parser);
                                break;
                            }
                            default:
                                // For an unknown object or array value, Jackson's skipChildren
                                // moves to its closing token, so the loop's next nextToken lands
                                // on the following key. For a scalar value it does nothing.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Skips what remains of a failed object or array value so the loop can
                        // continue at the next key. The field keeps whatever the builder held
                        // before, which is null on its first occurrence.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing Treatment so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }

        @Nonnull
        private Treatment parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The tree path needs no token bookkeeping, because each key's value arrives whole.
            // Unknown keys are therefore just ignored rather than skipped.
            JsonParsingUtils.throwIfNotObject(node, "Treatment");
            final Builder builder = new Builder();
            for(final Iterator<String> fieldNames = node.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                // Never null here, since the name came from this node's own field list.
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "weblabName": {
                            builder.weblabName = fieldValue.isNull() ? null : mbasicStringParser.parse(fieldValue);
                            break;
                        }
                        case "treatmentName": {
                            builder.treatmentName = fieldValue.isNull() ? null : mbasicStringParser.parse(fieldValue);
                            break;
                        }
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing Treatment so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        @Override
        public Treatment parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // endTrace sits in the finally block, so each beginTrace is paired with one endTrace
            // even when parsing throws. IOException, JsonParseException and any
            // JsonContractException raised outside the per-field catch pass through to the caller.
            final Object token = typesProxy.beginTrace("Treatment:Parse");
            try
            {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(token);
            }
        }

        @Nonnull
        @Override
        public Treatment parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // Uses a separate trace name, so streaming and tree parsing are traced apart.
            final Object token = typesProxy.beginTrace("Treatment:ParseTree");
            try
            {
                return parseInternal(node);
            } finally {
                typesProxy.endTrace(token);
            }
        }
    }
}
