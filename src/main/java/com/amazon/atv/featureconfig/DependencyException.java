/*
 * Holds an optional error message and reads it from the message key of a JSON object, either as a
 * token stream or as a JsonNode tree. The class extends nothing, so it is a plain value and cannot
 * be thrown. Each public parse wraps the matching parseInternal in a ServiceTypesProxy trace.
 * parseInternal fills a Builder and ignores other keys, and build passes that Builder to the
 * private constructor. The message is not required: a missing key, a JSON null or a value that
 * fails to parse all produce an absent Optional.
 */
package com.amazon.atv.featureconfig;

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

/**
 * A dependency error with an optional message.
 */
public class DependencyException {

    /**
     * the error message
     */
    public final Optional<String> message;

    /**
     * This constructor is private, use {@link Builder} to instantiate.
     */
    private DependencyException(@Nonnull final Builder builder) {
        // use Optional to allow the property to be optional
        this.message = Optional.fromNullable(builder.message);
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DependencyException)) {
            return false;
        }
        final DependencyException other = (DependencyException)obj;
        // Equality rests only on the Optional message, so two instances that both lack a message
        // are equal and share a hash code.
        return Objects.equal(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("message", message)
                .toString();
    }

    /**
     * Use this to create associated instance of
     * {@link DependencyException}.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * See {@link DependencyException#message}.
         */
        public String message;

        /**
         * Call the final build method to create the target instance.
         *
         * @return a new instance of {@link DependencyException}.
         */
        public DependencyException build() {
            // Each call makes a new instance from the builder's current message; the builder stays
            // reusable but is not for use across threads.
            return new DependencyException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<DependencyException> {
         /**
          * Parses the value of the message key as a string.
          */
         private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private DependencyException parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must stand on the object's opening brace; the loop then advances until
            // isInsideObject reports the end of that object.
            JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value so the string parser or skipChildren starts at its
                    // first token. For example, with {"code":{"x":1},"message":"m"}, skipChildren
                    // jumps over the whole code object, so x is not read as a field.
                    token = parser.nextToken();
                    final JsonToken fieldValueToken = parser.getCurrentToken();

                    try {
                        switch (fieldName) {
                            case "message":
                               // An explicit null leaves message unset, and a repeated message key
                               // keeps the last value that parsed.
                               builder.message = fieldValueToken == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(parser);
                               break;
                            default:
                               parser.skipChildren();
                               break;
                        }
                    } catch (final JsonContractException e) {
                         // The error is reported to ServiceTypesProxy instead of thrown, so
                         // parsing continues and message keeps its previous value. skipChildren
                         // passes over a nested value the parser still stands on.
                         parser.skipChildren();
                         ServiceTypesProxy.getInstance().exception(
                                 e,
                                 fieldName + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // No check follows the loop, so an object with no usable message still builds, with
            // message absent.
            return builder.build();
        }
        
        @Nonnull
        private DependencyException parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "DependencyException");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = root.fieldNames();

            // Walks the keys of an already-built node; other keys are ignored, and a failed
            // message is only reported, since there is no stream position to recover.
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = root.get(fieldName);

                try {
                    switch (fieldName) {
                        case "message":
                           builder.message = fieldValue.isNull() ? null : merrorMessageParser.parse(fieldValue);
                           break;
                        default:
                           break;
                    }
                } catch (final JsonContractException e) {
                     ServiceTypesProxy.getInstance().exception(
                             e,
                             fieldName + " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Override
        @Nonnull
        public DependencyException parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
             final ServiceTypesProxy sp = ServiceTypesProxy.getInstance();
             // endTrace runs in finally, so the trace closes even when parsing throws; the tree
             // path uses ParseTree as its trace name.
             final Object trace = sp.beginTrace("DependencyException:Parse"); 
             try {
                 return parseInternal(parser);
             } finally {
                 sp.endTrace(trace);
             }
        }
        
        @Override
        @Nonnull
        public DependencyException parse(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy sp = ServiceTypesProxy.getInstance();
            final Object trace = sp.beginTrace("DependencyException:ParseTree"); 
            try {
                return parseInternal(root);
            } finally {
                sp.endTrace(trace);
            }
        }
    }
}
