/*
 * Describes the options of one PlayReady license (consumption and grace durations, persistence
 * type, key id and a rights window) as an immutable object of Optional fields made from a mutable
 * Builder. The nested Parser reads it from JSON, either by streaming tokens or by walking a
 * JsonNode tree. It uses string parsers for the durations and key id, an EnumParser for the
 * persistence type and a nested PlayReadyRightsWindow.Parser for the rights window. Both public
 * parse methods wrap their work in a trace. Missing, JSON-null and unparsable fields all come out
 * absent, and unrecognized fields are ignored.
 */
package com.amazon.atvplaybackresource.playready;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Service response object specifying options for the PlayReady license.
 *
 */
public class PlayReadyLicenseMetadata {

    /**
     * ISO 8601 duration string (ex: "PT1H" (1 hour))
     */
    public final Optional<String> consumptionDuration;

    /**
     * ISO 8601 duration string (ex: "PT1H" (1 hour))
     */
    public final Optional<String> gracePeriod;

    /**
     * Indicates the persistence type of the PlayReady license
     */
    public final Optional<PlayReadyLicensePersistence> persistenceType;

    /**
     * The ID of the PlayReady key associated with this license
     */
    public final Optional<String> keyId;

    /**
     * PlayReady license RightsWindows
     */
    public final Optional<PlayReadyRightsWindow> rightsWindow;

    /**
     * Called only from Builder.build(); Optional.fromNullable turns each null builder field into
     * an absent value, so callers test isPresent() instead of checking for null.
     */
    private PlayReadyLicenseMetadata(final Builder builder) {
        consumptionDuration = Optional.fromNullable(builder.consumptionDuration);
        gracePeriod = Optional.fromNullable(builder.gracePeriod);
        persistenceType = Optional.fromNullable(builder.persistenceType);
        keyId = Optional.fromNullable(builder.keyId);
        rightsWindow = Optional.fromNullable(builder.rightsWindow);
    }

    /**
     * Equal only when all five Optionals match. For example, two objects with the same keyId are
     * not equal if one has rightsWindow absent and the other has it present. The rightsWindow
     * comparison uses PlayReadyRightsWindow's own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PlayReadyLicenseMetadata)) {
            return false;
        }

        PlayReadyLicenseMetadata other = (PlayReadyLicenseMetadata) o;
        return Objects.equal(consumptionDuration, other.consumptionDuration)
            && Objects.equal(gracePeriod, other.gracePeriod)
            && Objects.equal(persistenceType, other.persistenceType)
            && Objects.equal(keyId, other.keyId)
            && Objects.equal(rightsWindow, other.rightsWindow);
    }

    /**
     * Hashes the same five fields that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
            consumptionDuration,
            gracePeriod,
            persistenceType,
            keyId,
            rightsWindow
        );
    }

    /**
     * Prints each field in its Optional form, so an absent field shows as absent and not as null.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("consumptionDuration", consumptionDuration)
            .add("gracePeriod", gracePeriod)
            .add("persistenceType", persistenceType)
            .add("keyId", keyId)
            .add("rightsWindow", rightsWindow)
            .toString();
    }

    /**
     * The parsers, or tests, set these public fields directly; each build() call makes a new
     * immutable object from the current values.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String consumptionDuration;

        public String gracePeriod;

        public PlayReadyLicensePersistence persistenceType;

        public String keyId;

        public PlayReadyRightsWindow rightsWindow;

        public PlayReadyLicenseMetadata build() {
            return new PlayReadyLicenseMetadata(this);
        }
    }

    /**
     * Holds one parser per value type. Each Parser instance creates its own
     * PlayReadyRightsWindow.Parser from the same ObjectMapper, while the duration and key id
     * parsers share StringParser.INSTANCE.
     */
    public static class Parser extends JacksonJsonParserBase<PlayReadyLicenseMetadata> {
        
        private final PlayReadyRightsWindow.Parser mPlayReadyRightsWindowParser;
        private final SimpleParsers.StringParser mIso8601DurationParser;
        private final SimpleParsers.StringParser mkeyIdParser;
        private final EnumParser<PlayReadyLicensePersistence> mPlayReadyLicensePersistenceParser;
        
        /**
         * The rights-window parser is created in the constructor and not in a field initializer
         * because it needs the ObjectMapper passed in here.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
                        mPlayReadyRightsWindowParser = new PlayReadyRightsWindow.Parser(objectMapper);
                        mIso8601DurationParser = SimpleParsers.StringParser.INSTANCE;
                        mkeyIdParser = SimpleParsers.StringParser.INSTANCE;
                        mPlayReadyLicensePersistenceParser = EnumParser.newParser(PlayReadyLicensePersistence.class);
                    }

        /**
         * Requires the current token to be START_OBJECT, then, for each FIELD_NAME, advances to
         * the value and dispatches by name. For example, with
         * {"persistenceType":"Persistent","gracePeriod":"PT1H"}, "Persistent" is handed to the
         * enum parser and gracePeriod is stored as the string "PT1H"; the other three fields stay
         * absent.
         */
        @Nonnull
        private PlayReadyLicenseMetadata parseInternal(@Nonnull final JsonParser jp)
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
                    // The value's first token is now current; a field parser must finish on the
                    // value's last token, because the loop's own nextToken moves on to the next
                    // field.
                    token = jp.nextToken();
                    
                    /* With the field value established, delegate parsing to the field specific parsers */
                    
                    try {
                        switch (fieldName) {
                            // Both duration fields share one string parser, so they are kept as
                            // raw text such as "PT1H"; nothing here converts or checks them as
                            // time spans.
                            case "consumptionDuration":
// @formatter:off
                         builder.consumptionDuration = token == JsonToken.VALUE_NULL ? null : 
                             mIso8601DurationParser.parse(jp);

// @formatter:on
                        break;
                            case "gracePeriod":
// @formatter:off
                         builder.gracePeriod = token == JsonToken.VALUE_NULL ? null : 
                             mIso8601DurationParser.parse(jp);

// @formatter:on
                        break;
                            case "persistenceType":
// @formatter:off
                         builder.persistenceType = token == JsonToken.VALUE_NULL ? null : 
                             mPlayReadyLicensePersistenceParser.parse(jp);

// @formatter:on
                        break;
                            case "keyId":
// @formatter:off
                         builder.keyId = token == JsonToken.VALUE_NULL ? null : 
                             mkeyIdParser.parse(jp);

// @formatter:on
                        break;
                            // The nested parser receives the stream at the rights window's first
                            // token; if it throws JsonContractException, the catch below reports
                            // it and rightsWindow stays absent while the later fields still parse.
                            case "rightsWindow":
// @formatter:off
                         builder.rightsWindow = token == JsonToken.VALUE_NULL ? null : 
                             mPlayReadyRightsWindowParser.parse(jp);

// @formatter:on
                            break;
                        // Unknown fields are skipped whole: skipChildren jumps from an opening
                        // brace or bracket to its match and leaves a scalar where it is.
                        default:
                            jp.skipChildren();
                            break;
                        }
                    } catch (final JsonContractException jce) {
                        // Realigns the stream when the failure left it on an opening brace or
                        // bracket, then reports the error and carries on with the next field; the
                        // failed field keeps whatever the builder already held.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PlayReadyLicenseMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = jp.nextToken();
            }
            return builder.build();
        }

        /**
         * Tree version: throwIfNotObject rejects a non-object node, then each field name is looked
         * up with get and sent through the same switch. Each value is its own node, so unknown
         * fields are simply passed by and a failure needs no realignment.
         */
        @Nonnull
        private PlayReadyLicenseMetadata parseInternal(@Nonnull final JsonNode jnode)
            throws IOException, JsonContractException
        {
            /* validate start object */
            JsonParsingUtils.throwIfNotObject(jnode, "PlayReadyLicenseMetadata");
            final Builder builder = new Builder();
            
            final Iterator<String> fieldNames = jnode.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = jnode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "consumptionDuration":
// @formatter:off
                            builder.consumptionDuration = fieldValue.isNull() ? null : 
                                mIso8601DurationParser.parse(fieldValue);

// @formatter:on
                        break;
                    case "gracePeriod":
// @formatter:off
                            builder.gracePeriod = fieldValue.isNull() ? null : 
                                mIso8601DurationParser.parse(fieldValue);

// @formatter:on
                        break;
                    case "persistenceType":
// @formatter:off
                            builder.persistenceType = fieldValue.isNull() ? null : 
                                mPlayReadyLicensePersistenceParser.parse(fieldValue);

// @formatter:on
                        break;
                    case "keyId":
// @formatter:off
                            builder.keyId = fieldValue.isNull() ? null : 
                                mkeyIdParser.parse(fieldValue);

// @formatter:on
                        break;
                    // Hands the child node to the nested parser's JsonNode overload; a JSON null
                    // is caught by isNull first and never reaches it.
                    case "rightsWindow":
// @formatter:off
                            builder.rightsWindow = fieldValue.isNull() ? null : 
                                mPlayReadyRightsWindowParser.parse(fieldValue);

// @formatter:on
                        break;
                    default:
                        break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PlayReadyLicenseMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * Opens the trace "PlayReadyLicenseMetadata:Parse" before parsing and closes it in
         * finally, even when parseInternal throws.
         */
        @Nonnull
        @Override
        public PlayReadyLicenseMetadata parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object traceHandle = stp.beginTrace("PlayReadyLicenseMetadata:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stp.endTrace(traceHandle);
            }
        }

        /**
         * Tree counterpart, traced as "PlayReadyLicenseMetadata:ParseTree".
         */
        @Nonnull
        @Override
        public PlayReadyLicenseMetadata parse(@Nonnull final JsonNode jnode)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
            final Object traceHandle = stp.beginTrace("PlayReadyLicenseMetadata:ParseTree");
            try {
                return parseInternal(jnode);
            } finally {
                stp.endTrace(traceHandle);
            }
        }
    }
}
