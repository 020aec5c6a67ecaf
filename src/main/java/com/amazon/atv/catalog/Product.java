/*
 * Holds the one required string, asin, for a catalog item and builds instances from JSON. Parser
 * has two routes: a streaming one over a JsonParser and one over a JsonNode tree that is already
 * built. Each public parse opens a ServiceTypesProxy trace around its private parseInternal. Both
 * routes fill a mutable Builder field by field and log any field that raises
 * JsonContractException, then keep reading. They check that asin was set and only then call build,
 * whose constructor rejects a null asin.
 */
package com.amazon.atv.catalog;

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

/**
 * Data type representing the information essential to identify a catalog item
 */
public class Product {
    /**
     * The constructor rejects null, so this is never null once a Product exists; it is the only
     * input to equals, hashCode and toString.
     */
    public final String asin;

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder
    {
        /**
         * Stays null until set: parsing leaves it null when the JSON value is null, when the key
         * is absent, or when the value fails to parse.
         */
        public String asin;

        /**
        * Creates a new {@link Product} using the current builder state
        * @throws NullPointerException if any required fields are uninitialized
        */
       public Product build() {
           return new Product(this);
       }
    }

    /**
     * Protected, so subclasses can pass their own builder up; Preconditions.checkNotNull throws
     * NullPointerException with the given message when asin is null.
     */
    protected Product(final Builder builder) {
        this.asin = Preconditions.checkNotNull(builder.asin, "Unexpected null field: asin");
    }

    /**
     * Equality rests on asin alone, and the instanceof test means a plain Product reports itself
     * equal to any subclass instance with the same asin.
     */
    @Override
    public boolean equals(final Object obj) {
        boolean result;

        if (obj == this) {
            result = true;
        } else if (!(obj instanceof Product)) {
            result = false;
        } else {
            final Product other = (Product)obj;
            result = Objects.equal(asin, other.asin) ;
        }
        return result;
    }

    @Override
    public int hashCode() {
         return Objects.hashCode(asin);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("asin", asin)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<Product> {
        private final SimpleParsers.StringParser mbasicStringParser;

        public Parser(
                @Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public Product parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // The trace object from beginTrace is ended in the finally block, so it closes whether
            // parseInternal returns or throws.
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object trace = serviceTypesProxy.beginTrace("Product:Parse");
            try
            {
                return parseInternal(jp);
            }
            finally
            {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private Product parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {

            Builder builder = new Builder();
            // Requires jp to stand on the product's START_OBJECT token; the nextToken that follows
            // moves to the first field name, or straight to END_OBJECT for {}.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken jt = jp.nextToken();
            while (JsonValidator.isInsideObject(jt)) {
                // Each field name is read, then the parser steps onto its value, which the switch
                // consumes; the nextToken at the bottom of the loop then moves on to the next
                // field or to the closing END_OBJECT.
                if (jt == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    jt = jp.nextToken();
                    final JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "asin" :
                                // A JSON null sets asin to null without calling the string parser;
                                // if the key repeats, the later value overwrites the earlier one.
                                builder.asin = valueToken == JsonToken.VALUE_NULL ?
                                        null : mbasicStringParser.parse(jp);
                                break;
                        default:
                            // Unknown keys are passed over: on an object or array value,
                            // skipChildren jumps to its matching end token, so {"extra":{"a":1}}
                            // is left at the inner END_OBJECT; on a scalar it does nothing, since
                            // the next nextToken already moves past it.
                            jp.skipChildren();
                            break;
                        }
                    }
                    catch (JsonContractException e)
                    {
                        // When the parser is still on the opening token of a failed object or
                        // array value, skipChildren moves past that value, and asin keeps whatever
                        // it held before.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, 
                                fieldName + " failed to parse when parsing Product so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                jt = jp.nextToken();
            }

            // Runs only after the whole object has been read, so a missing, null or failed asin is
            // handed to JsonParsingUtils.checkNotNull here, ahead of the Preconditions check in
            // the constructor.
            JsonParsingUtils.checkNotNull(builder.asin, this, "asin");

            return builder.build();

        }

        @Override
        @Nonnull
        public Product parse(@Nonnull JsonNode rootNode)
                throws IOException, JsonContractException{
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object trace = serviceTypesProxy.beginTrace("Product:ParseTree");
            try
            {
                return parseInternal(rootNode);
            }
            finally
            {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private Product parseInternal(@Nonnull final JsonNode rootNode)
                throws IOException, JsonContractException {

            // A tree node is read by name, and that consumes no tokens, so this route needs no
            // skipChildren: unknown keys fall to an empty default, and a failed field is only
            // logged.
            JsonParsingUtils.throwIfNotObject(rootNode, "Product");
            Builder builder = new Builder();
            Iterator<String> fieldNames = rootNode.fieldNames();

            while(fieldNames.hasNext())
            {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "asin" :
                            builder.asin = fieldNode.isNull() ?
                                    null : mbasicStringParser.parse(fieldNode);
                            break;
                    default:
                        break;
                    }
                }
                catch (JsonContractException e)
                {
                    ServiceTypesProxy.getInstance().exception(e, 
                            fieldName + " failed to parse when parsing Product so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.asin, this, "asin");

            return builder.build();
        }
    }
}
