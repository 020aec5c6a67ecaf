/*
 * Models a scheme that could not be parsed, as a subtype of BadSchemeConfiguration, and reads it
 * from JSON either through a streaming JsonParser or from a JsonNode tree. Each public parse
 * method opens a ServiceTypesProxy trace, delegates to the matching parseInternal, and closes the
 * trace in a finally block. Both parseInternal methods fill a single Builder from the message key,
 * report a JsonContractException to ServiceTypesProxy instead of aborting, and build once at the
 * end. Equality and hashing defer to BadSchemeConfiguration.
 */
package com.amazon.atv.titledecoration;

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

/**
 * Not able to parse this scheme.
 */
public class UnknownFragmentVersion extends BadSchemeConfiguration {

    /**
     * Private, so instances come only from Builder.build; all state handling is left to the
     * superclass constructor.
     */
    private UnknownFragmentVersion(@Nonnull final UnknownFragmentVersion.Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this) {
            return true;
        }

        // An object of another BadSchemeConfiguration subtype fails here even when the superclass
        // fields match, so equality stays within this type.
        if (!(o instanceof UnknownFragmentVersion)) {
            return false;
        }

        final UnknownFragmentVersion that = (UnknownFragmentVersion)o;

        return super.equals(o);

    }

    @Override
    public int hashCode() {
        // Guava hashes the single value as a one-element array, giving 31 plus the superclass
        // hash; a superclass hash of 10 yields 41, so objects equal by super.equals still hash
        // equally.
        return Objects.hashCode(super.hashCode());
    }

    @Nonnull
    @Override
    public String toString() {
        // No fields are added, so the output is only the class name with empty braces, as in
        // UnknownFragmentVersion{}.
        return MoreObjects.toStringHelper(this)
                .toString();
    }
    
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends BadSchemeConfiguration.Builder {

        @Nonnull
        @Override
        public UnknownFragmentVersion build() {
            return new UnknownFragmentVersion(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<UnknownFragmentVersion> {

        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        
        public Parser(@Nonnull final ObjectMapper om) {
            super(om);
        }

        
        @Nonnull
        private UnknownFragmentVersion parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            UnknownFragmentVersion.Builder builder = new UnknownFragmentVersion.Builder();

            // skip the START_OBJECT
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken currentToken = jp.nextToken();

            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value, so the null check and the value
                    // parser below see the value token.
                    currentToken = jp.nextToken();
                    currentToken = jp.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "message":
                                // An explicit JSON null stores null without calling the parser; a
                                // repeated message key overwrites the earlier value, so the last
                                // one wins.
                                builder.message = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            default:
                                // Unknown keys are skipped whole: skipChildren jumps past a nested
                                // object or array and does nothing on a scalar, so the loop then
                                // resumes at the next field name.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // If the parser still sits on the start of an object or array value, this
                        // skips to its end so its contents are not read as fields of this object;
                        // message keeps whatever it held before.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing UnknownFragmentVersion so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Steps past the value just handled, or past the end token of a skipped structure,
                // to the next field name or the closing token.
                currentToken = jp.nextToken();
            }

            return builder.build();
        }

        @Nonnull
        private UnknownFragmentVersion parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jn, "UnknownFragmentVersion");
            UnknownFragmentVersion.Builder builder = new UnknownFragmentVersion.Builder();
            
            final Iterator<String> fieldNameIterator = jn.fieldNames();

            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode value = jn.get(fieldName);

                // Be fault-tolerant and continue processing the rest of the fields if we fail parsing and error on one field.
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing UnknownFragmentVersion so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public UnknownFragmentVersion parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes even when parsing throws; the Parse
            // label marks the streaming path.
            final Object token = st.beginTrace("UnknownFragmentVersion:Parse");
            try {
                return parseInternal(jp);
            } finally {
                st.endTrace(token);
            }
        }

        @Nonnull
        @Override
        public UnknownFragmentVersion parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy st = ServiceTypesProxy.getInstance();
            // The ParseTree label keeps tree parsing apart from streaming parsing in traces.
            final Object token = st.beginTrace("UnknownFragmentVersion:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                st.endTrace(token);
            }
        }

    }

}
