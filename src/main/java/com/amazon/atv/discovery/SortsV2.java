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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Represents an ordered list of sorts.
 */
public class SortsV2 extends SortsBase {
    /*
     * **********************************
     * ********** Local Fields **********
     * **********************************
     */
    public final ImmutableList<SortBase> sortList;

    /*
     * ****************************
     * ********** equals **********
     * ****************************
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof SortsV2)) return false;
        SortsV2 other = (SortsV2)obj;
        if (!super.equals(obj)) return false;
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
        return Objects.hashCode(super.hashCode(), sortList);
    }


    /*
     * *****************************
     * ********** toString **********
     * *****************************
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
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
    private SortsV2(Builder builder) {
        super(builder);
        sortList = Preconditions.checkNotNull(builder.sortList, "Unexpected null field: sortList");
    }

    /**
     * Builder class for SortsV2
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
         * A list of sorts.
         */
        public ImmutableList<SortBase> sortList;

        /*
         * *****************************
         * ********** build **********
         * *****************************
         */
        /**
         * Builds the SortsV2.
         */
        public SortsV2 build() {
            return new SortsV2(this);
        }
    }

    /**
     * Jackson-based Simple JSON Parser for SortsV2
     */
    public static class Parser extends JacksonJsonParserBase<SortsV2> {
        /*
         * **********************************
         * ********** Local Fields **********
         * **********************************
         */
        private final ListParser<SortBase> mSortBaseListParser;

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

            mSortBaseListParser = ListParser.newParser(new SortBase.Parser(objectMapper));
        }

        /*
         * **************************************
         * ********** Parsing logic *************
         * **************************************
         */
        /**
         * Parses an object from the supplied JsonParser.
         *
         * @param parser whose nextValue should be a {@link SortsV2}
         * @return a valid {@link SortsV2} object
         * @throws IOException if some problem accessing the data occurs
         * @throws JsonParseException if some problem occurs parsing the data into JSON tokens
         * @throws JsonContractException if missing or unexpected fields or values are found
         */
        private @Nonnull SortsV2 parseInternal(final @Nonnull JsonParser parser)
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
                    case "sortList":
                        builder.sortList = token == JsonToken.VALUE_NULL ? null : mSortBaseListParser.parse(parser);
                        // CHECKSTYLE:OFF
                        break;
                    // CHECKSTYLE:ON
                    case "version":
                    // primitive
                        if (token == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(parser);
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
                            fieldname + " failed to parse when parsing SortsV2 so we may drop this from "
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
         * @param node containing an object of type {@link SortsV2}
         * @return a valid {@link SortsV2} object
         * @throws IOException if some problem accessing the data occurs
         * @throws JsonContractException if missing or unexpected fields or values are found
         */
        private @Nonnull SortsV2 parseInternal(final @Nonnull JsonNode node) throws IOException, JsonContractException {
        JsonParsingUtils.throwIfNotObject(node, "SortsV2");
        Builder builder = new Builder();

        String fieldname;
        JsonNode value;

        // Loop over tokens until all object fields are processed
        for (Iterator<String> itr = node.fieldNames(); itr.hasNext(); ) {
            fieldname = itr.next();
            value = node.get(fieldname);

            try { switch(fieldname) {
                case "sortList":
                    builder.sortList = value.isNull() ? null : mSortBaseListParser.parse(value);
                    // CHECKSTYLE:OFF
                    break;
                // CHECKSTYLE:ON
                case "version":
                // primitive
                    if (value.isNull()) {
                        throw new JsonContractException("primitive field version can't be null");
                    }
                    builder.version = SimpleParsers.parsePrimitiveInt(value);
                    // CHECKSTYLE:OFF
                    break;
                // CHECKSTYLE:ON
            }} catch (final JsonContractException jce) {
                final String msg =
                        fieldname + " failed to parse when parsing SortsV2 so we may drop this from "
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
         * @param parser whose nextValue should be a <code>SortsV2</code>
         * @return a valid {@link SortsV2} object
         * @throws IOException if some problem accessing the data occurs
         * @throws JsonParseException if some problem occurs parsing the data into JSON tokens
         * @throws JsonContractException if missing or unexpected fields or values are found
         */
        @Override
        public @Nonnull SortsV2 parse(final @Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object timer = proxy.beginTrace("SortsV2:Parse");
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
         * @return a valid {@link SortsV2} object
         * @throws IOException if some problem accessing the data occurs
         * @throws JsonContractException missing or unexpected fields or values are found
         */
        @Override
        @Nonnull
        public SortsV2 parse(final @Nonnull JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object timer = proxy.beginTrace("SortsV2:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(timer);
            }
        }

    }
}
