/*
 * Holds the response of the GetWidgets API, whose one required field is a Widgets value plus the
 * debug attributes kept by BaseResponse, and turns JSON into it. Its Parser reads either a token
 * stream or an already-built JsonNode tree. Each route fills a mutable Builder per field and
 * delegates nested values to the Widgets and debug-attribute parsers. A field that fails is logged
 * and skipped, and a missing widgets field is flagged before build creates the immutable object.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Response to the GetWidgets API.
 */
public class GetWidgetsResponse extends BaseResponse {
    /**
     * @return
     *     Widgets data.
     */
    @Nonnull
    public final Widgets widgets;


    /**
     * The base fields come from super(builder). A null widgets field throws NullPointerException,
     * so every built response has widgets.
     */
    private GetWidgetsResponse(@Nonnull final GetWidgetsResponse.Builder builder) {
        super(builder);
        this.widgets = Preconditions.checkNotNull(builder.widgets, "Unexpected null field: widgets");
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            // same instance must have same state, avoid calling down the reference tree
            return true;
        }

        if (!(obj instanceof GetWidgetsResponse)) {
            return false;
        }

        GetWidgetsResponse other = (GetWidgetsResponse) obj;
        // Equality covers the base fields and widgets, the same values that hashCode mixes, which
        // keeps the two consistent.
        return super.equals(obj)
            && Objects.equal(this.widgets, other.widgets)
        ;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.widgets
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("widgets", this.widgets
            )
            .toString();
    }

    /**
     * Builder class for {@link GetWidgetsResponse}.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends BaseResponse.Builder {
        /**
         * @see GetWidgetsResponse#widgets
         */
        public Widgets widgets;

        /**
         * Builds a fresh response on every call and throws if widgets was never set.
         */
        public GetWidgetsResponse build() {
            return new GetWidgetsResponse(this);
        }
    }

    /**
     * Parser of GetWidgetsResponse objects.
     */
    public static class Parser extends JacksonJsonParserBase<GetWidgetsResponse> {
        /**
         * Both sub-parsers are created once in the constructor and reused by every call. The debug
         * parser reads an object keyed by DebugType names whose values are arrays of
         * DebugAttribute.
         */
        private final Widgets.Parser mWidgetsParser;
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mWidgetsParser = new Widgets.Parser(mapper);
            mDebugAttributesParser = MapParser.newParser(
                    EnumParser.newParser(DebugType.class),
                    ListParser.newParser(new DebugAttribute.Parser(mapper)));

        }

        /**
         * Streaming route: reads one object's fields from the current token position up to the end
         * of the object.
         */
        @Nonnull
        private GetWidgetsResponse parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final GetWidgetsResponse.Builder builder = new GetWidgetsResponse.Builder();
            final JsonParser p = parser;

            // The parser must already sit on START_OBJECT, so callers advance it before calling
            // parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), parser);
            // Each nested value is consumed in full by a sub-parser or by skipChildren, so the
            // loop ends at this object's own end and never at a nested one.
            for (JsonToken token = p.nextToken(); JsonValidator.isInsideObject(token); token = p.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String name = p.getCurrentName();
                    // Steps onto the field's value, whose first token decides between a null and a
                    // real value.
                    token = p.nextToken();
                    final JsonToken type = p.getCurrentToken();
                    try {
                    switch (name) {
                        case "widgets":
                            // A JSON null leaves widgets null, and a repeated key keeps its last
                            // value. For example, {"widgets": null} passes through the loop and
                            // then fails the required check below.
                            builder.widgets = (type == JsonToken.VALUE_NULL
                                    ? null
                                    : mWidgetsParser.parse(p));
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (type == JsonToken.VALUE_NULL
                                    ? null
                                    : mDebugAttributesParser.parse(p));
                            break;

                        default:
                            p.skipChildren();  // If this is an object (unexpected), skip it
                        }
                    } catch (final JsonContractException jsonContractException) {
                        // When the value's opening object or array token is still current, this
                        // skips it so the loop can go on to the next field after logging the
                        // failure.
                        p.skipChildren();
                        // Report the failed field and keep parsing the rest.
                        ServiceTypesProxy.getInstance().exception(jsonContractException,
                                name + " failed to parse when parsing GetWidgetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }


            /**
             * Ensure required parameters are present at end-of-object.
             * This is to provide better error messaging.
             */
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");


            // By this point the widgets check has run, so a missing field has already been
            // reported by name instead of failing only inside the constructor.
            return builder.build();
        }

        /**
         * Tree route: walks the field names of an already-parsed node, so unknown fields need no
         * skipping and just match no case.
         */
        @Nonnull
        private GetWidgetsResponse parseInternal(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(json, "GetWidgetsResponse");
            final GetWidgetsResponse.Builder builder = new GetWidgetsResponse.Builder();

            // iterate through the fields and process each value / field
            for (final Iterator<String> properties = json.fieldNames(); properties.hasNext();) {
                final String name = properties.next();
                // The name came from fieldNames, so element is always present. A JSON null is a
                // node, and isNull tests for it.
                final JsonNode element = json.get(name);
                try {
                    switch (name) {
                        case "widgets":
                            builder.widgets = (element.isNull()
                                    ? null
                                    : mWidgetsParser.parse(element));
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = (element.isNull()
                                    ? null
                                    : mDebugAttributesParser.parse(element));
                            break;
                    }
                } catch (final JsonContractException jsonContractException) {
                    // Report the failed field and keep parsing the rest.
                    ServiceTypesProxy.getInstance().exception(jsonContractException,
                            name + " failed to parse when parsing GetWidgetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            /**
             * Ensure required parameters are present at end-of-object.
             * This is to provide better error messaging.
             */
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");


            return builder.build();
        }

        /**
         * Streaming entry point; the trace opened here is always closed in finally, even when
         * parsing throws.
         */
        @Override
        @Nonnull
        public GetWidgetsResponse parse(@Nonnull JsonParser p) throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object trace = serviceTypesProxy.beginTrace("GetWidgetsResponse:Parse");

            try {
                return parseInternal(p);
            }
            finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public GetWidgetsResponse parse(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The tree route gets its own trace label, separate from the streaming one.
            final Object trace = serviceTypesProxy.beginTrace("GetWidgetsResponse:ParseTree");

            try {
                return parseInternal(json);
            }
            finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }
}
