/*
 * Holds a title's action payload plus a playable flag, a required title summary and an optional
 * playback summary, built through a mutable Builder that a Parser fills from either a streaming
 * JsonParser or a JsonNode tree. Both parse paths open a trace, copy recognised fields into a
 * fresh Builder, log and move past any field whose value breaks the contract, then check that
 * version and titleSummary are present before calling build(). equals and hashCode combine the
 * TitleActions state with the three added fields, while toString prints only the added fields.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * TitleActions payload with additional fields.
 */
public class TitleActionsV1 extends TitleActions {

    /**
     * Construct an instance of this class using its Builder.
     */
    private TitleActionsV1(Builder builder) {
        // The TitleActions constructor takes its own fields from the same builder before the
        // fields added here are copied.
        super(builder);

        // This is a primitive boolean, so a payload that omits isPlayable, or whose value was
        // rejected during parsing, yields false.
        isPlayable = builder.isPlayable;

        // A builder whose titleSummary was never set fails here with a NullPointerException
        // carrying this message, so callers that build directly get the same requirement the
        // parser checks.
        titleSummary = Preconditions.checkNotNull(builder.titleSummary, "Unexpected null field: titleSummary");
        // A null or never-set playbackSummary becomes Optional.absent() rather than a null field.
        playbackSummary = Optional.fromNullable(builder.playbackSummary);
    }


    /**
     * Whether this title is playable.
     */
    public final boolean isPlayable;


    /**
     * Title summary info.
     */
    public final String titleSummary;

    /**
     * Playback summary info.
     */
    public final Optional<String> playbackSummary;


    /**
     * Convenience class for construction of an instance of the enclosing class.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends TitleActions.Builder {

        /**
         * Construct an instance of the enclosing class initialized with this Builder's values.
         */
        public TitleActionsV1 build() {
            // The builder's values are read into final fields at this point, so changing the
            // builder afterwards leaves this instance as it is.
            return new TitleActionsV1(this);
        }

        /**
         * Whether this title is playable.
         */
        public boolean isPlayable;


        /**
         * Title summary info.
         */
        public String titleSummary;

        /**
         * Playback summary info.
         */
        public String playbackSummary;
    }

    /**
     * Provides JSON deserialization for the enclosing class.
     */
    public static class Parser extends JacksonJsonParserBase<TitleActionsV1> {

        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
        }
        /**
         * One shared string parser instance serves both parse paths for titleSummary and
         * playbackSummary.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        @Override
        @Nonnull
        public TitleActionsV1 parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace opened here is closed in the finally block, so it ends even when parsing
            // throws.
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object trace = serviceTypesProxy.beginTrace("TitleActionsV1:Parse");
            try {
                return this.parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private TitleActionsV1 parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The caller must already have moved jp onto the object's opening token, because
            // parsing starts from the current token rather than advancing to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken t = jp.nextToken();
            while (JsonValidator.isInsideObject(t)) {
                if (t == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Steps from the field name onto its value, so tok is the value's token and
                    // each case below starts reading at the value.
                    jp.nextToken();
                    JsonToken tok = jp.getCurrentToken();
                    try {
                        // A field that appears twice is assigned twice and the later value wins.
                        switch (fieldName) {
                            case "isPlayable":
                                if (tok == JsonToken.VALUE_NULL) {
                                    // Thrown only to reach the catch below, which logs it and
                                    // leaves isPlayable at false, e.g.
                                    // {"isPlayable":null,"version":1,"titleSummary":"s"} still
                                    // builds with isPlayable false.
                                    throw new JsonContractException("primitive field isPlayable can't be null");
                                }
                                builder.isPlayable = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            case "version":
                                if (tok == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            case "titleSummary":
                                // An explicit null stores null here, which the required-field
                                // check after the loop then reports, e.g.
                                // {"version":1,"titleSummary":null}.
                                builder.titleSummary = tok == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "playbackSummary":
                                builder.playbackSummary = tok == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;

                            default:
                                // Unknown fields are skipped; skipChildren jumps over a nested
                                // object or array to its end and does nothing for a scalar, so the
                                // next nextToken lands on the following field.
                                jp.skipChildren();
                        }
                    } catch(final JsonContractException ex) {
                        // When the failing value is an object or array still at its start token,
                        // this moves past it so the loop stays aligned on field names.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing TitleActionsV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances to the next field name or to the token that ends the object, which
                // stops the loop.
                t = jp.nextToken();
            }
            // Required fields are checked only after every field has been read, so their order in
            // the JSON does not matter.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.titleSummary, this, "titleSummary");
            return builder.build();
        }

        @Override
        @Nonnull
        public TitleActionsV1 parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object trace = serviceTypesProxy.beginTrace("TitleActionsV1:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        private TitleActionsV1 parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // The tree path requires an object node instead of a START_OBJECT token position.
            JsonParsingUtils.throwIfNotObject(node, "TitleActionsV1");
            Builder builder = new Builder();
            // Fields are visited in the node's own iteration order, and each lookup returns the
            // whole already-parsed value.
            for (Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                String fieldName = it.next();
                JsonNode t = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "isPlayable":
                            if (t.isNull()) {
                                throw new JsonContractException("primitive field isPlayable can't be null");
                            }
                            builder.isPlayable = SimpleParsers.parsePrimitiveBoolean(t);
                            break;
                        case "version":
                            if (t.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(t);
                            break;
                        case "titleSummary":
                            builder.titleSummary = t.isNull() ? null : mStringParser.parse(t);
                            break;
                        case "playbackSummary":
                            builder.playbackSummary = t.isNull() ? null : mStringParser.parse(t);
                            break;
                        // Unknown fields need no skipping here because the tree is already fully
                        // read.
                        default:
                    }
                } catch(final JsonContractException ex) {
                    // Unlike the streaming path there is no parser position to repair, so the
                    // failure is only logged and the loop moves on.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing TitleActionsV1 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.titleSummary, this, "titleSummary");
            return builder.build();
        }

    }

    /**
     * Two instances are equal only when the TitleActions part and all three added fields match; a
     * present and an absent playbackSummary differ.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TitleActionsV1)) {
            return false;
        }
        TitleActionsV1 ot = (TitleActionsV1) o;
        return super.equals(o)
                && Objects.equal(this.isPlayable, ot.isPlayable)
                && Objects.equal(this.titleSummary, ot.titleSummary)
                && Objects.equal(this.playbackSummary, ot.playbackSummary)
        ;
    }

    /**
     * Mixes in super.hashCode() so that objects equal under equals also hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                this.isPlayable,
                this.titleSummary,
                this.playbackSummary
        );
    }

    /**
     * Only the three added fields are printed; inherited state such as version does not appear.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("isPlayable", isPlayable)
                .add("titleSummary", titleSummary)
                .add("playbackSummary", playbackSummary)
                .toString();
    }
}
