/*
 * Holds an optional error code and message and reads them from JSON. Both are kept as plain
 * strings, and errorCode is not matched against any enum. Parser has streaming and tree entry
 * points; each runs parseInternal inside a begin/end trace and fills a fresh Builder. A field that
 * fails to parse is reported and passed over, and no field is required, so {} yields both values
 * absent.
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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class DependencyException {

    /**
     * Absent when the field was missing, null or failed to parse.
     */
    public final Optional<String> errorCode;

    public final Optional<String> message;

    private DependencyException(@Nonnull final Builder builder) {

        errorCode = Optional.fromNullable(builder.errorCode);
        message = Optional.fromNullable(builder.message);
    }

    @Nonnull
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DependencyException)) {
            return false;
        }
        final DependencyException that = (DependencyException) other;

        // Equal when both Optionals match, with absent matching only absent.
        return Objects.equal(this.errorCode, that.errorCode)
                && Objects.equal(this.message, that.message);
    }

    @Nonnull
    @Override
    public int hashCode() {
        return Objects.hashCode(this.errorCode, this.message);
    }

    @Nonnull
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("errorCode", errorCode)
                .add("message", message)
                .toString();
    }

    /**
     * Builder for @see com.amazon.atv.discovery.DependencyException objects.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Each stays null unless Parser reads a non-null string; build() wraps each one with
         * Optional.fromNullable.
         */
        public String errorCode;
        public String message;

        public DependencyException build() {
            return new DependencyException(this);
        }
    }

    /**
     * JSON parser for {@link DependencyException}.
     */
    public static class Parser extends JacksonJsonParserBase<DependencyException> {
        /**
         * One shared string parser serves both fields.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);

        }

        @Nonnull
        private DependencyException parseInternal(@Nonnull final JsonParser jp)
        		throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must be on START_OBJECT; the loop reads fields until isInsideObject
            // reports that the object has closed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken jt = jp.nextToken(); JsonValidator.isInsideObject(jt); jt = jp.nextToken()) {
                if (jt != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String currentName = jp.getCurrentName();

                // Advances to the value so that VALUE_NULL is caught before the string parser sees
                // it.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();

                try {
                    switch (currentName) {
                    // Example: {"errorCode":"INVALID_ARGUMENT","message":null,"extra":{}} sets
                    // errorCode, leaves message absent and skips the object under extra.
                    case "errorCode":
                        builder.errorCode = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                        break;

                    case "message":
                        builder.message = (currentToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                        break;

                    default:
                        jp.skipChildren();
                        break;
                    }
                } catch (JsonContractException jce) {
                    jp.skipChildren();
                    final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
                    stp.exception(jce, currentName + " failed to parse when parsing DependencyException"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            // No field is required, so the builder is built as it stands.
            return builder.build();
        }

        @Nonnull
        private DependencyException parseInternal(@Nonnull final JsonNode it)
        		throws IOException, JsonContractException {

            // A non-object node is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(it, "DependencyException");

            final Builder builder = new Builder();

            // In the tree form, unknown fields need no skipping, and a field that fails to parse
            // simply stays null.
            for (final Iterator<String> fields = it.fieldNames(); fields.hasNext();) {
                final String currentName = fields.next();

                final JsonNode currentValue = it.get(currentName);

                // swallow exceptions but report so that we parse as much as possible
                try {
                    switch (currentName) {

                    case "errorCode":
                        builder.errorCode =
                                (currentValue.isNull()) ? null : mStringParser.parse(currentValue);
                        break;

                    case "message":
                        builder.message = (currentValue.isNull()) ? null : mStringParser.parse(currentValue);
                        break;

                    default:
                        // ignore unknown fields
                        break;
                    }
                } catch (JsonContractException jce) {
                    final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
                    stp.exception(jce, currentName + " failed to parse when parsing DependencyException"
                            + " so we may drop this from the response (if field was required)."
                            + " Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        @Override
        public DependencyException parse(@Nonnull final JsonParser jp)
        		throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The finally block ends the trace with the token from beginTrace even when parsing
            // throws.
            final Object toke = stp.beginTrace("DependencyException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stp.endTrace(toke);
            }
        }

        @Nonnull
        @Override
        public DependencyException parse(@Nonnull final JsonNode it)
        		throws IOException, JsonContractException {
            ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            // The tree variant is traced as DependencyException:ParseTree.
            final Object toke = stp.beginTrace("DependencyException:ParseTree");
            try {
                return parseInternal(it);
            } finally {
                stp.endTrace(toke);
            }
        }
    }
}
