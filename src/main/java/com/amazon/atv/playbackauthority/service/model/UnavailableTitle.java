/*
 * Holds a title's status and status message and reads them from JSON, either by streaming tokens
 * from a Jackson JsonParser or by walking an already built JsonNode tree. Both Parser paths fill a
 * mutable Builder one field at a time and log and step past any field whose value fails its
 * contract. They then check that both fields are set before calling build, whose constructor
 * checks them again with Preconditions. Each public parse wraps its private parseInternal in a
 * trace that ServiceTypesProxy opens and closes.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.atv.playbackauthority.service.StatusType;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Once built, an instance does not change: both fields are final and both are required, unlike the
 * Optional fields of the other response types.
 */
public class UnavailableTitle {
    /**
     * The status of the title; never null.
     */
    public final StatusType statusType;

    /**
     * A message explaining why the title is not available; never null.
     */
    public final String statusMessage;

    /**
     * A representation of a title that isn't available.
     */
    private UnavailableTitle(final Builder builder) {
        // Rejects a builder that has no status type by throwing NullPointerException with this
        // message; this is the last guard when a Builder is filled by hand rather than through
        // Parser.
        this.statusType = Preconditions.checkNotNull(builder.statusType, "Unexpected null field: statusType");
        this.statusMessage = Preconditions.checkNotNull(builder.statusMessage, "Unexpected null field: statusMessage");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) return true;
        // instanceof is false for null, so equals(null) returns false before any cast.
        if (!(other instanceof UnavailableTitle)) return false;
        final UnavailableTitle obj = (UnavailableTitle) other;
        return Objects.equal(this.statusType, obj.statusType)
            && Objects.equal(this.statusMessage, obj.statusMessage);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal titles get equal hash codes.
        return Objects.hashCode(this.statusType, this.statusMessage);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("statusType", this.statusType)
            .add("statusMessage", this.statusMessage)
            .toString();
    }

    /**
     * The public mutable fields let parsers and tests set values one at a time; build reads them
     * as they are at that moment, so one Builder can be built more than once.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String statusMessage;
        public StatusType statusType;

        public UnavailableTitle build() {
            return new UnavailableTitle(this);
        }
    }

    /**
     * Instances created by this parser are immutable.
     */
    public static class Parser extends JacksonJsonParserBase<UnavailableTitle> {
        /**
         * Both field parsers are created once per Parser and reused on every call; the enum parser
         * turns a JSON value into a StatusType through EnumParser.
         */
        private final SimpleParsers.StringParser mstatusMessageStringParser = SimpleParsers.StringParser.INSTANCE;

        private final EnumParser<StatusType>
            mStatusTypeParser = EnumParser.newParser(StatusType.class);

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private UnavailableTitle parseInternal(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must already have moved the stream onto this object's
            // START_OBJECT token; this method does not advance onto it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Reads one token per pass and stops as soon as isInsideObject rejects the token,
            // leaving the stream on that token for the caller.
            for (JsonToken currentToken = parser.nextToken(); JsonValidator.isInsideObject(currentToken); currentToken = parser.nextToken()) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // Steps from the field name onto its value, so the value parsers and
                    // skipChildren both start at the value's first token.
                    parser.nextToken();
                    final JsonToken currentFieldToken = parser.getCurrentToken();

                    try {
                        switch (currentFieldName) {
                            case "statusType":
                                // A JSON null stores null here, which the required-field checks
                                // after the loop then reject; a repeated key overwrites the
                                // earlier value.
                                builder.statusType = (currentFieldToken == JsonToken.VALUE_NULL) ? null
                                            : mStatusTypeParser.parse(parser);
                                break;
                            case "statusMessage":
                                builder.statusMessage = (currentFieldToken == JsonToken.VALUE_NULL) ? null
                                            : mstatusMessageStringParser.parse(parser);
                                break;
                            default:
                                // Unknown fields are skipped whole: skipChildren jumps past a
                                // nested object or array and does nothing for a scalar, so the
                                // next nextToken lands on the following field name.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // A contract failure is logged and the field keeps its previous value, so
                        // one bad field does not stop the loop; if that left a required field
                        // unset, the checks below catch it.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentFieldName
                                + " failed to parse when parsing UnavailableTitle so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Both fields are required, so an absent, null or unparseable statusType or
            // statusMessage is checked here, with this Parser named, before build's Preconditions
            // could throw NullPointerException.
            JsonParsingUtils.checkNotNull(builder.statusType, this, "statusType");
            JsonParsingUtils.checkNotNull(builder.statusMessage, this, "statusMessage");

            return builder.build();
        }

        @Nonnull
        private UnavailableTitle parseInternal(@Nonnull final JsonNode tree)
        throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "UnavailableTitle");
            final Builder builder = new Builder();

            for (Iterator<String> it = tree.fieldNames(); it.hasNext(); ) {
                final String currentFieldName = it.next();

                final JsonNode currentField = tree.get(currentFieldName);
                try {
                    // The tree path needs no skipping: names other than the two known ones match
                    // no case, and each value is read from its own node rather than from a stream
                    // position.
                    switch (currentFieldName) {
                        case "statusType":
                            builder.statusType = (currentField.isNull()) ? null
                                    : mStatusTypeParser.parse(currentField);
                            break;
                        case "statusMessage":
                            builder.statusMessage = (currentField.isNull()) ? null
                                    : mstatusMessageStringParser.parse(currentField);
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName
                            + " failed to parse when parsing UnavailableTitle so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.statusType, this, "statusType");
            JsonParsingUtils.checkNotNull(builder.statusMessage, this, "statusMessage");

            return builder.build();
        }

        @Override
        @Nonnull
        public UnavailableTitle parse(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes whether parseInternal returns or throws.
            final Object token = proxy.beginTrace("UnavailableTitle:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public UnavailableTitle parse(@Nonnull final JsonNode tree)
        throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same tracing as the streaming parse, under its own label, so tree parses are
            // recorded apart from stream parses.
            final Object token = proxy.beginTrace("UnavailableTitle:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(token);
            }
        }
    }

}
