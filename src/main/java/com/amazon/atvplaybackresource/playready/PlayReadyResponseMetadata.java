/*
 * Wraps the list of license metadata for a PlayReady response in an immutable object whose one
 * field is an Optional ImmutableList. The nested Parser reads the "licenses" array through a
 * ListParser that applies PlayReadyLicenseMetadata.Parser to each element, which in turn uses
 * PlayReadyRightsWindow.Parser, all built from the same ObjectMapper. The Builder collects the
 * list, build() wraps it with Optional.fromNullable, and both parse paths run inside a trace.
 */
package com.amazon.atvplaybackresource.playready;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class PlayReadyResponseMetadata {

    /**
     * Absent when "licenses" is missing, JSON null or failed to parse. A failed list is dropped as
     * a whole and not kept in part, because the builder is only assigned after the list parser
     * returns.
     */
    public final Optional<ImmutableList<PlayReadyLicenseMetadata>> licenses;

    private PlayReadyResponseMetadata(final Builder builder) {
        licenses = Optional.fromNullable(builder.licenses);
    }

    /**
     * Equality and hash rest on the single list, compared element by element through the Optional.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PlayReadyResponseMetadata)) {
            return false;
        }

        PlayReadyResponseMetadata other = (PlayReadyResponseMetadata) o;
        return Objects.equal(licenses, other.licenses);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
            licenses
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("licenses", licenses)
            .toString();
    }

    /**
     * build() can be called more than once; the list reference is placed into the Optional as it
     * is.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public ImmutableList<PlayReadyLicenseMetadata> licenses;

        public PlayReadyResponseMetadata build() {
            return new PlayReadyResponseMetadata(this);
        }
    }

    /**
     * The list parser is created per Parser instance, so each PlayReadyResponseMetadata.Parser
     * owns its own chain of license and rights-window parsers.
     */
    public static class Parser extends JacksonJsonParserBase<PlayReadyResponseMetadata> {
        
        private final ListParser<PlayReadyLicenseMetadata> mPlayReadyLicenseMetadataListParser;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
                        mPlayReadyLicenseMetadataListParser = ListParser.newParser(new PlayReadyLicenseMetadata.Parser(objectMapper));
                    }

        /**
         * Expects the current token to be START_OBJECT. For example, with
         * {"licenses":[{...},{...}],"other":1}, licenses moves to START_ARRAY and the list parser
         * reads both elements, and it must leave the stream on the closing END_ARRAY; other moves
         * to VALUE_NUMBER_INT and skipChildren leaves it there; the next token is the outer
         * END_OBJECT.
         */
        @Nonnull
        private PlayReadyResponseMetadata parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
             final Builder builder = new Builder();
             
             /* validate start object */
             JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
             JsonToken token = jp.nextToken();
             while (JsonValidator.isInsideObject(token)) {
                 if (token == JsonToken.FIELD_NAME) {
                    /* Read the field name, and then move to the corresponding field value */
                    final String fieldName = jp.getCurrentName();
                    token = jp.nextToken();
                    
                    /* With the field value established, delegate parsing to the field specific parsers */
                    
                    try {
                        switch (fieldName) {
                            case "licenses":
// @formatter:off
                            builder.licenses = token == JsonToken.VALUE_NULL ? null : 
                                mPlayReadyLicenseMetadataListParser.parse(jp);

// @formatter:on
                            break;
                        // Fields other than "licenses" are passed over; skipChildren only moves
                        // when the value is an object or array.
                        default:
                            jp.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException jce) {
                        // If the list parser failed while the stream was still on its START_ARRAY,
                        // this skips past the array; then the error is reported, parsing
                        // continues, and licenses stays absent.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PlayReadyResponseMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = jp.nextToken();
            }
            return builder.build();
        }

        /**
         * Tree path: throwIfNotObject rejects non-object input, then each field name is looked up
         * and only "licenses" is used.
         */
        @Nonnull
        private PlayReadyResponseMetadata parseInternal(@Nonnull final JsonNode jnode)
            throws IOException, JsonContractException
        {
            /* validate start object */
            JsonParsingUtils.throwIfNotObject(jnode, "PlayReadyResponseMetadata");
            final Builder builder = new Builder();
            
            final Iterator<String> fieldNames = jnode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = jnode.get(fieldName);
                try {
                    switch (fieldName) {
                        // A JSON null is filtered out by isNull, so the list parser only receives
                        // non-null nodes.
                        case "licenses":
// @formatter:off
                            builder.licenses = fieldValue.isNull() ? null : 
                                mPlayReadyLicenseMetadataListParser.parse(fieldValue);

// @formatter:on
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException jce) {
                    // The failure is reported and parsing goes on; there is no stream position to
                    // repair.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PlayReadyResponseMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Traced as "PlayReadyResponseMetadata:Parse"; the finally block closes the trace on both
         * return and exception.
         */
        @Nonnull
        @Override
        public PlayReadyResponseMetadata parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object traceHandle = stp.beginTrace("PlayReadyResponseMetadata:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stp.endTrace(traceHandle);
            }
        }

        /**
         * Tree counterpart, traced as "PlayReadyResponseMetadata:ParseTree".
         */
        @Nonnull
        @Override
        public PlayReadyResponseMetadata parse(@Nonnull final JsonNode jnode)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object traceHandle = stp.beginTrace("PlayReadyResponseMetadata:ParseTree");
            try {
                return parseInternal(jnode);
            } finally {
                stp.endTrace(traceHandle);
            }
        }
    }
}
