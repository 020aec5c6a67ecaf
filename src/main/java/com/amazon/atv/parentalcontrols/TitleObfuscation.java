package com.amazon.atv.parentalcontrols;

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

public class TitleObfuscation {
    
    /**
     * Artwork obfuscation, if any
     */
    public final Optional<ArtworkObfuscation> artwork;
    
    /**
     * Synopsis should be obfuscated
     */
    public final boolean synopsisHidden;
    
    /**
     * Sharing will be prevented
     */
    public final boolean sharingPrevented;
    
    /* ---------- Begin boilerplate ---------- */

    private TitleObfuscation(Builder builder)
    {
        // A missing or null artwork becomes Optional.absent(); the flags are copied as primitives,
        // so a flag never set in the builder reads false.
        artwork = Optional.fromNullable(builder.artwork);
        synopsisHidden = builder.synopsisHidden;
        sharingPrevented = builder.sharingPrevented;
    }
    
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (!(obj instanceof TitleObfuscation))
        {
            return false;
        }
        
        final TitleObfuscation rhs = (TitleObfuscation) obj;
        return Objects.equal(this.artwork, rhs.artwork) &&
            Objects.equal(this.synopsisHidden, rhs.synopsisHidden) &&
            Objects.equal(this.sharingPrevented, rhs.sharingPrevented);
    }
    
    @Override
    public int hashCode()
    {
        // Hashes the same three values that equals compares; the booleans are boxed to Boolean for
        // Objects.hashCode.
        return Objects.hashCode(artwork, synopsisHidden, sharingPrevented);
    }
    
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("artwork", artwork)
            .add("synopsisHidden", synopsisHidden)
            .add("sharingPrevented", sharingPrevented)
            .toString();
    }
    
    /**
     * {@link TitleObfuscation} builder static inner class.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        public ArtworkObfuscation artwork;
        /**
         * Primitive flags start as false, so a key missing from the JSON yields false rather than
         * an unset marker.
         */
        public boolean synopsisHidden;
        public boolean sharingPrevented;
        
        public TitleObfuscation build() {
            return new TitleObfuscation(this);
        }
    }

    /**
     * {@link TitleObfuscation} jackson Json parser
     */
    public static class Parser extends JacksonJsonParserBase<TitleObfuscation>
    {

        /**
         * Built once in the constructor with the same ObjectMapper and reused for every artwork
         * object.
         */
        private final ArtworkObfuscation.Parser mArtworkObfuscationParser;

        public Parser(@Nonnull final ObjectMapper objMapper)
        {
            super(objMapper);
            mArtworkObfuscationParser= new ArtworkObfuscation.Parser(objMapper);

        }

        @Nonnull
        private TitleObfuscation parseInternal(@Nonnull final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final TitleObfuscation.Builder builder= new Builder();

            // Requires the parser to sit on START_OBJECT; nextToken then reaches the first field
            // name, or END_OBJECT for an empty object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken tk= jp.nextToken();

            while (JsonValidator.isInsideObject(tk)) {
                if (tk == JsonToken.FIELD_NAME) {
                    final String fieldName= jp.getCurrentName();

                    // Steps onto the value; fieldValueToken is that value's token type, used to
                    // catch nulls before any sub-parser runs.
                    tk= jp.nextToken();
                    final JsonToken fieldValueToken= jp.getCurrentToken();

                    try {
                        switch (fieldName) {
                        case "artwork":
                            // A null artwork is stored as null, which the constructor turns into
                            // Optional.absent().
                            builder.artwork= fieldValueToken == JsonToken.VALUE_NULL ? null
                                    : mArtworkObfuscationParser.parse(jp);
                            break;
                        case "synopsisHidden":
                            // A primitive cannot hold null, so an explicit null raises a
                            // JsonContractException that is caught and logged below, and the flag
                            // keeps false; for {"synopsisHidden":null,"sharingPrevented":true} the
                            // result has synopsisHidden false and sharingPrevented true.
                            if (fieldValueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field synopsisHidden can't be null");
                            }
                            builder.synopsisHidden= SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        case "sharingPrevented":
                            if (fieldValueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field sharingPrevented can't be null");
                            }
                            builder.sharingPrevented= SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        // For an unknown key, skipChildren passes over an object or array value
                        // and does nothing for a scalar, keeping the loop aligned on field names.
                        default :jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // If the failure left the parser on the START_OBJECT or START_ARRAY of the
                        // value, skipChildren passes its contents; on a scalar, such as the null
                        // above, it does nothing.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName +
                                " failed to parse when parsing TitleObfuscation" +
                                " so we may drop this from the response" +
                                " (if field was required). Will try to continue parsing.");
                    }
                }

                // Moves on to the next field name or END_OBJECT, relying on each branch ending on
                // its value's last token.
                tk= jp.nextToken();
            }

            JsonParsingUtils.checkNotNull(builder.synopsisHidden, this, "synopsisHidden");
            JsonParsingUtils.checkNotNull(builder.sharingPrevented, this, "sharingPrevented");
            return builder.build();
        }

        @Nonnull
        private TitleObfuscation parseInternal(@Nonnull final JsonNode rootNode)
                throws IOException, JsonContractException {
            // The root goes through throwIfNotObject before its fields are read by name.
            JsonParsingUtils.throwIfNotObject(rootNode, "TitleObfuscation");
            final TitleObfuscation.Builder builder= new Builder();

            String fieldName;
            JsonNode currNode;
            // Only keys present in the tree are visited, so a missing flag stays false and a
            // missing artwork stays null.
            final Iterator<String> nodeIter= rootNode.fieldNames();

            while (nodeIter.hasNext()) {
                fieldName= nodeIter.next();
                currNode= rootNode.get(fieldName);

                try {
                    switch (fieldName) {
                    case "artwork":
                        builder.artwork= currNode.isNull() ? null
                                : mArtworkObfuscationParser.parse(currNode);
                        break;
                    case "synopsisHidden":
                        // Same null rule as the streaming route: an explicit null for a primitive
                        // flag is raised, caught below, and the flag stays false.
                        if (currNode.isNull()) {
                            throw new JsonContractException("primitive field synopsisHidden can't be null");
                        }
                        builder.synopsisHidden= SimpleParsers.parsePrimitiveBoolean(currNode);
                        break;
                    case "sharingPrevented":
                        if (currNode.isNull()) {
                            throw new JsonContractException("primitive field sharingPrevented can't be null");
                        }
                        builder.sharingPrevented= SimpleParsers.parsePrimitiveBoolean(currNode);
                        break;
                    // Unknown keys need no skipping because the tree is already fully read.
                    default :
                    }
                } catch (final JsonContractException e) {
                    // Logs the failed field and continues with the next key.
                    ServiceTypesProxy.getInstance().exception(e, fieldName +
                            " failed to parse when parsing TitleObfuscation" +
                            " so we may drop this from the response" +
                            " (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.synopsisHidden, this, "synopsisHidden");
            JsonParsingUtils.checkNotNull(builder.sharingPrevented, this, "sharingPrevented");
            return builder.build();
        }

        @Override
        @Nonnull
        public TitleObfuscation parse(@Nonnull final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes= ServiceTypesProxy.getInstance();
            final Object traceHandle = serviceTypes.beginTrace("TitleObfuscation:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypes.endTrace(traceHandle);
            }
        }

        @Override
        @Nonnull
        public TitleObfuscation parse(@Nonnull final JsonNode rootNode) throws IOException,
                JsonContractException {
            final ServiceTypesProxy serviceTypes= ServiceTypesProxy.getInstance();
            final Object traceHandle = serviceTypes.beginTrace("TitleObfuscation:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                serviceTypes.endTrace(traceHandle);
            }
        }

    }
    /* ---------- End boilerplate ---------- */

}
