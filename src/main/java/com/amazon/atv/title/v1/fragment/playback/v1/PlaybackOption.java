/*
 * Parses one playback option from JSON into an immutable PlaybackOption with four optional parts:
 * a playback token string, an ASIN string, a list of DisplayTreatment values and nested
 * RentalTerms. The nested Parser reads either a streaming JsonParser or a JsonNode tree, assigns
 * each recognised field into a mutable Builder and calls build, which wraps every field in
 * Optional. No field is required, so a missing, JSON-null or rejected field simply ends up absent.
 * PlaybackFragmentV1's parser applies this Parser to each element of its options array.
 */
package com.amazon.atv.title.v1.fragment.playback.v1;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A single playback option from the payload.
 *
 */
public class PlaybackOption {
	
    /**
     * Each instance owns its sub-parsers; the RentalTerms parser receives the same ObjectMapper as
     * this one.
     */
    public static class Parser extends JacksonJsonParserBase<PlaybackOption>  {
        /**
         * Display treatments need no ObjectMapper: an EnumParser over DisplayTreatment maps each
         * array element, and the list parser collects the results.
         */
        private final ListParser<DisplayTreatment> mDisplayTreatmentListParser = ListParser.newParser(EnumParser.newParser(DisplayTreatment.class));
        private final RentalTerms.Parser mRentalTermsParser;
        private final SimpleParsers.StringParser mPlaybackTokenParser;
        private final SimpleParsers.StringParser mASINParser;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mRentalTermsParser = new RentalTerms.Parser(objectMapper);
            // Token and ASIN are both plain strings read through the shared StringParser instance.
            this.mPlaybackTokenParser = SimpleParsers.StringParser.INSTANCE;
            this.mASINParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        @Nonnull
        private PlaybackOption parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder resultBuilder = new Builder();
            // The caller must position the parser on the option object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Only FIELD_NAME tokens are handled; each value is consumed inside the switch before
            // the loop advances.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String currentFieldName = jp.getCurrentName();
                    // Advances to the value, so the null test looks at the value rather than the
                    // name.
                    jp.nextToken();
                    final JsonToken currentFieldValue = jp.getCurrentToken();
                    try {
                        switch (currentFieldName) {
                            case "playbackToken":
                                // A JSON null leaves null in the Builder, which becomes an absent
                                // Optional; a repeated field overwrites the earlier value.
                                resultBuilder.playbackToken = (currentFieldValue == JsonToken.VALUE_NULL ? null : mPlaybackTokenParser.parse(jp));
                                break;
                            case "playbackAsin":
                                resultBuilder.playbackAsin = (currentFieldValue == JsonToken.VALUE_NULL ? null : mASINParser.parse(jp));
                                break;
                            case "displayTreatments":
                                // For example "displayTreatments": null leaves the field null,
                                // while an array is passed whole to the list parser.
                                resultBuilder.displayTreatments = (currentFieldValue == JsonToken.VALUE_NULL ? null : mDisplayTreatmentListParser.parse(jp));
                                break;
                            case "rentalTerms":
                                // The nested RentalTerms object is parsed from the current token
                                // by its own parser.
                                resultBuilder.rentalTerms = (currentFieldValue == JsonToken.VALUE_NULL ? null : mRentalTermsParser.parse(jp));
                                break;
                            
                            default:
                            	// Unknown fields, including nested objects or arrays, are skipped,
                            	// so the next token read is a field name or the end of this
                            	// object.
                            	jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // skipChildren passes over the value only if the parser still sits on its
                        // opening token. The failure is then reported and the loop continues, so
                        // one bad field drops only that field.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing PlaybackOption so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // No required-field check is made, so {} produces an option with all four fields
            // absent.
            return resultBuilder.build();
        }
        
        @Nonnull
        private PlaybackOption parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // The tree path rejects a non-object node before reading.
            JsonParsingUtils.throwIfNotObject(jsonNode, "PlaybackOption");
            final Builder resultBuilder = new Builder();
            // Iterating field names over the tree needs no skipping for unknown or failed fields.
            for (final Iterator<String> fieldNameIter = jsonNode.fieldNames(); fieldNameIter.hasNext(); ) {
                final String currentFieldName = fieldNameIter.next();
                final JsonNode childNode = jsonNode.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "playbackToken":
                            resultBuilder.playbackToken = (childNode.isNull() ? null : mPlaybackTokenParser.parse(childNode));
                            break;
                        case "playbackAsin":
                            resultBuilder.playbackAsin = (childNode.isNull() ? null : mASINParser.parse(childNode));
                            break;
                        case "displayTreatments":
                            resultBuilder.displayTreatments = (childNode.isNull() ? null : mDisplayTreatmentListParser.parse(childNode));
                            break;
                        case "rentalTerms":
                            resultBuilder.rentalTerms = (childNode.isNull() ? null : mRentalTermsParser.parse(childNode));
                            break;
                      
                        default:
                    }
                } catch (final JsonContractException e) {
                    // Swallowed field by field, as in the streaming path.
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing PlaybackOption so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return resultBuilder.build();
        }
        
        
        @Nonnull
        @Override
        public PlaybackOption parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace handle is released in finally on both success and failure.
            final Object _beginTraceObj = proxy.beginTrace("PlaybackOption:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(_beginTraceObj);
            }
        }
        
        @Nonnull
        @Override
        public PlaybackOption parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The tree path has its own trace name.
            final Object _beginTraceObj = proxy.beginTrace("PlaybackOption:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(_beginTraceObj);
            }
        }
    }    
    /**
     * Mutable holder filled by the parsers; all four fields start null.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public String playbackToken;

        public String playbackAsin;

        public ImmutableList<DisplayTreatment> displayTreatments;

        public RentalTerms rentalTerms;

        /**
         * Constructs a {@link PlaybackOption} with the fields set in this
         * {@link Builder}.
         *
         * @return A fully-built {@link PlaybackOption}.
         */
        @Nonnull
        public PlaybackOption build() {
            return new PlaybackOption(this);
        }

    }

    public final Optional<String> playbackAsin;

    public final Optional<ImmutableList<DisplayTreatment>> displayTreatments;

    public final Optional<RentalTerms> rentalTerms;

    public final Optional<String> playbackToken;

    /**
     * Each Builder field is wrapped with Optional.fromNullable, so null becomes absent and any
     * other value becomes present.
     */
    private PlaybackOption(@Nonnull final Builder builder) {
        this.playbackToken = Optional.fromNullable(builder.playbackToken);
        this.playbackAsin = Optional.fromNullable(builder.playbackAsin);
        this.displayTreatments = Optional.fromNullable(builder.displayTreatments);
        this.rentalTerms = Optional.fromNullable(builder.rentalTerms);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof PlaybackOption == false) {
            return false;
        }
        final PlaybackOption thatObj = (PlaybackOption)obj;
        // Equality compares all four Optional fields, and hashCode uses the same four, so equal
        // options hash alike.
        return Objects.equal(this.playbackToken, thatObj.playbackToken)
                && Objects.equal(this.playbackAsin, thatObj.playbackAsin)
                && Objects.equal(this.displayTreatments, thatObj.displayTreatments)
                && Objects.equal(this.rentalTerms, thatObj.rentalTerms);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(playbackToken, playbackAsin, displayTreatments, rentalTerms);
    }

    @Override
    @Nonnull
    public String toString() {
        //@formatter:off
        return MoreObjects.toStringHelper(this)
                .add("playbackToken", playbackToken)
                .add("playbackAsin", playbackAsin)
                .add("displayTreatments", displayTreatments)
                .add("rentalTerms", rentalTerms)
                .toString();
        //@formatter:on
    }
}
