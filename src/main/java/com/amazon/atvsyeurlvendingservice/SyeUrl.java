/*
 * Turns a JSON object into an immutable record of three optional strings: urlSetId, frontendUrl
 * and cdn. The Parser reads either a streaming token source or a JsonNode tree into a mutable
 * Builder, and build wraps each value in an Optional, so a JSON null and a missing field are both
 * absent. Both parse methods run inside a trace begun and ended through ServiceTypesProxy. A field
 * that throws JsonContractException is reported there and left unset while the other fields are
 * still read.
 */
package com.amazon.atvsyeurlvendingservice;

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
 * Every field is final and set only from a Builder, so an instance cannot change after build.
 */
public class SyeUrl {

    public final Optional<String> urlSetId;
    public final Optional<String> frontendUrl;
    public final Optional<String> cdn;

    /**
     * Copies the three builder values at construction time; nulls become Optional.absent(), so
     * later changes to the builder do not reach this instance.
     */
    private SyeUrl(Builder builder)
    {
        urlSetId = Optional.fromNullable(builder.urlSetId);
        frontendUrl = Optional.fromNullable(builder.frontendUrl);
        cdn = Optional.fromNullable(builder.cdn);
    }

    @Override
    public boolean equals(Object rhs) {
        if (rhs == this) {
            return true;
        } else if (!(rhs instanceof SyeUrl)) {
            return false;
        } else {
            SyeUrl rhsObj = (SyeUrl)rhs;


            // All three Optionals must match; two instances with every field absent compare equal.
            return Objects.equal(this.urlSetId, rhsObj.urlSetId) && (Objects.equal(this.frontendUrl, rhsObj.frontendUrl) && Objects.equal(this.cdn, rhsObj.cdn));
        }
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal instances hash alike.
        return Objects.hashCode(new Object[]{this.urlSetId, this.frontendUrl, this.cdn});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("urlSetId", this.urlSetId).add("frontendUrl", this.frontendUrl).add("cdn", this.cdn).toString();
    }

    /**
     * Public, unchecked fields; any may stay null, and each build call makes a new SyeUrl from the
     * current values.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String urlSetId;
        public String frontendUrl;
        public String cdn;

        public Builder() {
        }

        public SyeUrl build() {
            return new SyeUrl(this);
        }

    }

    /**
     * Its only field is the shared string parser, and each parse uses its own local builder.
     */
    public static class Parser extends JacksonJsonParserBase<SyeUrl> {
        private final SimpleParsers.StringParser mstringTargetParser;

        public Parser( @Nonnull ObjectMapper objectMapper ) {
            super(objectMapper);
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * The stream must be on the object's opening token; fields may come in any order, and a
         * repeated name keeps the last value, e.g. "cdn":"x" then "cdn":"y" gives cdn y.
         */
        @Nonnull
        private SyeUrl parseInternal( @Nonnull JsonParser input) throws IOException, JsonParseException, JsonContractException {
            SyeUrl.Builder mObject = new SyeUrl.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, input.getCurrentToken(), input);

            JsonToken token;
            // Acts only on FIELD_NAME tokens; since each value is consumed or skipped, the next
            // nextToken reaches the next name or the end of the object.
            for(token = input.nextToken(); JsonValidator.isInsideObject(token); token = input.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = input.getCurrentName();
                    // Moves onto the value so that the null check tests the value token.
                    input.nextToken();
                    token = input.getCurrentToken();

                    try {
                        switch(fieldName) {
                            case "urlSetId":
                                // A JSON null bypasses the string parser and is stored as null, so
                                // urlSetId comes out absent.
                                mObject.urlSetId = (token == JsonToken.VALUE_NULL ? null : this.mstringTargetParser.parse(input));
                                break;
                            case "frontendUrl":
                                mObject.frontendUrl = (token == JsonToken.VALUE_NULL ? null : this.mstringTargetParser.parse(input));
                                break;
                            case "cdn":
                                mObject.cdn = (token == JsonToken.VALUE_NULL ? null : this.mstringTargetParser.parse(input));
                                break;
                            default:
                                // For an object or array value skipChildren jumps to its matching
                                // end token, and for a scalar it does not move, so unknown fields
                                // never knock the loop off field boundaries.
                                input.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // The failing value is skipped and reported with its field name, and
                        // parsing continues; the field keeps whatever an earlier duplicate set, or
                        // stays absent.
                        input.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SyeUrl so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return mObject.build();
        }

        /**
         * Tree version: rejects a non-object node, then reads each named child directly, with no
         * stream position to manage.
         */
        @Nonnull
        private SyeUrl parseInternal( @Nonnull JsonNode jsonNode ) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "SyeUrl");
            SyeUrl.Builder mObject = new SyeUrl.Builder();

            Iterator fieldIterator = jsonNode.fieldNames();

            while(fieldIterator.hasNext()) {
                String fieldName = (String)fieldIterator.next();
                JsonNode fieldNode = jsonNode.get(fieldName);

                    try {
                        // Unknown names fall through the switch and are ignored, because a tree
                        // needs no skipping.
                        switch( fieldName) {
                            case "urlSetId":
                                mObject.urlSetId = (fieldNode.isNull() ? null : this.mstringTargetParser.parse(fieldNode));
                                break;
                            case "frontendUrl":
                                mObject.frontendUrl = (fieldNode.isNull() ? null : this.mstringTargetParser.parse(fieldNode));
                                break;
                            case "cdn":
                                mObject.cdn = (fieldNode.isNull() ? null : this.mstringTargetParser.parse(fieldNode));
                                break;
                        }

                    } catch (JsonContractException e) {
                        // Reports the failure and goes on to the next field name, leaving this
                        // field unset.
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing SyeUrl so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                    }

            return mObject.build();
        }

        /**
         * The finally block closes the SyeUrl:Parse trace even when parsing throws.
         */
        @Override
        @Nonnull
        public SyeUrl parse( final @Nonnull JsonParser input ) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy= ServiceTypesProxy.getInstance();
            Object traceToken= proxy.beginTrace("SyeUrl:Parse");
            try {
                return this.parseInternal( input );
            } finally {
                proxy.endTrace(traceToken);
    }
}

        @Override
        @Nonnull
        public SyeUrl parse( @Nonnull JsonNode jsonNode ) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A separate trace name marks the tree path apart from the streaming one.
            Object traceToken = proxy.beginTrace("SyeUrl:ParseTree");

            try {
                return this.parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceToken);

        }
    }
}
}
