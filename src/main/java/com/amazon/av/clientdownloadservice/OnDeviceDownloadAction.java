/*
 * Immutable value with five optional fields: status, nested action data, title id, error code and
 * action. It comes with a mutable Builder, a Jackson streaming Generator, and a Parser that reads
 * either a token stream or a JsonNode tree. Parsing fills a Builder field by field and then calls
 * build(), which wraps each field in Optional, so a missing key and an explicit JSON null both end
 * up absent. Generation writes only present fields, in a fixed order, so absent values are omitted
 * rather than written as null. The private Fields constants supply the key names to both
 * directions, so written and accepted keys match.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.EnumParser;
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

/**
 * Every field is a public final Optional and never null, so callers test isPresent() rather than
 * null; equals, hashCode and toString all cover the same five fields.
 */
public class OnDeviceDownloadAction {
    public final Optional<String> status;
    public final Optional<OnDeviceDownloadActionData> actionData;
    public final Optional<String> titleId;
    public final Optional<ErrorCodeType> errorCode;
    public final Optional<String> action;

    /**
     * Wraps each builder reference with Optional.fromNullable, turning null into absent;
     * reassigning builder fields afterwards does not affect this instance.
     */
    private OnDeviceDownloadAction(Builder builder) {
        this.status = Optional.fromNullable(builder.status);
        this.actionData = Optional.fromNullable(builder.actionData);
        this.titleId = Optional.fromNullable(builder.titleId);
        this.errorCode = Optional.fromNullable(builder.errorCode);
        this.action = Optional.fromNullable(builder.action);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OnDeviceDownloadAction)) {
            return false;
        }
        OnDeviceDownloadAction other = (OnDeviceDownloadAction) o;
        // Optionals are equal when both are absent or both hold equal values; for example, two
        // instances built from an untouched Builder are equal.
        return Objects.equal(status, other.status)
                && Objects.equal(actionData, other.actionData)
                && Objects.equal(titleId, other.titleId)
                && Objects.equal(errorCode, other.errorCode)
                && Objects.equal(action, other.action);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal instances get equal hash codes.
        return Objects.hashCode(status, actionData, titleId, errorCode, action);
    }
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("status", status)
                .add("actionData", actionData)
                .add("titleId", titleId)
                .add("errorCode", errorCode)
                .add("action", action)
                .toString();
    }

    /**
     * Mutable holder whose public fields the parsers assign directly; any field left null becomes
     * absent in the built object, and each build() call yields a new instance from the current
     * values.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String status;
        public OnDeviceDownloadActionData actionData;
        public String titleId;
        public ErrorCodeType errorCode;
        public String action;

        
        public OnDeviceDownloadAction build() {
            return new OnDeviceDownloadAction(this);
        }
    }

    /**
     * A {@link JacksonJsonGenerator} for {@link com.amazon.av.clientdownloadservice.OnDeviceDownloadAction} instances.
     */
    public static class Generator implements JacksonJsonGenerator<OnDeviceDownloadAction> {
        /**
         * status and action both use this generator, and titleId's generator is the same
         * StringGenerator.INSTANCE under another name.
         */
        private final SimpleGenerators.StringGenerator mstringTypeGenerator;
        private final EnumGenerator<ErrorCodeType> merrorCodeTypeGenerator;
        private final SimpleGenerators.StringGenerator mtitleIdentifierTypeGenerator;
        private final OnDeviceDownloadActionData.Generator mOnDeviceDownloadActionDataGenerator;

        public Generator() {
             // How ErrorCodeType constants are spelled in the JSON is decided by EnumGenerator,
             // not here.
             this.merrorCodeTypeGenerator = EnumGenerator.newGenerator(ErrorCodeType.class); 
             this.mstringTypeGenerator = SimpleGenerators.StringGenerator.INSTANCE; 
             this.mtitleIdentifierTypeGenerator = SimpleGenerators.StringGenerator.INSTANCE; 
             // actionData is written as a full nested object through this generator.
             this.mOnDeviceDownloadActionDataGenerator = new OnDeviceDownloadActionData.Generator(); 
        }

        @Override
        public void generate(@Nonnull final OnDeviceDownloadAction onDeviceDownloadAction,
                             @Nonnull final JsonGenerator jsonGen)
                throws IOException {
            // generate only adds the enclosing braces; writeFields alone emits just the key/value
            // pairs, so it can also be used inside an object that is already open.
            jsonGen.writeStartObject();
            writeFields(onDeviceDownloadAction, jsonGen);
            jsonGen.writeEndObject();
        }

        public void writeFields(@Nonnull final OnDeviceDownloadAction onDeviceDownloadAction,
                                     @Nonnull final JsonGenerator jsonGen)
                throws IOException {
            // Each present field is written as a name followed by its value, and absent ones are
            // skipped entirely; an instance with only titleId set produces an object holding just
            // titleId. The output order is fixed here and does not follow the order of any parsed
            // input.
            if (onDeviceDownloadAction.status.isPresent()) {
                jsonGen.writeFieldName(Fields.STATUS);
                mstringTypeGenerator.generate(onDeviceDownloadAction.status.get(), jsonGen);
            }
            if (onDeviceDownloadAction.actionData.isPresent()) {
                jsonGen.writeFieldName(Fields.ACTIONDATA);
                mOnDeviceDownloadActionDataGenerator.generate(onDeviceDownloadAction.actionData.get(), jsonGen);
            }
            if (onDeviceDownloadAction.titleId.isPresent()) {
                jsonGen.writeFieldName(Fields.TITLEID);
                mtitleIdentifierTypeGenerator.generate(onDeviceDownloadAction.titleId.get(), jsonGen);
            }
            if (onDeviceDownloadAction.errorCode.isPresent()) {
                jsonGen.writeFieldName(Fields.ERRORCODE);
                merrorCodeTypeGenerator.generate(onDeviceDownloadAction.errorCode.get(), jsonGen);
            }
            if (onDeviceDownloadAction.action.isPresent()) {
                jsonGen.writeFieldName(Fields.ACTION);
                mstringTypeGenerator.generate(onDeviceDownloadAction.action.get(), jsonGen);
            }

        }

    }

    /** A {@link JacksonJsonParserBase} for the {@link OnDeviceDownloadAction} class. */
    public static class Parser extends JacksonJsonParserBase<OnDeviceDownloadAction> {
        private final SimpleParsers.StringParser mstringTypeParser;
        private final EnumParser<ErrorCodeType> merrorCodeTypeParser;
        private final SimpleParsers.StringParser mtitleIdentifierTypeParser;
        private final OnDeviceDownloadActionData.Parser mOnDeviceDownloadActionDataParser;

        

        /**
         * The ObjectMapper goes to the base class and to the nested actionData parser; both string
         * parsers are the shared INSTANCE.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.merrorCodeTypeParser = EnumParser.newParser(ErrorCodeType.class); 
            this.mstringTypeParser = SimpleParsers.StringParser.INSTANCE; 
            this.mtitleIdentifierTypeParser = SimpleParsers.StringParser.INSTANCE; 
            this.mOnDeviceDownloadActionDataParser = new OnDeviceDownloadActionData.Parser(objectMapper); 
        }

        /**
         * Precondition: the parser's current token must be the object's START_OBJECT, which
         * checkEqual verifies before anything is read. The method then walks tokens until
         * isInsideObject rejects one, dispatching on each field name, and leaves the parser on the
         * token that ended the loop.
         */
        @Nonnull
        private OnDeviceDownloadAction parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final OnDeviceDownloadAction.Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            JsonToken jsonToken = jsonParser.nextToken();
            while (JsonValidator.isInsideObject(jsonToken)) {
                // Only FIELD_NAME tokens start work; every other token is simply stepped past by
                // the nextToken at the bottom of the loop.
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Steps from the key to its value, so the VALUE_NULL check and the value
                    // parsers both see the value's first token rather than the name.
                    jsonParser.nextToken();
                    final JsonToken fieldToken = jsonParser.getCurrentToken();
                    try {
                            switch (fieldName) {
                            case Fields.STATUS:
                                // A JSON null skips the value parser and leaves the field null,
                                // which build() turns into absent; a key repeated in the input
                                // overwrites the earlier value.
                                builder.status = (fieldToken == JsonToken.VALUE_NULL) ? null : mstringTypeParser.parse(jsonParser);
                                break;
                            case Fields.ACTIONDATA:
                                builder.actionData = (fieldToken == JsonToken.VALUE_NULL) ? null : mOnDeviceDownloadActionDataParser.parse(jsonParser);
                                break;
                            case Fields.TITLEID:
                                builder.titleId = (fieldToken == JsonToken.VALUE_NULL) ? null : mtitleIdentifierTypeParser.parse(jsonParser);
                                break;
                            case Fields.ERRORCODE:
                                builder.errorCode = (fieldToken == JsonToken.VALUE_NULL) ? null : merrorCodeTypeParser.parse(jsonParser);
                                break;
                            case Fields.ACTION:
                                builder.action = (fieldToken == JsonToken.VALUE_NULL) ? null : mstringTypeParser.parse(jsonParser);
                                break;
                            // Unknown keys are ignored: skipChildren passes over a nested object
                            // or array to its closing token and does nothing on a scalar, so the
                            // next nextToken reaches the following key.
                            default: {
                                jsonParser.skipChildren();
                            }
                        }
                    } catch (JsonContractException jce) {
                        jsonParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse"
                                + " when parsing OnDeviceDownloadAction so we may drop this from the response"
                                + " (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances past the value just handled, or past a non-name token, to reach the
                // next key or the end of the object.
                jsonToken = jsonParser.nextToken();
            }
            return builder.build();
        }

        /**
         * Tree form of the same mapping: it iterates the field names of an already built node, so
         * no token positioning is needed and nothing has to be skipped after a failure. The switch
         * has no default, so unknown keys are ignored.
         */
        @Nonnull
        private OnDeviceDownloadAction parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            // Checks that the node is a JSON object before any field is read; the string is the
            // type name given to that check.
            JsonParsingUtils.throwIfNotObject(jsonNode, "OnDeviceDownloadAction");
            final OnDeviceDownloadAction.Builder builder = new Builder();
            final Iterator<String> iterator = jsonNode.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                    case Fields.STATUS:
                        // isNull() is true only for an explicit JSON null, which leaves the field
                        // absent, the same as a missing key.
                        builder.status = fieldNode.isNull() ? null : mstringTypeParser.parse(fieldNode);
                        break;
                    case Fields.ACTIONDATA:
                        builder.actionData = fieldNode.isNull() ? null : mOnDeviceDownloadActionDataParser.parse(fieldNode);
                        break;
                    case Fields.TITLEID:
                        builder.titleId = fieldNode.isNull() ? null : mtitleIdentifierTypeParser.parse(fieldNode);
                        break;
                    case Fields.ERRORCODE:
                        builder.errorCode = fieldNode.isNull() ? null : merrorCodeTypeParser.parse(fieldNode);
                        break;
                    case Fields.ACTION:
                        builder.action = fieldNode.isNull() ? null : mstringTypeParser.parse(fieldNode);
                        break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse"
                            + " when parsing OnDeviceDownloadAction so we may drop this from the response"
                            + " (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Public streaming entry point: it opens a trace and closes it in finally, so the trace
         * ends even when parsing throws.
         */
        @Nonnull
        @Override
        public OnDeviceDownloadAction parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypes.beginTrace("OnDeviceDownloadAction:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypes.endTrace(trace);
            }
        }

        /**
         * Same tracing around the tree path, under its own trace name so the two input forms are
         * recorded separately.
         */
        @Nonnull
        @Override
        public OnDeviceDownloadAction parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypes.beginTrace("OnDeviceDownloadAction:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypes.endTrace(trace);
            }
        }
    }

    /**
     * Single source of the JSON key names for both Generator and Parser; renaming a constant
     * changes both the key that is written and the key that is accepted.
     */
    private static class Fields {
        public static final String STATUS = "status";
        public static final String ACTIONDATA = "actionData";
        public static final String TITLEID = "titleId";
        public static final String ERRORCODE = "errorCode";
        public static final String ACTION = "action";
    }
}
