/*
 * Holds an immutable description of a clip link (duration, start timecode, and an optional id and
 * title) and parses it from JSON either as a token stream or as a JsonNode tree. Both parse paths
 * fill a mutable Builder field by field and then call build, which copies the values into final
 * fields and wraps id and title in Guava Optional. A field that fails to parse is reported through
 * ServiceTypesProxy and left at its Builder default, and parsing continues with the next field.
 * Each public parse method wraps its work in a begin/end trace pair that is closed in a finally
 * block.
 */
package com.amazon.avod.xray;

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
 * Class representing a link to a clip
 */
public class ClipLink {

    /**
     * @param duration How long the clip is.
     * @param timecode Timecode of where the clip should begin.
     */
    public final long duration;
    /**
     * Both numbers are primitives, so a link built without them holds 0 instead of being rejected.
     */
    public final long timecode;

    /**
     * @param id The id of the clip.
     */
    @Nonnull
    public final Optional<String> id;

    /**
     * @param title Title of the link.
     */
    @Nonnull public final Optional<String> title;

    /**
     * Private constructor that only a Builder can use.
     */
    private ClipLink(@Nonnull final Builder builder) {
        this.duration = builder.duration;
        this.timecode = builder.timecode;
        // Nulls from the Builder become Optional.absent(), so these fields are never null
        // themselves and callers test isPresent instead.
        this.id = Optional.fromNullable(builder.id);
        this.title = Optional.fromNullable(builder.title);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClipLink)) {
            return false;
        }
        ClipLink other = (ClipLink) obj;
        // Value equality over all four fields; Optional compares its contents, so two links with
        // absent ids and otherwise equal fields are equal, matching hashCode below.
        return Objects.equal(this.duration, other.duration)
                && Objects.equal(this.timecode, other.timecode)
                && Objects.equal(this.id, other.id)
                && Objects.equal(this.title, other.title);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.duration,
                this.timecode,
                this.id,
                this.title);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("duration", this.duration)
                .add("timecode", this.timecode)
                .add("id", this.id)
                .add("title", this.title)
                .toString();
    }

    /**
     * Used by ClipLink objects that can be built for unit tests.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Public mutable fields with Java defaults (0 for the numbers, null for the strings),
         * which the parsers assign directly; a field set twice keeps its last value.
         */
        public long duration;
        public long timecode;
        public String id;
        public String title;

        /**
         * Build the ClipLink using our stored Builder.
         * @return ClipLink without nulls for required values.
         */
        @Nonnull
        public ClipLink build() {
            return new ClipLink(this);
        }
    }
    
    /**
     * The stream and tree parse paths below handle the same four fields with the same null rules,
     * so a change to one path's field handling should be mirrored in the other.
     */
    public static class Parser extends JacksonJsonParserBase<ClipLink> {
    
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        
        public Parser(@Nonnull final ObjectMapper pMapper) {
            super(pMapper);
        }
    
        /**
         * Parses the given stream into a ClipLink.
         */
        @Nonnull
        private ClipLink parseInternal(@Nonnull final JsonParser pParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already be positioned on the object's opening token; the caller
            // advances it there, and this method consumes tokens up to the object's end.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, pParser.getCurrentToken(), pParser);
            for (JsonToken token = pParser.nextToken(); JsonValidator.isInsideObject(token); token = pParser.nextToken()) {
                if (JsonToken.FIELD_NAME == token) {
                    final String fieldName = pParser.getCurrentName();
                    // Moves from the field name onto its value, so valueToken can be checked for
                    // JSON null before any value parser reads it.
                    pParser.nextToken();
                    final JsonToken valueToken = pParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "duration":
                                // A JSON null here throws on purpose, so the catch below reports
                                // it; for {"duration":null,"timecode":5000} the result has
                                // duration 0 and timecode 5000.
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field duration can't be null");
                                }
                                builder.duration = SimpleParsers.parsePrimitiveLong(pParser);
                                break;
                            case "timecode":
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field timecode can't be null");
                                }
                                builder.timecode = SimpleParsers.parsePrimitiveLong(pParser);
                                break;
                            case "id":
                                // JSON null leaves id null in the Builder, which becomes
                                // Optional.absent() after build.
                                builder.id = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(pParser);
                                break;
                            case "title":
                                builder.title = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(pParser);
                                break;
                            default:
                                // Unknown fields are skipped whole; skipChildren jumps past a
                                // nested object or array value and leaves a scalar value as it is,
                                // so the next nextToken lands on the following field name.
                                pParser.skipChildren();
                        }
                    } catch (final JsonContractException jce) {
                        // Skips any object or array value the failed parse left unread, so the
                        // loop can resume at the next field instead of misreading nested tokens.
                        pParser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce,
                                fieldName +
                                        " failed to parse when parsing ClipLink so we may drop this from the response (if field was required). Will try to " +
                                        "continue parsing.");
                    }
                }
            }
    
            // These checks run only after every field is read, so a failure on one field does not
            // stop the others from being parsed.
            JsonParsingUtils.checkNotNull(builder.duration, this, "duration");
            JsonParsingUtils.checkNotNull(builder.timecode, this, "timecode");
    
            return builder.build();
        }

        /**
         * Parses the given JsonNode into a ClipLink.
         */
        @Nonnull
        private ClipLink parseInternal(@Nonnull JsonNode pNode) throws IOException, JsonContractException {
            // The tree form has no positioning rule; any non-object node is handed to
            // throwIfNotObject before fields are read.
            JsonParsingUtils.throwIfNotObject(pNode, "ClipLink");
    
            final Builder builder = new Builder();
            // Walks field names in the node's own order, applying the same per-field rules as the
            // stream parser.
            for (Iterator<String> iter = pNode.fieldNames(); iter.hasNext();) {
                String fieldName = iter.next();
                JsonNode child = pNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "duration":
                            if (child.isNull()) {
                                throw new JsonContractException("primitive field duration can't be null");
                            }
                            builder.duration = SimpleParsers.parsePrimitiveLong(child);
                            break;
                        case "timecode":
                            if (child.isNull()) {
                                throw new JsonContractException("primitive field timecode can't be null");
                            }
                            builder.timecode = SimpleParsers.parsePrimitiveLong(child);
                            break;
                        case "id":
                            builder.id = child.isNull() ? null : mStringParser.parse(child);
                            break;
                        case "title":
                            builder.title = child.isNull() ? null : mStringParser.parse(child);
                            break;
                        // Unlike the stream parser, nothing needs skipping here because the tree
                        // is read by name rather than by position.
                        default:
                            // Ignore unexpected fields
                    }
                } catch (final JsonContractException jce) {
                    // No skip is needed after a failure either; the error is only reported and the
                    // field keeps its Builder default.
                    ServiceTypesProxy.getInstance().exception(jce,
                            fieldName +
                                    " failed to parse when parsing ClipLink so we may drop this from the response (if field was required). Will try to " +
                                    "continue parsing.");
                }
            }
    
            JsonParsingUtils.checkNotNull(builder.duration, this, "duration");
            JsonParsingUtils.checkNotNull(builder.timecode, this, "timecode");
    
            return builder.build();
        }
    
        /**
         * Parses the given stream to create a new ClipLink.
         */
        @Override
        @Nonnull
        public ClipLink parse(@Nonnull final JsonParser pParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace name differs between the stream and tree entry points, so each can be told
            // apart; the finally block ends the trace whether parsing returns or throws.
            final Object traceToken = proxy.beginTrace("ClipLink:Parse");
            try {
                return parseInternal(pParser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Nonnull
        @Override
        public ClipLink parse(@Nonnull JsonNode pNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("ClipLink:ParseTree");
            try {
                return parseInternal(pNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
