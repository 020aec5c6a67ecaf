/*
 * Holds one change action decoded from JSON: a required api string, optional substitution
 * parameters and an optional string-to-string parameter map, on top of the fields it inherits from
 * Action. The nested Builder collects values in public mutable fields, and build() passes the
 * builder to the private constructor, which wraps absent values in Optional and rejects a null
 * api. The nested Parser reads the same object either from a streaming JsonParser or from a
 * JsonNode tree. In both cases it fills a fresh Builder field by field, logs and drops any field
 * that breaks the contract, then checks api, type and version before building.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class ChangeAction extends Action {
    public final String api;
    public final Optional<ImmutableList<SubstitutionParameter>> substitutionParameters;
    public final Optional<ImmutableMap<String, String>> parameters;

    /**
     * Throws NullPointerException with the given message when builder.api is null. A null list or
     * map becomes Optional.absent() rather than failing.
     */
    private ChangeAction(ChangeAction.Builder builder) {
        super(builder);
        this.api = Preconditions.checkNotNull(builder.api, "Unexpected null field: api");
        this.substitutionParameters = Optional.fromNullable(builder.substitutionParameters);
        this.parameters = Optional.fromNullable(builder.parameters);
    }

    public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if(!(o instanceof ChangeAction)) {
            return false;
        } else {
            ChangeAction other = (ChangeAction)o;
            // Equality also requires Action's equals to hold, so inherited fields count as well as
            // the three declared here.
            return super.equals(o) && Objects.equal(this.api, other.api) && Objects.equal(this.substitutionParameters, other.substitutionParameters) && Objects.equal(this.parameters, other.parameters);
        }
    }

    public int hashCode() {
        // Mixes in super.hashCode() so that objects equal under equals, which also compares
        // inherited state, hash alike.
        return Objects.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.api, this.substitutionParameters, this.parameters});
    }

    public String toString() {
        return MoreObjects.toStringHelper(this).add("api", this.api).add("substitutionParameters", this.substitutionParameters).add("parameters", this.parameters).toString();
    }


    /**
     * Callers set the public fields directly and call build() once they are filled. Leaving api
     * null makes build() throw. Not meant to be shared across threads.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Action.Builder {
        public String api;
        public ImmutableList<SubstitutionParameter> substitutionParameters;
        public ImmutableMap<String, String> parameters;

        public ChangeAction build() {
            return new ChangeAction(this);
        }
    }

    /**
     * The sub-parsers are created once in the constructor from the same ObjectMapper and reused by
     * every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<ChangeAction> {
        private final EnumParser<ActionType> mActionTypeParser = EnumParser.newParser(ActionType.class);
        private final ListParser<SubstitutionParameter> mSubstitutionParameterListParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
            this.mSubstitutionParameterListParser = ListParser.newParser(new SubstitutionParameter.Parser(mapper));
            this.mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            this.mAnalyticsParser = new Analytics.Parser(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private ChangeAction parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ChangeAction.Builder builder = new ChangeAction.Builder();
            // The streaming parser must already sit on the object's opening brace, or
            // JsonValidator fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for(JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if(token == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Advances from the field name to its value, so valueToken is the value's
                    // first token, for example START_ARRAY for substitutionParameters.
                    parser.nextToken();
                    JsonToken valueToken = parser.getCurrentToken();

                    try {
                        // Maps the field name to a small index. Any name not listed keeps -1 and
                        // reaches the default branch below. For example, "parameters" gives 5 and
                        // is read as a string map.
                        byte fieldIndex = -1;
                        switch(fieldName) {
                            case "analytics":
                                fieldIndex = 2;
                                break;
                            case "substitutionParameters":
                                fieldIndex = 3;
                                break;
                            case "api":
                                fieldIndex = 0;
                                break;
                            case "text":
                                fieldIndex = 1;
                                break;
                            case "type":
                                fieldIndex = 4;
                                break;
                            case "version":
                                fieldIndex = 6;
                                break;
                            case "parameters":
                                fieldIndex = 5;
                                break;
                            default:
                                break;
                        }

                        switch(fieldIndex) {
                            case 0:
                                // A JSON null stores null without calling the sub-parser. Every
                                // reference field below follows the same rule.
                                builder.api = valueToken == JsonToken.VALUE_NULL?null:this.mStringParser.parse(parser);
                                break;
                            case 1:
                                builder.text = valueToken == JsonToken.VALUE_NULL?null:this.mStringParser.parse(parser);
                                break;
                            case 2:
                                builder.analytics = valueToken == JsonToken.VALUE_NULL?null:this.mAnalyticsParser.parse(parser);
                                break;
                            case 3:
                                builder.substitutionParameters = valueToken == JsonToken.VALUE_NULL?null:this.mSubstitutionParameterListParser.parse(parser);
                                break;
                            case 4:
                                builder.type = valueToken == JsonToken.VALUE_NULL?null:this.mActionTypeParser.parse(parser);
                                break;
                            case 5:
                                builder.parameters = valueToken == JsonToken.VALUE_NULL?null:this.mStringMapParser.parse(parser);
                                break;
                            case 6:
                                // version is a primitive int and cannot hold null. Throwing here
                                // sends the case to the catch below, which logs it and leaves
                                // version unset.
                                if(valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can\'t be null");
                                }

                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            default:
                                // For an unknown field, skips the whole value, including any
                                // nested object or array, so the loop's next token is the
                                // following field name.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // A failed field is dropped rather than aborting the object. skipChildren
                        // moves past the rest of the value if the parser is still on its opening
                        // token, then the error is reported through ServiceTypesProxy and the loop
                        // carries on.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing ChangeAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Required fields are checked only after every field has been read, so their order in
            // the JSON does not matter.
            JsonParsingUtils.checkNotNull(builder.api, this, "api");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(Integer.valueOf(builder.version), this, "version");
            return builder.build();
        }

        /**
         * Tree form of the same parse, with the same field-to-index mapping and null handling. It
         * needs no skipping, because each value is a separate node fetched by name.
         */
        @Nonnull
        private ChangeAction parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any builder work is done.
            JsonParsingUtils.throwIfNotObject(node, "ChangeAction");
            ChangeAction.Builder builder = new ChangeAction.Builder();
            Iterator<String> fieldNames = node.fieldNames();

            while(fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode valueNode = node.get(fieldName);

                try {
                    // An unmatched name keeps -1, which matches no case in the second switch, so
                    // unknown fields are ignored.
                    byte fieldIndex = -1;
                    switch(fieldName) {
                        case "analytics":
                            fieldIndex = 2;
                            break;
                        case "substitutionParameters":
                            fieldIndex = 3;
                            break;
                        case "api":
                            fieldIndex = 0;
                            break;
                        case "text":
                            fieldIndex = 1;
                            break;
                        case "type":
                            fieldIndex = 4;
                            break;
                        case "version":
                            fieldIndex = 6;
                            break;
                        case "parameters":
                            fieldIndex = 5;
                            break;
                        default:
                            break;
                    }

                    switch(fieldIndex) {
                        case 0:
                            builder.api = valueNode.isNull()?null:this.mStringParser.parse(valueNode);
                            break;
                        case 1:
                            builder.text = valueNode.isNull()?null:this.mStringParser.parse(valueNode);
                            break;
                        case 2:
                            builder.analytics = valueNode.isNull()?null:this.mAnalyticsParser.parse(valueNode);
                            break;
                        case 3:
                            builder.substitutionParameters = valueNode.isNull()?null:this.mSubstitutionParameterListParser.parse(valueNode);
                            break;
                        case 4:
                            builder.type = valueNode.isNull()?null:this.mActionTypeParser.parse(valueNode);
                            break;
                        case 5:
                            builder.parameters = valueNode.isNull()?null:this.mStringMapParser.parse(valueNode);
                            break;
                        case 6:
                            if(valueNode.isNull()) {
                                throw new JsonContractException("primitive field version can\'t be null");
                            }

                            builder.version = SimpleParsers.parsePrimitiveInt(valueNode);
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing ChangeAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.api, this, "api");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(Integer.valueOf(builder.version), this, "version");
            return builder.build();
        }

        /**
         * Wraps parseInternal in a trace named "ChangeAction:Parse". The finally block ends the
         * trace even when parsing throws, and the exception still reaches the caller.
         */
        @Nonnull
        public ChangeAction parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("ChangeAction:Parse");

            ChangeAction result;
            try {
                result = this.parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }

            return result;
        }

        /**
         * Same as the streaming parse, but traced as "ChangeAction:ParseTree".
         */
        @Nonnull
        public ChangeAction parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("ChangeAction:ParseTree");

            ChangeAction result;
            try {
                result = this.parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }

            return result;
        }
    }
}
