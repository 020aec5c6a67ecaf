/*
 * Holds an optional logo string and an optional description string read from a JSON object, from
 * either a streaming JsonParser or a JsonNode tree. Both paths fill a mutable Builder through one
 * shared string parser and finish with build, which wraps each value in an Optional. A null or
 * missing field becomes absent. A field that fails with a JsonContractException is reported and
 * left unset, and parsing moves on to the next field.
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public class SubscriptionTreatment {
    /**
     * Absent for a missing field, an explicit null, or a value the string parser rejected with a
     * JsonContractException.
     */
    @Nonnull
    public final Optional<String> logo;

    @Nonnull
    public final Optional<String> description;

    /**
     * Reads the builder's fields at this moment and maps null to Optional.absent(); later changes
     * to the builder do not affect this instance.
     */
    private SubscriptionTreatment(Builder builder_) {
        logo = Optional.fromNullable(builder_.logo);
        description = Optional.fromNullable(builder_.description);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SubscriptionTreatment)) {
            return false;
        }
        SubscriptionTreatment o = (SubscriptionTreatment)obj;
        // Equal only when both Optionals match, so an absent logo equals only another absent logo.
        return Objects.equal(logo, o.logo) &&
                Objects.equal(description, o.description);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(logo,
    description);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("logo", logo)
                .add("description", description)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Null stands for no value; build turns it into Optional.absent().
         */
        public String logo;

        public String description;

        public SubscriptionTreatment build() {
            return new SubscriptionTreatment(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<SubscriptionTreatment> {
        /**
         * The single SimpleParsers.StringParser.INSTANCE, used for both fields on both parse
         * paths.
         */
        private final SimpleParsers.StringParser mbasicStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @SuppressWarnings("PMD.NPathComplexity")
        @Nonnull
        private SubscriptionTreatment parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Requires the parser on the opening brace; the loop ends once the validator reports
            // the tokens have left the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken currentToken = jp.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = jp.nextToken()) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }
            
                final String fieldName = jp.getCurrentName();
                // Advances onto the value token, which both the null check and the string parser
                // read.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();
                try {
                    switch(fieldName) {
            
                        case "logo":
                        {
                            // An explicit null is stored as null without calling the string
                            // parser, so it ends up absent just like a missing field; a repeated
                            // key lets the later value overwrite the earlier one.
                            builder.logo = 
                                
                            ((fieldToken == JsonToken.VALUE_NULL) ?
                            null : 
                            mbasicStringParser.parse(jp)
                            )
                            ;
                        }
                        break;
            
                        case "description":
                        {
                            builder.description = 
                                
                            ((fieldToken == JsonToken.VALUE_NULL) ?
                            null : 
                            mbasicStringParser.parse(jp)
                            )
                            ;
                        }
                        break;
            
                        default: {
                            // skipChildren jumps past a nested object or array and does nothing
                            // for a scalar, so the loop stays aligned on field names.
                            jp.skipChildren();
                        }
                        break;
                    }
                }
                catch (final JsonContractException ex) {
                    // Skips any nested remainder of the failed value, then reports the error
                    // instead of throwing, so the other field still gets parsed and the failed one
                    // stays null.
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " + SubscriptionTreatment.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @SuppressWarnings("PMD.NPathComplexity")
        @Nonnull
        private SubscriptionTreatment parseInternal(@Nonnull final JsonNode nodeRoot) throws IOException, JsonContractException {
            // The root is checked before the builder is created or any field is read.
            JsonParsingUtils.throwIfNotObject(nodeRoot, SubscriptionTreatment.class.getSimpleName());

            final Builder builder = new Builder();

            Iterator<String> fieldNamesIter = nodeRoot.fieldNames();
            while (fieldNamesIter.hasNext()) {
                final String fieldName = fieldNamesIter.next();

                final JsonNode node = nodeRoot.get(fieldName);
                try {
                    switch(fieldName) {
                    case "logo":
                    {
                        
                        // A NullNode becomes null; any other node goes to the string parser's tree
                        // overload.
                        builder.logo = 
                        
                        
                            ((node.isNull()) ?
                                null :
                                mbasicStringParser.parse(node)
                            )
                        
                        ;
                    }
                    break;
                    case "description":
                    {
                        
                        builder.description = 
                        
                        
                            ((node.isNull()) ?
                                null :
                                mbasicStringParser.parse(node)
                            )
                        
                        ;
                    }
                    break;
                    default:
                    // Unknown tree fields are ignored, since nothing needs to be skipped.
                    break;
                    }
                }
                    catch (final JsonContractException ex){
                    // No skip is needed here, because each node is fetched by name rather than
                    // read from a stream.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing " + SubscriptionTreatment.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public SubscriptionTreatment parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace ends in finally, whether parsing returns or throws.
            final Object timer = serviceTypesProxy.beginTrace("SubscriptionTreatment:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(timer);
            }
        }

        @Nonnull
        @Override
        public SubscriptionTreatment parse(@Nonnull final JsonNode treeNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The tree path records under its own trace name, apart from streaming parses.
            final Object timer = serviceTypesProxy.beginTrace("SubscriptionTreatment:ParseTree");
            
            try {
                return parseInternal(treeNode);
            } finally {
                serviceTypesProxy.endTrace(timer);
            }
        }
    }
}
