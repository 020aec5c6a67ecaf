/*
 * Turns a streamed JSON string-sync reply into an immutable map from locale to string-ID/text
 * pairs, plus the time-to-live the server reported. Parsing goes through a chain of nested
 * parsers: Parser finds the top-level "resource" field, ResourceParser reads "ttlSeconds" and
 * "languages", LanguageArrayParser walks the language array, LanguageParser builds one locale
 * entry from "name" and "strings", and StringOverridesParser collects the strings. Each parser
 * expects the JsonParser to already sit on its value's opening token, so every caller steps past
 * the field name with nextToken before delegating. Example:
 * {"resource":{"ttlSeconds":3600,"languages":[{"name":L,"strings":{"k":"v"}}]}} yields {L={k=v}}
 * with a TTL of 3600.
 */
package com.amazon.avod.locale.stringbundles;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.LocaleFormattingException;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import javax.annotation.Nonnull;

import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_ARRAY;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_STRING;

/**
 * The result of the string sync service call.
 *
 * It holds the string overrides per locale (key/value pair objects) together with the time to live
 * reported by the server.
 */
public class StringBundleResponse implements Serializable {

    /**
     * The structure of this data is a Map keyed by Locale to:-
     *
     * Map of String IDs
     * key = String ID
     * value = String Value.
     */
    private final ImmutableMap<Locale, ImmutableMap<String, String>> mStringOverrides;
    /**
     * Stored exactly as the server sent it, so zero or negative values are not rejected here.
     */
    private final long mTimeToLiveSeconds;

    /**
     * Within this file only ResourceParser builds instances, after both fields have been read; a
     * null map is rejected.
     */
    StringBundleResponse(@Nonnull final ImmutableMap<Locale, ImmutableMap<String, String>> stringOverrides,
                         final long timeToLiveSeconds) {
        mStringOverrides = Preconditions.checkNotNull(stringOverrides, "stringOverrides");
        mTimeToLiveSeconds = timeToLiveSeconds;
    }

    @Nonnull
    public ImmutableMap<Locale, ImmutableMap<String, String>> getStringOverrides() {
        return mStringOverrides;
    }

    public long getTimeToLiveSeconds() {
        return mTimeToLiveSeconds;
    }

    /**
     * The only public entry point for parsing. It ignores every top-level field except "resource"
     * and returns as soon as that block is parsed, so any fields after it in the outer object are
     * left unread.
     */
    public static class Parser implements JacksonJsonStreamParser<StringBundleResponse> {
        private final ResourceParser mResourceParser = new ResourceParser();

        @Override
        public StringBundleResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Precondition: the caller has already advanced the parser onto the response's opening
            // brace.
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken currentToken = parser.nextToken();
                 JsonValidator.isInsideObject(currentToken);
                 currentToken = parser.nextToken()
            ) {
                if (currentToken == FIELD_NAME) {
                    final String currName = parser.getCurrentName();
                    // Moves from the field name onto its value, so that the delegate parser or
                    // skipChildren starts at the value's first token.
                    parser.nextToken();

                    switch (currName) {
                        case "resource":
                            return mResourceParser.parse(parser);
                        default:
                            // For an object or array value, this jumps to its closing token; for a
                            // scalar it does nothing, and the loop's nextToken moves past it.
                            parser.skipChildren();
                    }
                }
            }

            // Reached only when the outer object ends without a "resource" field.
            throw new JsonContractException("No resource block in response", parser.getCurrentLocation());
        }
    }

    private static class ResourceParser implements JacksonJsonStreamParser<StringBundleResponse> {
        private final LanguageArrayParser mLanguageArrayParser;

        private ResourceParser() {
            mLanguageArrayParser = new LanguageArrayParser();
        }

        @Nonnull
        @Override
        public StringBundleResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Parser State: START_OBJECT - for "resource":{...}
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);

            // Null means "not seen yet". Both values are required, and if a field repeats, its
            // last occurrence wins.
            ImmutableMap<Locale, ImmutableMap<String, String>> stringOverrides = null;
            Long timeToLiveSeconds = null;

            for (JsonToken currentToken = parser.nextToken();
                    JsonValidator.isInsideObject(currentToken);
                    currentToken = parser.nextToken())
            {
                if (currentToken == FIELD_NAME) {
                    final String currName = parser.getCurrentName();
                    parser.nextToken();

                    switch (currName) {
                        case "languages":
                            stringOverrides = mLanguageArrayParser.parse(parser);
                            break;
                        case "ttlSeconds":
                            // Jackson throws here if the value is not numeric or does not fit in a
                            // long.
                            timeToLiveSeconds = parser.getLongValue();
                            break;
                        default:
                            parser.skipChildren();
                    }
                }
            }

            // A resource block missing either field fails the whole response rather than yielding
            // partial data.
            JsonParsingUtils.checkNotNull(timeToLiveSeconds, this, "ttlSeconds", parser.getCurrentLocation());
            JsonParsingUtils.checkNotNull(stringOverrides, this, "stringOverrides", parser.getCurrentLocation());
            return new StringBundleResponse(stringOverrides, timeToLiveSeconds);
        }
    }

    /**
     * Builds the locale map from the "languages" array, keeping the entries that parse and
     * dropping the ones that fail.
     */
    private static class LanguageArrayParser
            implements JacksonJsonStreamParser<ImmutableMap<Locale, ImmutableMap<String, String>>> {
        private final LanguageParser mLanguageParser;

        private LanguageArrayParser() {
            mLanguageParser = new LanguageParser();
        }

        @Nonnull
        @Override
        public ImmutableMap<Locale, ImmutableMap<String, String>> parse(@Nonnull final JsonParser parser)
                throws IOException, JsonContractException {
            // Parser State: START_ARRAY - for "languages":[...]
            JsonValidator.checkEqual(START_ARRAY, parser.getCurrentToken(), parser);
            // Parser State: START_OBJECT - Language objects in "languages":[...]
            final ImmutableMap.Builder<Locale, ImmutableMap<String, String>> result = ImmutableMap.builder();

            for (JsonToken currentToken = parser.nextToken();
                 JsonValidator.isInsideArray(currentToken);
                 currentToken = parser.nextToken())
            {
                // A JsonContractException from one entry, for example a missing "name" or
                // "strings" field, drops only that entry; the remaining elements are still read.
                try {
                    final LanguagesEntry resultEntry = mLanguageParser.parse(parser);
                    // Guava's builder rejects duplicate keys, so a locale listed twice makes
                    // build() throw IllegalArgumentException.
                    result.put(resultEntry.mLocale, resultEntry.mStringOverrides);
                } catch (JsonContractException e) {
                    parser.skipChildren();
                    DLog.exceptionf(e, "Encountered JsonContractException parsing list entry for languages;"
                            + " will drop from the list");
                }
            }

            return result.build();
        }
    }

    /**
     * Pairs one parsed locale with its strings so that LanguageParser can return both as a single
     * value.
     */
    private static class LanguagesEntry {
        final Locale mLocale;
        final ImmutableMap<String, String> mStringOverrides;

        LanguagesEntry(@Nonnull final Locale locale, @Nonnull final ImmutableMap<String, String> stringOverrides) {
            mLocale = Preconditions.checkNotNull(locale, "locale");
            mStringOverrides = Preconditions.checkNotNull(stringOverrides, "stringOverrides");
        }
    }

    /**
     * Parser state start at START_OBJECT "{" for each language object.
     */
    private static class LanguageParser implements JacksonJsonStreamParser<LanguagesEntry> {
        private final StringOverridesParser mStringOverridesParser;

        private LanguageParser() {
            mStringOverridesParser = new StringOverridesParser();
        }

        @Nonnull
        @Override
        public LanguagesEntry parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Parser State: START_OBJECT - Language object in "languages":[ {... }
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);

            // Both fields must be present by the time the object closes; otherwise the entry is
            // rejected.
            Locale name = null;
            ImmutableMap<String, String> stringOverrides = null;

            for (JsonToken currentToken = parser.nextToken();
                 JsonValidator.isInsideObject(currentToken);
                 currentToken = parser.nextToken())
            {
                if (currentToken == FIELD_NAME) {
                    final String currName = parser.getCurrentName();
                    parser.nextToken();

                    switch (currName) {
                        case "name":
                            try {
                                // A null text is passed on as an empty string. A string that
                                // IETFUtils cannot parse is rethrown as JsonContractException,
                                // which lets LanguageArrayParser drop this entry.
                                name = IETFUtils.fromAmazonLocaleString(Strings.nullToEmpty(parser.getText()));
                            } catch (final LocaleFormattingException e) {
                                throw new JsonContractException("Locale String is not in Amazon Locale format",
                                        e, parser.getCurrentLocation());
                            }

                            break;
                        case "strings":
                            stringOverrides = mStringOverridesParser.parse(parser);
                            break;
                        default:
                            parser.skipChildren();
                    }
                }
            }

            // Either missing field throws JsonContractException, which the array parser catches to
            // drop this language.
            JsonParsingUtils.checkNotNull(name, this, "locale", parser.getCurrentLocation());
            JsonParsingUtils.checkNotNull(stringOverrides, this, "stringOverrides", parser.getCurrentLocation());
            return new LanguagesEntry(name, stringOverrides);
        }
    }

    /**
     * Parser state start at START_OBJECT "{" for all the strings.
     */
    private static class StringOverridesParser implements JacksonJsonStreamParser<ImmutableMap<String, String>> {
        @Nonnull
        @Override
        public ImmutableMap<String, String> parse(@Nonnull final JsonParser parser)
                throws IOException, JsonContractException
        {
            // Precondition: positioned on the "strings" object's opening brace.
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
            final ImmutableMap.Builder<String, String> resultBuilder = ImmutableMap.builder();

            for (JsonToken currentToken = parser.nextToken();
                 JsonValidator.isInsideObject(currentToken);
                 currentToken = parser.nextToken())
            {
                if (currentToken == FIELD_NAME) {
                    // On a FIELD_NAME token, getText returns the field name, which serves as the
                    // string ID.
                    final String key = parser.getText();
                    currentToken = parser.nextToken();
                    // An entry is added only when its value token is a JSON string; numbers,
                    // booleans and nulls add nothing.
                    if (currentToken == VALUE_STRING) {
                        final String unmarshalledValue = parser.getValueAsString();
                        if (key != null && unmarshalledValue != null) {
                            resultBuilder.put(key, unmarshalledValue);
                        }
                    }
                }
            }

            // A string ID repeated within one language makes build() throw
            // IllegalArgumentException.
            return resultBuilder.build();
        }
    }
}
