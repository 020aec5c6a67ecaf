/*
 * Models why content cannot be consumed: a required message and type, plus an optional downstream
 * reason, and reads this model from JSON. Callers fill the public fields of the mutable Builder;
 * build() passes the builder to the private constructor, which wraps downstreamReason in an
 * Optional and rejects a null message or type. Parser offers a streaming JsonParser path and a
 * JsonNode tree path with the same field rules: unknown keys are ignored, contract failures on a
 * single field are reported and parsing continues, and message and type are checked before build.
 * Each public parse call is wrapped in a ServiceTypesProxy trace.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.atv.playbackauthority.service.NotConsumableReasonType;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * reason for not consuming content
 */
public class NotConsumableReason {

    /**
     * error details from downstream
     */
    public final Optional<String> downstreamReason;

    /**
     * error message
     */
    public final String message;

    /**
     * error type
     */
    public final NotConsumableReasonType type;

    private NotConsumableReason(@Nonnull final NotConsumableReason.Builder builder) {
        // A null or absent downstream reason becomes Optional.absent(), so readers never see a
        // null here.
        downstreamReason = Optional.fromNullable(builder.downstreamReason);
        // Guava throws NullPointerException with this text if the builder's message is null, so
        // every built instance has a message and a type.
        message = Preconditions.checkNotNull(builder.message, "Unexpected null field: message");
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
    }


    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof NotConsumableReason)) {
            return false;
        } else {
            final NotConsumableReason that = (NotConsumableReason) o;
            // Optional values compare by content, so two absent downstream reasons are equal; all
            // three fields must match.
            return Objects.equal(this.downstreamReason, that.downstreamReason)
                   && Objects.equal(this.message, that.message)
                   && Objects.equal(this.type, that.type);
        }
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping equal objects' hashes identical.
        return Objects.hashCode(
                this.downstreamReason,
                this.message,
                this.type
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("downstreamReason", downstreamReason)
                .add("message", message)
                .add("type", type)
                .toString();
    }

    /**
     * Builder class for {@link NotConsumableReason}.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Plain public mutable fields, read once by build(); one builder must not be shared
         * between threads.
         */
        public String downstreamReason;
        public String message;
        public NotConsumableReasonType type;

        /**
         * Constructs a new instance of the ModelClass ({@link NotConsumableReason})
         * class using this builder.
         * @return ModelClass ({@link NotConsumableReason})
         */
        public NotConsumableReason build() {
            return new NotConsumableReason(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<NotConsumableReason> {

        /**
         * Converts a JSON value into a NotConsumableReasonType constant; created once per Parser
         * and reused for every parse.
         */
        private final EnumParser<NotConsumableReasonType> typeParser
            = EnumParser.newParser(NotConsumableReasonType.class);

        /**
         * Both string parsers point to the same singleton; they are kept as separate fields per
         * JSON key.
         */
        private final SimpleParsers.StringParser downstreamReasonStringParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser messageStringParser = SimpleParsers.StringParser.INSTANCE;


        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private NotConsumableReason parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final NotConsumableReason.Builder builder = new NotConsumableReason.Builder();

            // The stream must already sit on the object's opening brace when parsing starts.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken jsonToken = jp.nextToken();
            while (JsonValidator.isInsideObject(jsonToken)) {
                if (jsonToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps from the key to its value, so null checks and value parsers look at
                    // the value token.
                    jp.nextToken();
                    final JsonToken fieldValueToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "downstreamReason": {
                            // An explicit null leaves downstreamReason null, which build() turns
                            // into an absent Optional; a repeated key keeps the last value read.
                            builder.downstreamReason = (fieldValueToken == JsonToken.VALUE_NULL) ? null : downstreamReasonStringParser.parse(jp);
                            break;
                        }
                        case "message": {
                            builder.message = (fieldValueToken == JsonToken.VALUE_NULL) ? null : messageStringParser.parse(jp);
                            break;
                        }
                        case "type": {
                            // Any failure to map the value to a NotConsumableReasonType goes to
                            // the catch below, which leaves type unset.
                            builder.type = (fieldValueToken == JsonToken.VALUE_NULL) ? null : typeParser.parse(jp);
                            break;
                        }
                        default: {
                            // Unknown keys are skipped whole, including nested objects or arrays,
                            // so later keys are still found.
                            jp.skipChildren();
                            break;
                        }
                        }
                    }
                    catch (JsonContractException e) {
                        // Skips the rest of a failed container value so that the next nextToken
                        // lands on the following key.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing NotConsumableReason so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                jsonToken = jp.nextToken();
            }

            // required fields
            JsonParsingUtils.checkNotNull(builder.message, this, "message");
            // Checks that message and type are still set; they may be missing when absent,
            // explicitly null, or dropped after a contract error (for example, {"message":"m"}
            // with no type).
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            // nullable fields, no need to check

            return builder.build();
        }

        @Nonnull
        private NotConsumableReason parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            // Fails before any field is read if the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(json, "NotConsumableReason");
            final NotConsumableReason.Builder builder = new NotConsumableReason.Builder();
            final Iterator<String> fieldNames = json.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode field = json.get(fieldName);
                try {
                    switch (fieldName) {
                        case "downstreamReason": {
                            // Same null handling as the stream path: an explicit null here yields
                            // an absent downstreamReason after build().
                            builder.downstreamReason = (field.isNull()) ? null : downstreamReasonStringParser.parse(field);
                            break;
                        }
                        case "message": {
                            builder.message = (field.isNull()) ? null : messageStringParser.parse(field);
                            break;
                        }
                        case "type": {
                            builder.type = (field.isNull()) ? null : typeParser.parse(field);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                catch (JsonContractException e) {
                // Unlike the stream path, no skipping is needed, because the next key comes
                // straight from the field-name iterator.
                ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing NotConsumableReason so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // required fields
            JsonParsingUtils.checkNotNull(builder.message, this, "message");
            // These checks run before build(), so a missing required field is reported through
            // JsonParsingUtils rather than through the constructor's NullPointerException.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            // nullable fields, no need to check

            return builder.build();
        }

        @Override
        @Nonnull
        public NotConsumableReason parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace label names the stream path; endTrace in finally closes it even if
            // parseInternal throws.
            final Object parseInternalTrace = serviceTypesProxy.beginTrace("NotConsumableReason:Parse");
            try {
                return parseInternal(jp);
            }
            finally {
                serviceTypesProxy.endTrace(parseInternalTrace);
            }
        }

        @Override
        @Nonnull
        public NotConsumableReason parse(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // "ParseTree" marks the JsonNode path, so the two input forms can be told apart in
            // traces.
            final Object parseInternalTrace = serviceTypesProxy.beginTrace("NotConsumableReason:ParseTree");
            try {
                return parseInternal(json);
            }
            finally {
                serviceTypesProxy.endTrace(parseInternalTrace);
            }
        }

    }

}
