/*
 * Turns a JSON object into an immutable response holding a required landing Page and optional
 * debug attributes grouped by DebugType. Parser offers two entry points, a streaming JsonParser
 * and an already parsed JsonNode tree. Each wraps its private parseInternal in a trace span, fills
 * a Builder field by field through the nested Page and debug-attribute parsers, checks that
 * landingPage is set, then calls build. A field that breaks its contract is logged and skipped so
 * the rest of the object can still be read, and equals, hashCode and toString cover both fields.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GetLandingPageResponse {
    /**
     * Runs only from Builder.build. A null landingPage throws NullPointerException naming the
     * field, while a null debugAttributes becomes Optional.absent().
     */
    private GetLandingPageResponse(GetLandingPageResponse.Builder builder) {
        this.landingPage = Preconditions.checkNotNull(builder.landingPage, "Unexpected null field: %s", "landingPage");
        this.debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }

    public final Page landingPage;
    /**
     * Absent when the JSON omitted debugAttributes or gave it as an explicit null.
     */
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;
    public static class Parser extends JacksonJsonParserBase<GetLandingPageResponse> {
        private final Page.Parser mPageParser;
        /**
         * Reads an object whose keys become DebugType constants through EnumParser and whose
         * values are arrays, each element read by DebugAttribute.Parser into an ImmutableList.
         */
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;

        /**
         * The nested parsers are built once with the same ObjectMapper, so every parse call on
         * this instance reuses them.
         */
        public Parser(@Nonnull ObjectMapper jsonMapper) {
            super(jsonMapper);
            this.mPageParser = new Page.Parser(jsonMapper);

            this.mDebugAttributesParser = MapParser.newParser(EnumParser.newParser(DebugType.class), ListParser.newParser(new DebugAttribute.Parser(jsonMapper)));
        }

        @Nonnull
        private GetLandingPageResponse parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final GetLandingPageResponse.Builder builder = new GetLandingPageResponse.Builder();
            // Precondition: the parser's current token must already be START_OBJECT, so the caller
            // positions it on the opening brace before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each pass reads one token; only FIELD_NAME tokens start work, and the loop ends once
            // JsonValidator reports the token is no longer inside this object.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the name onto its value, so currentToken is the value's first
                    // token, for example VALUE_NULL or START_OBJECT.
                    jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "landingPage":
                                // An explicit null leaves the field null, which the check after
                                // the loop then rejects. If the name repeats, the last value wins
                                // because the builder field is simply overwritten.
                                builder.landingPage = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mPageParser.parse(jp));
                                break;
                            case "debugAttributes":
                                // Null is allowed here and ends up as Optional.absent() in the
                                // built response.
                                builder.debugAttributes = ((currentToken == JsonToken.VALUE_NULL) ? null : this.mDebugAttributesParser.parse(jp));
                                break;
                            default:
                                // Unknown fields are skipped whole: skipChildren passes over a
                                // nested object or array and does nothing on a scalar, so the next
                                // token read is the next field name or the closing brace.
                                jp.skipChildren();
                                break;
                        }
                    }
                    catch (JsonContractException e) {
                        // The failure is logged rather than rethrown, so one bad field does not
                        // abort the parse; if it was landingPage, the field keeps its previous
                        // value, normally null, and the check below still fails.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetLandingPageResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Checks landingPage with this parser and the field name before build reaches the
            // constructor's own null check.
            JsonParsingUtils.checkNotNull(builder.landingPage, this, "landingPage");
            return builder.build();
        }

        @Nonnull
        private GetLandingPageResponse parseInternal(@Nonnull JsonNode node) throws IOException, JsonContractException {
            // The tree variant checks by node type that it got a JSON object instead of inspecting
            // tokens.
            JsonParsingUtils.throwIfNotObject(node, "GetLandingPageResponse");
            final GetLandingPageResponse.Builder builder = new GetLandingPageResponse.Builder();
            // There is no default case: names other than landingPage and debugAttributes are
            // ignored, and no skipping is needed because the tree is already fully read.
            for (Iterator<String> fieldNameIterator = node.fieldNames(); fieldNameIterator.hasNext();) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode value = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "landingPage":
                            builder.landingPage = (value.isNull() ? null : this.mPageParser.parse(value));
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (value.isNull() ? null : this.mDebugAttributesParser.parse(value));
                            break;
                    }
                }
                catch (JsonContractException e) {
                    // Unlike the streaming path there is no skipChildren here, since there is no
                    // token position to realign.
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing GetLandingPageResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.landingPage, this, "landingPage");
            return builder.build();
        }

        @Nonnull
        @Override
        public GetLandingPageResponse parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The trace ends in finally so it closes even when parsing throws; the tree variant
            // uses the label ParseTree to tell the two paths apart.
            final Object traceObject = serviceTypesProxy.beginTrace("GetLandingPageResponse:Parse");
            try {
                return parseInternal(jp);
            }
            finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        @Nonnull
        @Override
        public GetLandingPageResponse parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object traceObject = serviceTypesProxy.beginTrace("GetLandingPageResponse:ParseTree");
            try {
                return parseInternal(node);
            }
            finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }
    }

    @Override
	public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetLandingPageResponse)) {
            return false;
        }
        final GetLandingPageResponse that = (GetLandingPageResponse)o;
        // Optional fields compare as Optionals, so absent equals absent, and both fields must
        // match.
        return Objects.equal(this.landingPage, that.landingPage) && Objects.equal(this.debugAttributes, that.debugAttributes);
    }

    @Override
	public int hashCode() {
        // Hashes the same two fields equals compares, so equal responses hash alike.
        return Objects.hashCode(this.landingPage, this.debugAttributes);
    }

    @Override
	public String toString() {
        // Optional fields print as their wrappers, for example Optional.absent() when no debug
        // attributes arrived.
        return MoreObjects.toStringHelper(this)
                .add("landingPage", this.landingPage)
                .add("debugAttributes", this.debugAttributes)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Required: build throws NullPointerException if this is still null.
         */
        public Page landingPage;

        /**
         * Optional: may be left null and becomes Optional.absent().
         */
        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;
        public GetLandingPageResponse build() {
            return new GetLandingPageResponse(this);
        }
    }
}
