/*
 * Wraps one required list of strings, WeblabList, and converts it to and from JSON. The
 * constructor refuses a null list, so every instance holds a list and Generator writes the key
 * unconditionally. Parser reads a streaming JsonParser or a JsonNode tree into a Builder and skips
 * unknown keys. It reports a list that fails to parse through ServiceTypesProxy, and after reading
 * the whole object it checks that a list was found before building.
 */
package com.amazon.atv.datacollection;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListGenerator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class WeblabTreatmentRequest {
    /**
     * Never null. As an ImmutableList it cannot change after construction.
     */
    public final ImmutableList<String> WeblabList;

    private WeblabTreatmentRequest(final Builder builder) {
        // Throws NullPointerException with this message when the builder's list is null, including
        // when a Builder is used directly without setting the field.
        WeblabList = Preconditions.checkNotNull(builder.WeblabList, "Unexpected null field: WeblabList");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof WeblabTreatmentRequest)) {
            return false;
        }
        final WeblabTreatmentRequest other = (WeblabTreatmentRequest) o;
        // ImmutableList equality compares elements in order, so ["a","b"] and ["b","a"] make
        // different requests.
        return Objects.equal(WeblabList, other.WeblabList);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                WeblabList);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("WeblabList", WeblabList)
                .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Must be set before build. An empty list is accepted; only null is refused.
         */
        public ImmutableList<String> WeblabList;

        public WeblabTreatmentRequest build() {
            return new WeblabTreatmentRequest(this);
        }
    }

    public static class Generator implements JacksonJsonGenerator<WeblabTreatmentRequest> {
        private final ListGenerator<String> mWeblabNameListGenerator;

        public Generator() {
            // Built once in the constructor and reused for every generate call.
            mWeblabNameListGenerator = ListGenerator.newGenerator(SimpleGenerators.StringGenerator.INSTANCE);
        }

        @Override
        public void generate(@Nonnull final WeblabTreatmentRequest object, @Nonnull final JsonGenerator generator) throws IOException {
            generator.writeStartObject();
            writeFields(object, generator);
            generator.writeEndObject();
        }

        /**
         * Needs no presence check, because the constructor guarantees a non-null list. The braces
         * are left out so the key can be added to an object a caller has already opened.
         */
        public void writeFields(final WeblabTreatmentRequest object, final JsonGenerator generator) throws IOException {
            generator.writeFieldName("WeblabList");
            mWeblabNameListGenerator.generate(object.WeblabList, generator);
        }
    }

    public static class Parser extends JacksonJsonParserBase<WeblabTreatmentRequest> {
        private final ListParser<String> mWeblabNameListParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mWeblabNameListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
        }

        @Nonnull
        private WeblabTreatmentRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the parser must already be positioned on this object's START_OBJECT
            // token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for(JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // Advances from the key to its value token, which the null check and the list
                    // parser both read.
                    parser.nextToken();
                    final JsonToken fieldValueToken = parser.getCurrentToken();
                    try {
                        switch (currentFieldName) {
                            case "WeblabList": {
                                // A JSON null leaves the field null, and the check after the loop
                                // then refuses it; unlike an optional field, it does not become an
                                // absent value.
                                builder.WeblabList = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mWeblabNameListParser.parse(parser);
                                break;
                            }
                            default:
                                // Keys match exactly, so "weblabList" lands here and is skipped,
                                // and the missing list is then refused after the loop.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // A failed list leaves the field null unless an earlier occurrence set it.
                        // The post-loop check therefore also covers a list that was present but
                        // malformed.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing WeblabTreatmentRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Runs after the whole object is consumed, so the key may appear anywhere in it. The
            // null list is handed to JsonParsingUtils here, before build, whose constructor would
            // otherwise throw NullPointerException.
            JsonParsingUtils.checkNotNull(builder.WeblabList, this, "WeblabList");

            return builder.build();
        }

        @Nonnull
        private WeblabTreatmentRequest parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The tree path rejects a node that is not an object before reading any keys.
            JsonParsingUtils.throwIfNotObject(node, "WeblabTreatmentRequest");
            final Builder builder = new Builder();
            for(final Iterator<String> fieldNames = node.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "WeblabList": {
                            // The tree path treats null the same way as the streaming path,
                            // leaving the field for the check below to refuse.
                            builder.WeblabList = (fieldValue.isNull()) ? null : mWeblabNameListParser.parse(fieldValue);
                            break;
                        }
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // No skipChildren is needed here, since the tree value is already fully read.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing WeblabTreatmentRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Repeats the streaming path's requirement, so both entry points refuse input with no
            // usable list.
            JsonParsingUtils.checkNotNull(builder.WeblabList, this, "WeblabList");

            return builder.build();
        }

        @Nonnull
        @Override
        public WeblabTreatmentRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            // The finally block pairs this beginTrace with endTrace even when the required-field
            // check throws.
            final Object token = typesProxy.beginTrace("WeblabTreatmentRequest:Parse");
            try
            {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(token);
            }
        }

        @Nonnull
        @Override
        public WeblabTreatmentRequest parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.getInstance();
            final Object token = typesProxy.beginTrace("WeblabTreatmentRequest:ParseTree");
            try
            {
                return parseInternal(node);
            } finally {
                typesProxy.endTrace(token);
            }
        }
    }
}
