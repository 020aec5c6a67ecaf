/*
 * Wraps an optional list of subtitle Language entries into an immutable LanguageGroup value.
 * Parser reads the single subtitle field from a streaming JsonParser or a JsonNode tree. It hands
 * the array to a ListParser that delegates each element to Language.Parser, then builds the value
 * through Builder. A missing field, an explicit null or a list that fails to parse all leave
 * subtitle absent. A parse failure is reported through ServiceTypesProxy and does not fail the
 * group. Public parse calls are wrapped in a trace that is ended in a finally block.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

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

/**
 * LanguageGroup is a container for the subtitle language information.
 * 
 * This is a read-only view.
 */
@SuppressWarnings("PMD.TooManyMethods")
public class LanguageGroup {
    /**
     * Metadata for the subtitle languages.
     */
    public final Optional<ImmutableList<Language>> subtitle;

    /**
     * Objects should be constructed with the Builder.
     */
    private LanguageGroup(final Builder builder) {
        // fromNullable turns an unset list into absent, so a present value always holds a list.
        this.subtitle = Optional.fromNullable(builder.subtitle);
    }

    @Override
    public boolean equals(final Object obj) {
        // Equal when it is the same instance, or another LanguageGroup whose subtitle Optional
        // matches by content, which compares the lists element by element through Language.equals.
        if (obj != this) {
            if (!(obj instanceof LanguageGroup)) {
                return false;
            }
            final LanguageGroup other = (LanguageGroup) obj;
            if (Objects.equal(subtitle, other.subtitle)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(subtitle);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("subtitle", subtitle)
                .toString();
    }

    /**
     * Builder for the LanguageGroup class.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Null means no subtitle list, and build() accepts it.
         */
        public ImmutableList<Language> subtitle;

        @Nonnull
        public LanguageGroup build() {
            return new LanguageGroup(this);
        }
    }

    /**
     * Parser for the LanguageGroup class.
     */
    public static class Parser extends JacksonJsonParserBase<LanguageGroup> {
        private final ListParser<Language> mLanguageListParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // Created in the constructor because the element parser needs the ObjectMapper passed
            // in here.
            this.mLanguageListParser = ListParser.newParser(new Language.Parser(objectMapper));
        }

        /**
         * Precondition: jp sits on START_OBJECT. The loop walks this object's field names and
         * stops once isInsideObject no longer holds.
         */
        @Nonnull
        private LanguageGroup parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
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
                            case "subtitle":
                                // An explicit null leaves the list unset. Otherwise the list
                                // parser consumes the whole array, so the next nextToken reaches
                                // the following field.
                                builder.subtitle = fieldValToken == JsonToken.VALUE_NULL ? null :
                                        mLanguageListParser.parse(jp);
                                break;
                            default:
                                // Unknown fields with object or array values are skipped whole;
                                // scalar values need no skip.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException ex) {
                        // If the list failed while jp was still on its opening token, the array is
                        // skipped before the error is reported; subtitle keeps any earlier value.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing LanguageGroup so we may drop "
                                         + "this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = jp.nextToken();
            }
            return builder.build();
        }

        @Nonnull
        private LanguageGroup parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // Rejects a non-object root before reading any fields.
            JsonParsingUtils.throwIfNotObject(rootNode, "LanguageGroup");
            final Builder builder = new Builder();

            final Iterator<String> iterator = rootNode.fieldNames();
            while(iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode fieldValNode = rootNode.get(fieldName);
                try {
                    switch(fieldName) {
                        case "subtitle":
                            builder.subtitle = fieldValNode.isNull() ? null :
                                    mLanguageListParser.parse(fieldValNode);
                            break;
                        default:
                            // Every field other than subtitle in the tree is ignored.
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // A failed subtitle parse is reported and the group is still built, with
                    // subtitle absent.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing LanguageGroup so we may drop "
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
        public LanguageGroup parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // finally ends the trace even when parsing throws.
            final Object trace = proxy.beginTrace("LanguageGroup:Parse");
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
        public LanguageGroup parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The tree path uses a separate ParseTree label, distinct from the streaming path's
            // label.
            final Object trace = proxy.beginTrace("LanguageGroup:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
