/*
 * Holds an immutable set of eight optional string attributes (asn, state, msa, region, zip, city,
 * dma and country) and reads it from JSON. A mutable Builder collects them as nullable strings,
 * and build() passes it to the private constructor, which wraps each one in a Guava Optional.
 * Parser fills a Builder from either a streaming Jackson JsonParser or a JsonNode tree. No field
 * is mandatory, so an empty JSON object yields a GeoInfo with every field absent. A field that
 * fails to parse is logged and left unset while parsing continues.
 */
package com.amazon.atvplaybackoptimizationservice;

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

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GeoInfo {
    /**
     * Each field is Optional.absent() when it was missing or JSON null, and is never null itself.
     */
    public final Optional<String> asn;
    public final Optional<String> state;
    public final Optional<String> msa;
    public final Optional<String> region;
    public final Optional<String> zip;
    public final Optional<String> city;
    public final Optional<String> dma;
    public final Optional<String> country;

    /**
     * Has no null checks, so even a Builder with nothing set builds a valid GeoInfo.
     */
    private GeoInfo(final Builder builder) {
        this.asn = Optional.fromNullable(builder.asn);
        this.state = Optional.fromNullable(builder.state);
        this.msa = Optional.fromNullable(builder.msa);
        this.region = Optional.fromNullable(builder.region);
        this.zip = Optional.fromNullable(builder.zip);
        this.city = Optional.fromNullable(builder.city);
        this.dma = Optional.fromNullable(builder.dma);
        this.country = Optional.fromNullable(builder.country);
    }

    @Override
    public boolean equals(final Object obj) {
        // The same reference falls through to true; null or another type fails instanceof and
        // yields false.
        if ((obj != this)) {
            if ((!(obj instanceof GeoInfo))) {
                return false;
            }
            final GeoInfo their = ((GeoInfo)obj);
            // Absent only equals absent, so a missing field and an empty string are different
            // values.
            if ((!Objects.equal(this.asn, their.asn))) {
                return false;
            }
            if ((!Objects.equal(this.state, their.state))) {
                return false;
            }
            if ((!Objects.equal(this.msa, their.msa))) {
                return false;
            }
            if ((!Objects.equal(this.region, their.region))) {
                return false;
            }
            if ((!Objects.equal(this.zip, their.zip))) {
                return false;
            }
            if ((!Objects.equal(this.city, their.city))) {
                return false;
            }
            if ((!Objects.equal(this.dma, their.dma))) {
                return false;
            }
            if ((!Objects.equal(this.country, their.country))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, keeping equal objects' hash codes equal.
        return Objects.hashCode(this.asn, this.state, this.msa, this.region, this.zip, this.city, this.dma, this.country);
    }

    @Override
    public String toString() {
        // Prints all eight fields, with absent ones shown as Optional.absent().
        return (((((((((MoreObjects.toStringHelper(this).add("asn", this.asn)).add("state", state)).add("msa", msa)).add("region", region)).add("zip", zip)).add("city", city)).add("dma", dma)).add("country", country)).toString());
    }

    /**
     * Mutable holder for the parser and tests; fields may be set in any order, and one builder
     * should be filled by a single thread.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String asn = null;
        public String state = null;
        public String msa = null;
        public String region = null;
        public String zip = null;
        public String city = null;
        public String dma = null;
        public String country = null;
        public Builder() { }

        /**
         * Each call creates a new GeoInfo from the current values, so the builder can be reused
         * afterwards.
         */
        public GeoInfo build() {
            return new GeoInfo(this);
        }
    }

    /**
     * Holds only the shared string parser; every parse call builds into its own new Builder.
     */
    public static class Parser extends JacksonJsonParserBase<GeoInfo> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Used for all eight fields, since every GeoInfo attribute is a string.
         */
        private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Expects p on the START_OBJECT of a GeoInfo and consumes tokens through its matching end.
         * One nextToken moves from each field name to its value, and the one at the bottom of the
         * loop moves on to the next name.
         */
        @Nonnull
        private GeoInfo parseInternal(@Nonnull final JsonParser p) throws java.io.IOException, JsonParseException, JsonContractException {
            final Builder object = new Builder();
            // Fails at once if the parser is not positioned on an object start.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            JsonToken token = p.nextToken();
            while ( JsonValidator.isInsideObject(token) ) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = p.getCurrentName();
                    token = p.nextToken();
                    // This is now the value token, so a JSON null sets the field to null without
                    // calling the string parser.
                    final JsonToken currentToken = p.getCurrentToken();

                    try {
                        // A repeated key overwrites the earlier value, so the last occurrence
                        // wins.
                        switch (fieldName) {
                            case "asn":
                                object.asn = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "state":
                                object.state = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "msa":
                                object.msa = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "region":
                                object.region = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "zip":
                                object.zip = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "city":
                                object.city = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "dma":
                                object.dma = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            case "country":
                                object.country = ((currentToken == JsonToken.VALUE_NULL) ? (null) : this.stringParser.parse(p));
                                break;
                            // Unknown keys are skipped; for a nested object or array, skipChildren
                            // moves to its end so its inner names are not read as GeoInfo fields.
                            default:
                                p.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Drops the rest of a bad value's structure so parsing resumes at the next
                        // field; the field keeps its earlier value, normally null.
                        p.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GeoInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = p.nextToken();
            }
            // Builds from whatever was read: {"city":"X","other":[1,2]} gives city
            // Optional.of("X") and the other seven fields absent.
            return object.build();
        }

        /**
         * Same mapping as the streaming version, over a finished tree, so unknown keys need no
         * skipping.
         */
        @Nonnull
        private GeoInfo parseInternal(@Nonnull final JsonNode p) throws java.io.IOException, JsonContractException {
            // Rejects any node that is not a JSON object before reading fields.
            JsonParsingUtils.throwIfNotObject(p, "GeoInfo");
            final Builder object = new Builder();
            final Iterator<String> keys = p.fieldNames();
            while ( keys.hasNext() ) {
                final String fieldName = keys.next();
                // Reads the node for a key just returned by fieldNames; a JSON null arrives as a
                // null node that isNull() detects.
                final JsonNode value = p.get(fieldName);

                try {
                    switch (fieldName) {
                        case "asn":
                            object.asn = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "state":
                            object.state = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "msa":
                            object.msa = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "region":
                            object.region = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "zip":
                            object.zip = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "city":
                            object.city = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "dma":
                            object.dma = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        case "country":
                            object.country = ((value.isNull()) ? (null) : this.stringParser.parse(value));
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Logs the failing field, leaves it unset and continues with the next key.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GeoInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return object.build();
        }

        /**
         * Wraps parsing in a trace labeled GeoInfo:Parse that the finally block ends even when
         * parsing throws.
         */
        @Override
        @Nonnull
        public GeoInfo parse(@Nonnull final JsonParser p) throws java.io.IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object beginTrace = proxy.beginTrace("GeoInfo:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(beginTrace);
            }
        }

        /**
         * Tree input uses its own trace label, GeoInfo:ParseTree, ended the same way in finally.
         */
        @Override
        @Nonnull
        public GeoInfo parse(@Nonnull final JsonNode p) throws java.io.IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object beginTrace = proxy.beginTrace("GeoInfo:ParseTree");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(beginTrace);
            }
        }
    }

}
