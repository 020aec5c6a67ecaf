/*
 * Maps a JSON object with optional displayName, language and id string fields into an immutable
 * Language value. Parser reads either a streaming JsonParser or a JsonNode tree. Both paths fill a
 * Builder, and its null fields become absent Optionals when build() runs the private constructor.
 * No field is required, so an empty object yields a Language with all three fields absent. A field
 * whose value fails string parsing is reported through ServiceTypesProxy and left unset rather
 * than failing the object. Each public parse call is wrapped in a begin/end trace.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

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
 * Language describes the information about a language.
 * 
 * This is a read-only view.
 */
@SuppressWarnings("PMD.TooManyMethods")
public class Language {
    /**
     * Name of the language as it should be displayed.
     */
    public final Optional<String> displayName;

    /**
     * String representation of the language.
     */
    public final Optional<String> language;

    /**
     * Identifier for the language.
     */
    public final Optional<String> id;

    /**
     * Objects should be constructed with the Builder.
     */
    private Language(final Builder builder) {
        // Each field is absent when it was missing, an explicit JSON null, or failed to parse; no
        // null is ever stored directly.
        this.displayName = Optional.fromNullable(builder.displayName);
        this.language = Optional.fromNullable(builder.language);
        this.id = Optional.fromNullable(builder.id);
    }

    @Override
    public boolean equals(final Object obj) {
        // Equal when it is the same instance, or another Language whose three Optionals match by
        // content; subclasses also pass the instanceof test.
        if (obj != this) {
            if (!(obj instanceof Language)) {
                return false;
            }
            final Language other = (Language) obj;
            if (Objects.equal(displayName, other.displayName)
                    && Objects.equal(language, other.language)
                    && Objects.equal(id, other.id)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal instances hash alike.
        return Objects.hashCode(displayName,
                                language,
                                id);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("displayName", displayName)
                .add("language", language)
                .add("id", id)
                .toString();
    }

    /**
     * Builder for the Language class.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Plain public strings where null means unset; build() accepts any combination, including
         * all null.
         */
        public String displayName;
        public String language;
        public String id;

        @Nonnull
        public Language build() {
            // Each call makes a new instance from the current field values.
            return new Language(this);
        }
    }
    
    /**
     * Parser for the Language class.
     */
    public static class Parser extends JacksonJsonParserBase<Language> {
        /**
         * The shared singleton string parser is used for all three fields.
         */
        private final SimpleParsers.StringParser mbasicStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Precondition: jp's current token is START_OBJECT, checked before the first nextToken.
         * Afterwards each field name is advanced past to its value, which the matching branch
         * consumes.
         */
        @Nonnull
        private Language parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            //Ensure we are at the beginning of the object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    //advance to field value
                    jp.nextToken();
                    final JsonToken fieldValToken = jp.getCurrentToken();

                    try {
                        switch(fieldName) {
                            case "displayName":
                                // A JSON null is stored as null, which build() turns into absent;
                                // if the field repeats, the last value wins.
                                builder.displayName = fieldValToken == JsonToken.VALUE_NULL ? null :
                                        mbasicStringParser.parse(jp);
                                break;
                            case "language":
                                builder.language = fieldValToken == JsonToken.VALUE_NULL ? null :
                                        mbasicStringParser.parse(jp);
                                break;
                            case "id":
                                builder.id = fieldValToken == JsonToken.VALUE_NULL ? null :
                                        mbasicStringParser.parse(jp);
                                break;
                            default:
                                // Skips an unknown field's nested object or array in one step; for
                                // a scalar it does nothing and the loop's nextToken moves on.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException ex) {
                        // Recovers from a bad field: if jp still sits on the value's opening
                        // token, the whole value is skipped. The error is then reported and the
                        // loop continues with the next field.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing Language so we may drop "
                                         + "this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = jp.nextToken();
            }
            // No required-field check is needed here, since every field is optional.
            return builder.build();
        }

        @Nonnull
        private Language parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // A non-object root fails before any Builder work is done.
            JsonParsingUtils.throwIfNotObject(rootNode, "Language");
            final Builder builder = new Builder();

            final Iterator<String> iterator = rootNode.fieldNames();
            while(iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode fieldValNode = rootNode.get(fieldName);
                try {
                    switch(fieldName) {
                        case "displayName":
                            builder.displayName = fieldValNode.isNull() ? null :
                                    mbasicStringParser.parse(fieldValNode);
                            break;
                        case "language":
                            builder.language = fieldValNode.isNull() ? null :
                                    mbasicStringParser.parse(fieldValNode);
                            break;
                        case "id":
                            builder.id = fieldValNode.isNull() ? null :
                                    mbasicStringParser.parse(fieldValNode);
                            break;
                        default:
                            // Unknown tree fields are ignored; no skipping is needed because the
                            // tree is already materialised.
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // The failed field keeps its earlier value, null if unset, and the remaining
                    // fields are still read.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing Language so we may drop "
                                         + "this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public Language parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace runs in finally, so the trace closes on success and on any thrown
            // exception.
            final Object trace = proxy.beginTrace("Language:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public Language parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Tree input gets its own trace label, ParseTree, separate from the streaming path's
            // label.
            final Object trace = proxy.beginTrace("Language:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
