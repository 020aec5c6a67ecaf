/*
 * Holds an immutable pair of strings, a key and a value type, and builds it from JSON. The nested
 * Parser reads either a streaming Jackson JsonParser or a JsonNode tree. Both paths fill a mutable
 * Builder field by field. When a field's value throws JsonContractException, they report it to
 * ServiceTypesProxy and keep reading. After the whole object is read, both fields go through
 * JsonParsingUtils.checkNotNull and then build(). The constructor also rejects a null field with
 * NullPointerException, so no instance can exist with either string missing.
 */
package com.amazon.atv.discovery;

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

public class SubstitutionParameter {

    /**
     * Never null once constructed; compared in equals and hashed in hashCode together with
     * paramValueType.
     */
    public final String paramKey;

    public final String paramValueType;

    /**
     * Reads the builder's two fields without keeping the builder; Guava's checkNotNull throws
     * NullPointerException with the given message, testing paramKey before paramValueType.
     */
    private SubstitutionParameter(Builder builder) {
        this.paramKey = Preconditions.checkNotNull(builder.paramKey, "Unexpected null field: paramKey");
        this.paramValueType = Preconditions.checkNotNull(builder.paramValueType, "Unexpected null field: paramValueType");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SubstitutionParameter)) {
            return false;
        }
        SubstitutionParameter other = (SubstitutionParameter)obj;
        // Equal exactly when both strings are equal, which matches the two fields combined in
        // hashCode, so equal instances always hash alike.
        return Objects.equal(this.paramKey, other.paramKey)
            && Objects.equal(this.paramValueType, other.paramValueType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.paramKey, this.paramValueType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("paramKey", this.paramKey)
            .add("paramValueType", this.paramValueType)
            .toString();
    }

    /**
     * Mutable holder whose public fields the parser writes directly; a later write to the same
     * field replaces an earlier one, and each build() call makes a new instance from the current
     * values.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {

        public String paramKey;

        public String paramValueType;

        public SubstitutionParameter build() {
            return new SubstitutionParameter(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<SubstitutionParameter> {

        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
            // The shared StringParser.INSTANCE is reused for both string fields instead of
            // creating a parser per field.
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public SubstitutionParameter parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The trace opened here is closed in the finally block, so it ends whether
            // parseInternal returns normally or throws.
            final Object _trace = stp.beginTrace("SubstitutionParameter:Parse");
            try {
                return parseInternal(jp);
            }
            finally {
                stp.endTrace(_trace);
            }
        }

        @Nonnull
        private SubstitutionParameter parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final SubstitutionParameter.Builder result = new SubstitutionParameter.Builder();
            // jp should definitely be on START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Iterate across all the child elements.
            for (JsonToken tk = jp.nextToken(); JsonValidator.isInsideObject(tk); tk = jp.nextToken()) {
                // Tokens other than FIELD_NAME at this level are passed over. The loop relies on
                // each value being consumed up to its last token, so that the next nextToken lands
                // on the following field name or on the object's end.
                if (tk == JsonToken.FIELD_NAME) {
                    // We've hit a field. Process it.
                    final String fieldName = jp.getCurrentName();
                    // Advance to the value.
                    jp.nextToken();
                    tk = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "paramKey":
                                // A JSON null clears the field even if an earlier duplicate key
                                // had set it; for example {"paramKey":"a","paramKey":null} ends
                                // with paramKey null, which then fails the check after the loop.
                                result.paramKey = tk == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "paramValueType":
                                result.paramValueType = tk == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            default:
                                // Unexpected field: skip it.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // skipChildren moves past the rest of the value when the parser stands on
                        // an object or array start and does nothing on a scalar, so after a failed
                        // value the loop can resume at the next field name.
                        jp.skipChildren();
                        // pass the exception through to the service call point
                        // so we get a partial (maybe usable) return instead of the
                        // whole thing failing.
                        final ServiceTypesProxy svcTypesProxy = ServiceTypesProxy.getInstance();
                        svcTypesProxy.exception(e, fieldName + " failed to parse when parsing SubstitutionParameter so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // The required-field checks run only after the whole object is read, so a field that
            // failed above and stayed null is caught here rather than at the point of failure.
            JsonParsingUtils.checkNotNull(result.paramKey, this, "paramKey");
            JsonParsingUtils.checkNotNull(result.paramValueType, this, "paramValueType");
            return result.build();
        }

        @Override
        @Nonnull
        public SubstitutionParameter parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object _trace = stp.beginTrace("SubstitutionParameter:ParseTree");
            try {
                return parseInternal(jsonNode);
            }
            finally {
                stp.endTrace(_trace);
            }
        }

        @Nonnull
        private SubstitutionParameter parseInternal(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "SubstitutionParameter");
            final SubstitutionParameter.Builder result = new SubstitutionParameter.Builder();
            // Iterates over the tree's field names, so unknown fields need no skipping and a
            // failed value leaves no stream position to repair; an object node holds each name at
            // most once.
            final Iterator<String> it = jsonNode.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "paramKey":
                            // As in the streaming path, an explicit JSON null leaves the field
                            // null, and the field is then caught by the required checks after the
                            // loop.
                            result.paramKey = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "paramValueType":
                            result.paramValueType = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        // else ignore and advance to the next field.
                    }
                } catch (JsonContractException e) {
                    // pass the exception through to the service call point
                    // so we get a partial (maybe usable) return instead of the
                    // whole thing failing.
                    final ServiceTypesProxy svcTypesProxy = ServiceTypesProxy.getInstance();
                    svcTypesProxy.exception(e, fieldName + " failed to parse when parsing SubstitutionParameter so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(result.paramKey, this, "paramKey");
            JsonParsingUtils.checkNotNull(result.paramValueType, this, "paramValueType");
            return result.build();
        }
    }
}
