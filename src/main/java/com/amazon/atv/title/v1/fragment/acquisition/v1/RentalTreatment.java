/*
 * Holds two long millisecond values read from a JSON object, built from either a streaming
 * JsonParser or a JsonNode tree. Both paths fill a mutable Builder whose long fields start at 0,
 * and build copies them into the final fields. A long cannot hold null, so an explicit null is
 * turned into a JsonContractException. That exception, like any other contract failure, is
 * reported per field and parsing continues.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class RentalTreatment {
    /**
     * 0 when the JSON omits the field, sets it to null, or fails to parse it, so a real 0 cannot
     * be told apart from a missing value.
     */
    public final long rentalWindowMillis;

    public final long rentalEOSMillis;

    private RentalTreatment(Builder builder_) {
        rentalWindowMillis = builder_.rentalWindowMillis;
        rentalEOSMillis = builder_.rentalEOSMillis;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RentalTreatment)) {
            return false;
        }
        RentalTreatment o = (RentalTreatment)obj;
        // Objects.equal boxes both longs and compares them by value, which gives the same result
        // as == on each field.
        return Objects.equal(rentalWindowMillis, o.rentalWindowMillis) &&
                Objects.equal(rentalEOSMillis, o.rentalEOSMillis);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(rentalWindowMillis,
            rentalEOSMillis);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("rentalWindowMillis", rentalWindowMillis)
                .add("rentalEOSMillis", rentalEOSMillis)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Starts at 0, the Java default for a long field; build copies whatever is here, so an
         * untouched builder gives 0 for both values.
         */
        public long rentalWindowMillis;

        public long rentalEOSMillis;

        public RentalTreatment build() {
            return new RentalTreatment(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<RentalTreatment> {


        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @SuppressWarnings("PMD.NPathComplexity")
        @Nonnull
        private RentalTreatment parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Requires the parser on the opening brace; the loop stops once the validator reports
            // the tokens have left the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken currentToken = jp.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = jp.nextToken()) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
            
                final String fieldName = jp.getCurrentName();
                // Steps onto the value so that the null check and parsePrimitiveLong both see the
                // value's token rather than the field name.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();
                try {
                    switch(fieldName) {
            
                        case "rentalWindowMillis":
                        {
                            // Null is thrown rather than stored because a long has no null; the
                            // catch reports it and keeps the builder's earlier value. For example,
                            // {"rentalWindowMillis": null, "rentalEOSMillis": 5} yields a window
                            // of 0, an EOS of 5 and one reported error.
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field rentalWindowMillis can't be null");
                            }

                            // If the key appears twice, the later valid value overwrites the
                            // earlier one.
                            builder.rentalWindowMillis = 
                                        
                                                    SimpleParsers.parsePrimitiveLong(jp)
                                                
                            ;
                        }
                        break;
            
                        case "rentalEOSMillis":
                        {
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field rentalEOSMillis can't be null");
                            }

                            builder.rentalEOSMillis = 
                                        
                                                    SimpleParsers.parsePrimitiveLong(jp)
                                                
                            ;
                        }
                        break;
            
                        default: {
                            // Unknown fields are skipped whole, past any nested object or array,
                            // so the loop stays on field names.
                            jp.skipChildren();
                        }
                        break;
                    }
                }
                catch (final JsonContractException ex) {
                    // skipChildren passes over the rest of a nested value when the parser still
                    // sits on its opening token and does nothing for a scalar. The error is
                    // reported rather than thrown, so the other field still parses.
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " + RentalTreatment.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @SuppressWarnings("PMD.NPathComplexity")
        @Nonnull
        private RentalTreatment parseInternal(@Nonnull final JsonNode nodeRoot) throws IOException, JsonContractException {
            // The root is checked before the builder is created or any field is read.
            JsonParsingUtils.throwIfNotObject(nodeRoot, RentalTreatment.class.getSimpleName());

            final Builder builder = new Builder();

            Iterator<String> fieldNamesIter = nodeRoot.fieldNames();
            while (fieldNamesIter.hasNext()) {
                final String fieldName = fieldNamesIter.next();

                final JsonNode node = nodeRoot.get(fieldName);
                try {
                    switch(fieldName) {
                    case "rentalWindowMillis":
                    {
                        // Same null rule as the streaming path: a NullNode fails this field, which
                        // then keeps its default of 0.
                        if (node.isNull()) {
                            throw new JsonContractException("primitive field rentalWindowMillis can't be null");
                        }

                        builder.rentalWindowMillis = 
                        
                        
                                    SimpleParsers.parsePrimitiveLong(node)
                                
                        ;
                    }
                    break;
                    case "rentalEOSMillis":
                    {
                        if (node.isNull()) {
                            throw new JsonContractException("primitive field rentalEOSMillis can't be null");
                        }

                        builder.rentalEOSMillis = 
                        
                        
                                    SimpleParsers.parsePrimitiveLong(node)
                                
                        ;
                    }
                    break;
                    default:
                    // Unknown tree fields are ignored, since there is no stream position to move
                    // past them.
                    break;
                    }
                }
                    catch (final JsonContractException ex){
                    // No skipChildren here, because each tree value is fetched by name.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " + RentalTreatment.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public RentalTreatment parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Ending the trace in finally closes it whether parseInternal returns or throws.
            final Object timer = serviceTypesProxy.beginTrace("RentalTreatment:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(timer);
            }
        }

        @Nonnull
        @Override
        public RentalTreatment parse(@Nonnull final JsonNode treeNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Uses its own trace name so tree parsing is recorded apart from streaming.
            final Object timer = serviceTypesProxy.beginTrace("RentalTreatment:ParseTree");
            
            try {
                return parseInternal(treeNode);
            } finally {
                serviceTypesProxy.endTrace(timer);
            }
        }
    }
}
