/*
 * Holds an optional title and session id read from a JSON object. Parser reads either a streaming
 * JsonParser or a JsonNode tree; each entry point wraps a private parseInternal in a trace. Both
 * paths copy the known keys into a mutable Builder, report and skip a value whose parser fails,
 * and ignore any other key. No field is required, so even {} builds a Metadata with both Optionals
 * absent.
 */
package com.amazon.atv.purchase;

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
 * Instances are made only through Builder.build, because the constructor is private.
 */
public class Metadata {
    public final Optional<String> title;
    public final Optional<String> sessionId;

    /**
     * Each null Builder field becomes Optional.absent(); nothing here is checked, so any mix of
     * set and unset fields is accepted.
     */
    private Metadata(final Builder builder) {
        this.title = Optional.fromNullable(builder.title);
        this.sessionId = Optional.fromNullable(builder.sessionId);
    }

    /**
     * Equality and hashCode both use title and sessionId, so they stay consistent with each other.
     */
    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof Metadata)) {
            return false;
        }
        Metadata o = (Metadata) that;
        return Objects.equal(this.title, o.title) &&
                Objects.equal(this.sessionId, o.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.title, this.sessionId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("title", this.title)
                .add("sessionId", this.sessionId)
                .toString();
    }

    /**
     * build reads the current field values, so a Builder changed after build does not affect the
     * Metadata already returned.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String title;
        public String sessionId;

        public Metadata build() {
            return new Metadata(this);
        }
    }

    /**
     * Both field parsers refer to the shared StringParser.INSTANCE.
     */
    public static class Parser extends JacksonJsonParserBase<Metadata> {
        private final SimpleParsers.StringParser mtitleParser;
        private final SimpleParsers.StringParser msessionIDParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mtitleParser = SimpleParsers.StringParser.INSTANCE;
            msessionIDParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private Metadata parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            Builder result = new Builder();

            // The parser must be positioned on START_OBJECT before the call; otherwise the check
            // fails before any key is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            //Start main object parsing loop
            for (JsonToken t = jp.nextToken(); JsonValidator.isInsideObject(t); t = jp.nextToken()) {
                // Tokens other than FIELD_NAME at this level are passed over; the loop ends when
                // isInsideObject rejects the object's closing token.
                if (t != JsonToken.FIELD_NAME) {
                    continue;
                }
                String key = jp.getCurrentName();
                //Move to value token
                jp.nextToken();
                // The current token is the value. A JSON null stores null directly, so {"title":
                // null} ends up as Optional.absent().
                JsonToken tmpvalue = jp.getCurrentToken();
                try {
                    switch (key) {
                            case "title":
                                result.title = (tmpvalue == JsonToken.VALUE_NULL) ? null : mtitleParser.parse(jp);
                                break;
                            case "sessionId":
                                result.sessionId = (tmpvalue == JsonToken.VALUE_NULL) ? null : msessionIDParser.parse(jp);
                                break;
                        default:
                        // skipChildren jumps to the matching end of a nested object or array, so
                        // the inner keys of an unknown field are not taken for this object's keys.
                        jp.skipChildren();
                    }
                } catch (JsonContractException ex) {
                    // On a failed value, the parser is moved past it if it still sits on an
                    // opening token; the field keeps any earlier value, and parsing resumes with
                    // the next key.
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception(ex,
                            key + " failed to parse when parsing Metadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return result.build();
        }

        @Nonnull
        private Metadata parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // A non-object tree is rejected here, matching the START_OBJECT check of the streaming
            // path.
            JsonParsingUtils.throwIfNotObject(tree, "Metadata");

            Builder result = new Builder();

            // Only the top-level names are iterated, so unknown keys need no skipping.
            Iterator<String> fields = tree.fieldNames();
            while (fields.hasNext()) {
                String key = fields.next();
                JsonNode field = tree.get(key);
                try {
                    switch (key) {
                        case "title":
                            result.title = (field.isNull()) ? null : mtitleParser.parse(field);
                            break;
                        case "sessionId":
                            result.sessionId = (field.isNull()) ? null : msessionIDParser.parse(field);
                            break;
                        default:
                            // Intentionally left empty.
                    }
                } catch (JsonContractException ex) {
                    // A failed field is reported and left unset, or at any earlier value, and the
                    // loop continues with the next name.
                    ServiceTypesProxy.getInstance().exception(ex,
                            key + " failed to parse when parsing Metadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return result.build();
        }

        @Override
        @Nonnull
        public Metadata parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            // endTrace runs in finally, so the trace closes even when parsing throws.
            final Object trace = serviceTypesProxy.beginTrace("Metadata:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public Metadata parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            // The label ParseTree tells tree parses apart from streaming parses in the trace
            // output.
            final Object trace = serviceTypesProxy.beginTrace("Metadata:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }

}
