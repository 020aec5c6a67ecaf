package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Represents an ordered list of sorts with an optional title.
 */
public class Sorts extends SortsBase {
    /*
     * **********************************
     * ********** Local Fields **********
     * **********************************
     */
    public final Optional<String> text;

    public final ImmutableList<Sort> sortList;

    /*
     * ****************************
     * ********** equals **********
     * ****************************
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof Sorts)) return false;
        Sorts other = (Sorts)obj;
        if (!super.equals(obj)) return false;
        if (!Objects.equal(text, other.text)) return false;
        if (!Objects.equal(sortList, other.sortList)) return false;

        return true;
    }

    /*
     * ************************************
     * ********** hashCode **********
     * ************************************
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), text, sortList);
    }


    /*
     * *****************************
     * ********** toString **********
     * *****************************
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("text", text)
                .add("sortList", sortList)
                .toString();
    }

    /*
     * **********************************
     * ********** Constructor(s) ********
     * **********************************
     */

    /**
     * Private constructor that turns a Builder into an instance.
     * Private to ensure the use of the Builder.
     */
    private Sorts(Builder builder) {
        super(builder);
        text = Optional.fromNullable(builder.text);
        sortList = Preconditions.checkNotNull(builder.sortList, "Unexpected null field: sortList");
    }

    /**
     * Builder class for Sorts
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends SortsBase.Builder {
        /*
         * **********************************
         * ********** Local Fields **********
         * **********************************
         */
        /**
         * Optional title for the sort collection.
         */
        public String text;

        /**
         * A list of sorts.
         */
        public ImmutableList<Sort> sortList;

        /*
         * *****************************
         * ********** build **********
         * *****************************
         */
        /**
         * Builds the Sorts.
         */
        public Sorts build() {
            return new Sorts(this);
        }
    }

    /**
     * Jackson-based Simple JSON Parser for Sorts
     */
    public static class Parser extends JacksonJsonParserBase<Sorts> {
        /*
         * **********************************
         * ********** Local Fields **********
         * **********************************
         */
        private final ListParser<Sort> mSortListParser;
        private final SimpleParsers.StringParser mStringParser;

        /*
         * **********************************
         * ********** Constructor(s) ********
         * **********************************
         */
        /**
         * Constructs a new Parser with the given
         * ObjectMapper for parsing.
         */
        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);

            mSortListParser = ListParser.newParser(new Sort.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /*
         * **************************************
         * ********** Parsing logic *************
         * **************************************
         */
        /**
         * Parses an object from the supplied JsonParser.
         *
         * @param parser whose nextValue should be a {@link Sorts}
         * @return a valid {@link Sorts} object
         * @throws IOException if some problem accessing the data occurs
         * @throws JsonParseException if some problem occurs parsing the data into JSON tokens
         * @throws JsonContractException if missing or unexpected fields or values are found
         */
        private @Nonnull Sorts parseInternal(final @Nonnull JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
        final Builder builder = new Builder();

        // Check that current token belongs to this object.
        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
        // Loop over tokens until all object fields are processed
        for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
            if (token == JsonToken.FIELD_NAME) {
                String fieldname = parser.getCurrentName();
                parser.nextToken();
                token = parser.getCurrentToken();

                try { switch(fieldname) {
                    case "version":
                    // primitive
                        if (token == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(parser);
                        // CHECKSTYLE:OFF
                        break;
                    // CHECKSTYLE:ON
                    case "text":
                        builder.text = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                        // CHECKSTYLE:OFF
                        break;
                    // CHECKSTYLE:ON
                    case "sortList":
                        builder.sortList = token == JsonToken.VALUE_NULL ? null : mSortListParser.parse(parser);
                        // CHECKSTYLE:OFF
                        break;
                    // CHECKSTYLE:ON
                    default:
                        parser.skipChildren();
                        // CHECKSTYLE:OFF
                        break;
                    // CHECKSTYLE:ON
                }} catch (final JsonContractException jce) {
                    parser.skipChildren();
                    final String msg =
                            fieldname + " failed to parse when parsing Sorts so we may drop this from "
                            + "the response (if field was required). Will try to continue parsing.";
                    ServiceTypesProxy.getInstance().exception(jce, msg);
                }
            }
        }
        JsonParsingUtils.checkNotNull(builder.sortList, this, "sortList");

        return builder.build();
    }

        /**
         * Parses an object from the supplied {@link JsonNode}.
         *
         * <p>Unlike {@link #parse(JsonParser)}, this method does not require that the JsonNode represent the
         * entirety of the object being deserialized.  If the JsonNode is part of a larger hierarchy, the
         * only fields that will be read from the JsonNode are the fields of this object; the depth and
         * the names of any ancestors do not matter when determining if this object can be parsed from
         * the JsonNode.</p>
         *
         * @param node containing an object of type {@link Sorts}
         * @return a valid {@link Sorts} object
         * @throws IOException if some problem accessing the data occurs
         * @throws JsonContractException if missing or unexpected fields or values are found
         */
        private @Nonnull Sorts parseInternal(final @Nonnull JsonNode node) throws IOException, JsonContractException {
        JsonParsingUtils.throwIfNotObject(node, "Sorts");
        Builder builder = new Builder();

        String fieldname;
        JsonNode value;

        // Loop over tokens until all object fields are processed
        for (Iterator<String> itr = node.fieldNames(); itr.hasNext(); ) {
            fieldname = itr.next();
            value = node.get(fieldname);

            try { switch(fieldname) {
                case "version":
                // primitive
                    if (value.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    builder.version = SimpleParsers.parsePrimitiveInt(value);
                    // CHECKSTYLE:OFF
                    break;
                // CHECKSTYLE:ON
                case "text":
                    builder.text = value.isNull() ? null : mStringParser.parse(value);
                    // CHECKSTYLE:OFF
                    break;
                // CHECKSTYLE:ON
                case "sortList":
                    builder.sortList = value.isNull() ? null : mSortListParser.parse(value);
                    // CHECKSTYLE:OFF
                    break;
                // CHECKSTYLE:ON
            }} catch (final JsonContractException jce) {
                final String msg =
                        fieldname + " failed to parse when parsing Sorts so we may drop this from "
                        + "the response (if field was required). Will try to continue parsing.";
                ServiceTypesProxy.getInstance().exception(jce, msg);
            }
        }
        JsonParsingUtils.checkNotNull(builder.sortList, this, "sortList");

        return builder.build();
    }

        /**
         * Parses an object from the supplied JsonParser.
         * 
         * @param parser whose nextValue should be a <code>Sorts</code>
         * @return a valid {@link Sorts} object
         * @throws IOException if some problem accessing the data occurs
         * @throws JsonParseException if some problem occurs parsing the data into JSON tokens
         * @throws JsonContractException if missing or unexpected fields or values are found
         */
        @Override
        public @Nonnull Sorts parse(final @Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object timer = proxy.beginTrace("Sorts:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(timer);
            }
        }


        /**
         * Parses an object from the supplied tree.
         *
         * <p>Unlike {@link #parse(JsonParser)}, this method does not require that the JsonNode represent the
         * entirety of the object being deserialized.  If the JsonNode is part of a larger hierarchy, the
         * only fields that will be read from the JsonNode are the ones relevant to this type; the depth
         * and the names of any ancestors do not matter when determining if this type can be
         * parsed from the JsonNode.</p>
         *
         * @param node contained the object
         * @return a valid {@link Sorts} object
         * @throws IOException if some problem accessing the data occurs
         * @throws JsonContractException missing or unexpected fields or values are found
         */
        @Override
        @Nonnull
        public Sorts parse(final @Nonnull JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object timer = proxy.beginTrace("Sorts:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(timer);
            }
        }

    }
}
