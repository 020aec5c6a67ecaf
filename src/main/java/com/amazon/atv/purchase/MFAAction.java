/*
 * Holds one MFA action read from JSON: an optional payment plan id, challenge URI, message and
 * title, plus a handler that must be present. Parser has two entry points, one for a streaming
 * JsonParser and one for a JsonNode tree, and each wraps a private parseInternal in a named trace.
 * Both paths fill a mutable Builder one key at a time. A field whose parser throws
 * JsonContractException is reported and left unset, and parsing goes on. The handler is then
 * checked, and build turns the Builder into an MFAAction whose nullable fields become Guava
 * Optionals.
 */
package com.amazon.atv.purchase;

import com.amazon.atv.purchase.activity.MFAActionHandler;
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
 * Instances come only from Builder.build, because the constructor is private; every field is
 * public and final.
 */
public class MFAAction {
    public final Optional<String> paymentPlanId;
    public final Optional<String> challengeURI;
    public final Optional<LocalizedMessage> message;
    public final Optional<LocalizedMessage> title;
    public final MFAActionHandler handler;

    /**
     * A null Builder field becomes Optional.absent(). The handler is the one field that must be
     * set: if it is null, checkNotNull throws NullPointerException with the message given here.
     */
    private MFAAction(final Builder builder) {
        this.paymentPlanId = Optional.fromNullable(builder.paymentPlanId);
        this.challengeURI = Optional.fromNullable(builder.challengeURI);
        this.message = Optional.fromNullable(builder.message);
        this.title = Optional.fromNullable(builder.title);
        this.handler = Preconditions.checkNotNull(builder.handler, "Unexpected null field: handler");
    }

    /**
     * Two actions are equal only when all five fields match; hashCode uses the same five fields,
     * so equal actions hash alike.
     */
    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (!(that instanceof MFAAction)) {
            return false;
        }
        MFAAction o = (MFAAction) that;
        return Objects.equal(this.paymentPlanId, o.paymentPlanId) &&
                Objects.equal(this.challengeURI, o.challengeURI) &&
                Objects.equal(this.message, o.message) &&
                Objects.equal(this.title, o.title) &&
                Objects.equal(this.handler, o.handler);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.paymentPlanId, this.challengeURI, this.message, this.title, this.handler);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("paymentPlanId", this.paymentPlanId)
                .add("challengeURI", this.challengeURI)
                .add("message", this.message)
                .add("title", this.title)
                .add("handler", this.handler)
                .toString();
    }

    /**
     * build reads the Builder's field values at the moment it is called, so later changes to the
     * Builder leave actions already built unchanged.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String paymentPlanId;
        public String challengeURI;
        public LocalizedMessage message;
        public LocalizedMessage title;
        public MFAActionHandler handler;

        public MFAAction build() {
            return new MFAAction(this);
        }
    }

    /**
     * The field parsers are created once per Parser and reused for every object; message and title
     * share one LocalizedMessage parser.
     */
    public static class Parser extends JacksonJsonParserBase<MFAAction> {
        private final LocalizedMessage.Parser mLocalizedMessageParser;
        private final EnumParser<MFAActionHandler> mMFAActionHandlerParser;
        private final SimpleParsers.StringParser mpaymentPlanIdParser;
        private final SimpleParsers.StringParser mchallengeURIParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mLocalizedMessageParser = new LocalizedMessage.Parser(objectMapper);
            // handler values are mapped to MFAActionHandler constants by EnumParser.
            mMFAActionHandlerParser = EnumParser.newParser(MFAActionHandler.class);
            mpaymentPlanIdParser = SimpleParsers.StringParser.INSTANCE;
            mchallengeURIParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private MFAAction parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            Builder result = new Builder();

            // The streaming parser must already sit on this object's START_OBJECT token; any other
            // token fails this check before a field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            //Start main object parsing loop
            for (JsonToken t = jp.nextToken(); JsonValidator.isInsideObject(t); t = jp.nextToken()) {
                // Only FIELD_NAME tokens begin a key. The loop keeps going while isInsideObject
                // accepts the token, so the object's closing token ends it.
                if (t != JsonToken.FIELD_NAME) {
                    continue;
                }
                String key = jp.getCurrentName();
                //Move to value token
                jp.nextToken();
                // The parser now sits on the value. A JSON null is stored as null without calling
                // the field parser, so {"paymentPlanId": null} yields Optional.absent() after
                // build.
                JsonToken tmpvalue = jp.getCurrentToken();
                try {
                    switch (key) {
                            case "paymentPlanId":
                                result.paymentPlanId = (tmpvalue == JsonToken.VALUE_NULL) ? null : mpaymentPlanIdParser.parse(jp);
                                break;
                            case "challengeURI":
                                result.challengeURI = (tmpvalue == JsonToken.VALUE_NULL) ? null : mchallengeURIParser.parse(jp);
                                break;
                            case "message":
                                result.message = (tmpvalue == JsonToken.VALUE_NULL) ? null : mLocalizedMessageParser.parse(jp);
                                break;
                            case "title":
                                result.title = (tmpvalue == JsonToken.VALUE_NULL) ? null : mLocalizedMessageParser.parse(jp);
                                break;
                            case "handler":
                                result.handler = (tmpvalue == JsonToken.VALUE_NULL) ? null : mMFAActionHandlerParser.parse(jp);
                                break;
                        // For unknown keys, skipChildren jumps over a nested object or array, so
                        // its inner field names are not read as keys of this object; for a scalar
                        // it does nothing.
                        default:
                        jp.skipChildren();
                    }
                } catch (JsonContractException ex) {
                    // skipChildren moves past the value only if the parser still sits on an
                    // opening object or array token. The field keeps any earlier value, or null,
                    // and the loop goes on to the next key.
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception(ex,
                            key + " failed to parse when parsing MFAAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            //check all required values are present before building
            JsonParsingUtils.checkNotNull(result.handler, this, "handler");

            // Before this line the handler went through JsonParsingUtils.checkNotNull, so a
            // missing, null or failed handler is reported there. {"handler": null} leaves it null,
            // and if it reached the constructor, Preconditions would throw.
            return result.build();
        }

        @Nonnull
        private MFAAction parseInternal(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            // Tree input must be an object node; this plays the part of the START_OBJECT check in
            // the streaming path.
            JsonParsingUtils.throwIfNotObject(tree, "MFAAction");

            Builder result = new Builder();

            // Only top-level field names are visited, so nested values need no skipping and
            // unknown keys fall to the empty default.
            Iterator<String> fields = tree.fieldNames();
            while (fields.hasNext()) {
                String key = fields.next();
                JsonNode field = tree.get(key);
                try {
                    switch (key) {
                        case "paymentPlanId":
                            result.paymentPlanId = (field.isNull()) ? null : mpaymentPlanIdParser.parse(field);
                            break;
                        case "challengeURI":
                            result.challengeURI = (field.isNull()) ? null : mchallengeURIParser.parse(field);
                            break;
                        case "message":
                            result.message = (field.isNull()) ? null : mLocalizedMessageParser.parse(field);
                            break;
                        case "title":
                            result.title = (field.isNull()) ? null : mLocalizedMessageParser.parse(field);
                            break;
                        case "handler":
                            result.handler = (field.isNull()) ? null : mMFAActionHandlerParser.parse(field);
                            break;
                        default:
                            // Intentionally left empty.
                    }
                } catch (JsonContractException ex) {
                    // A failed field is reported and left as it was; unlike the streaming path,
                    // there is no token position to move past.
                    ServiceTypesProxy.getInstance().exception(ex,
                            key + " failed to parse when parsing MFAAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            //check all required values are present before building
            JsonParsingUtils.checkNotNull(result.handler, this, "handler");

            // As in the streaming path, the handler was checked just above, so a built action
            // always has a non-null handler.
            return result.build();
        }

        @Override
        @Nonnull
        public MFAAction parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            // endTrace sits in finally, so the trace is closed whether parseInternal returns or
            // throws.
            final Object trace = serviceTypesProxy.beginTrace("MFAAction:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public MFAAction parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();

            // The label ParseTree tells tree parses apart from streaming parses (Parse) in the
            // trace output.
            final Object trace = serviceTypesProxy.beginTrace("MFAAction:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }

}
