package com.amazon.atv.parentalcontrols;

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

public class RestrictedTitle {
    /**
     * Absent when restrictions is missing or null. An empty JSON array gives a present but empty
     * list instead, and equals treats the two as different.
     */
    @Nonnull
    public final Optional<ImmutableList<TitleRestriction>> restrictions;
    /** Identifier of the title */
    @Nonnull
    public final String asin;
    @Nonnull
    public final Optional<TitleObfuscation> obfuscation;

    private RestrictedTitle(RestrictedTitle.Builder builder) {
        this.restrictions = Optional.fromNullable(builder.restrictions);
        this.asin = Preconditions.checkNotNull(builder.asin, "Unexpected null field: asin");
        this.obfuscation = Optional.fromNullable(builder.obfuscation);
    }

    @Override
    public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if(!(o instanceof RestrictedTitle)) {
            return false;
        } else {
            RestrictedTitle rhs = (RestrictedTitle)o;
            return Objects.equal(this.restrictions, rhs.restrictions) && Objects.equal(this.asin, rhs.asin) && Objects.equal(this.obfuscation, rhs.obfuscation);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares.
        return Objects.hashCode(new Object[]{this.restrictions, this.asin, this.obfuscation});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("restrictions", this.restrictions).add("asin", this.asin).add("obfuscation", this.obfuscation).toString();
    }

    public static class Parser extends JacksonJsonParserBase<RestrictedTitle> {
        private final TitleObfuscation.Parser mTitleObfuscationParser;
        /**
         * Applies one TitleRestriction.Parser to each element of the restrictions array.
         */
        private final ListParser<TitleRestriction> mtitleRestrictionsListParser;
        private final SimpleParsers.StringParser masinParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            this.mTitleObfuscationParser = new TitleObfuscation.Parser(objectMapper);
            this.mtitleRestrictionsListParser = ListParser.newParser(new TitleRestriction.Parser(objectMapper));
            this.masinParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private RestrictedTitle parseInternal(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            RestrictedTitle.Builder builder = new RestrictedTitle.Builder();
            // The parser must already be positioned on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            for(JsonToken jsonToken = jsonParser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = jsonParser.nextToken()) {
                if(jsonToken == JsonToken.FIELD_NAME) {
                    String currentName = jsonParser.getCurrentName();
                    // Advances from the key to its value so the null test and the sub-parsers read
                    // the value itself.
                    jsonParser.nextToken();
                    JsonToken currentToken = jsonParser.getCurrentToken();

                    try {
                        switch(currentName) {
                            case "restrictions":
                                // A null value leaves restrictions unset, which later becomes
                                // Optional.absent() rather than an error. A repeated key keeps
                                // only its last value.
                                builder.restrictions = currentToken == JsonToken.VALUE_NULL?null:this.mtitleRestrictionsListParser.parse(jsonParser);
                                break;
                            case "asin":
                                builder.asin = currentToken == JsonToken.VALUE_NULL?null:this.masinParser.parse(jsonParser);
                                break;
                            case "obfuscation":
                                builder.obfuscation = currentToken == JsonToken.VALUE_NULL?null:this.mTitleObfuscationParser.parse(jsonParser);
                                break;
                            default:
                                // Skips a nested object or array under an unknown key in one step;
                                // a scalar is passed by the next nextToken call.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // When the current token starts an object or array, skipChildren moves to
                        // its closing token so the loop resumes at the next key. The failed field
                        // stays unset.
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentName + " failed to parse when parsing " + "RestrictedTitle" + " so we may drop this from the response (if field was required). " + "Will try to continue parsing.");
                    }
                }
            }

            JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
            return builder.build();
        }

        @Nonnull
        private RestrictedTitle parseInternal(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            // A non-object node is rejected before its fields are read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "RestrictedTitle");
            RestrictedTitle.Builder builder = new RestrictedTitle.Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();

            while(fieldNames.hasNext()) {
                String funcName = fieldNames.next();
                JsonNode jsonNode1 = jsonNode.get(funcName);

                try {
                    // Without a default branch, unknown keys in the tree are ignored.
                    switch(funcName) {
                        case "restrictions":
                            builder.restrictions = jsonNode1.isNull()?null:this.mtitleRestrictionsListParser.parse(jsonNode1);
                            break;
                        case "asin":
                            builder.asin = jsonNode1.isNull()?null:this.masinParser.parse(jsonNode1);
                            break;
                        case "obfuscation":
                            builder.obfuscation = jsonNode1.isNull()?null:this.mTitleObfuscationParser.parse(jsonNode1);
                    }
                } catch (JsonContractException e) {
                    // Reports the failure and goes on to the next key; a tree needs no skipping to
                    // stay aligned.
                    ServiceTypesProxy.getInstance().exception(e, funcName + " failed to parse when parsing " + "RestrictedTitle" + " so we may drop this from the response (if field was required). " + "Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
            return builder.build();
        }

        @Override
        @Nonnull
        public RestrictedTitle parse(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes even when parsing throws.
            Object token = serviceTypesProxy.beginTrace("RestrictedTitle:Parse");

            RestrictedTitle result;
            try {
                result = this.parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }

            return result;
        }

        @Override
        @Nonnull
        public RestrictedTitle parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object token = serviceTypesProxy.beginTrace("RestrictedTitle:ParseTree");

            RestrictedTitle result;
            try {
                result = this.parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }

            return result;
        }
    }

    /**
     * Public mutable fields filled by the parsers or tests; build passes the current values to the
     * private constructor.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ImmutableList<TitleRestriction> restrictions;
        public String asin;
        public TitleObfuscation obfuscation;

        public RestrictedTitle build() {
            return new RestrictedTitle(this);
        }
    }
}
