/*
 * Holds one live fragment map entry and reads it from JSON. An entry has a required path and
 * domain, an optional url and a polling interval. A Parser reads either a streaming JsonParser or
 * a JsonNode tree, and both routes fill a mutable Builder one field at a time. After the whole
 * object is read, the parser checks path and domain and then calls build, whose private
 * constructor repeats those null checks and wraps url in an Optional. A field that throws
 * JsonContractException is logged through ServiceTypesProxy and skipped, so the rest of the object
 * is still read.
 */
package com.amazon.avod.xray;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * An instance cannot change once built: every field is final, and url is never null, only absent.
 */
public class XrayLiveFragmentMapEntry {
    public final String path;
    public final Optional<String> url;
    /**
     * Stays 0 when the JSON has no pollingInterval or its value fails to parse, because the
     * Builder field is a primitive long.
     */
    public final long pollingInterval;
    public final String domain;

    private XrayLiveFragmentMapEntry(final Builder builder) {
        // A null path or domain throws NullPointerException with the given message, so a Builder
        // filled by hand reaches the same rule as the Parser.
        this.path = Preconditions.checkNotNull(builder.path, "Unexpected null field: path");
        // A missing or JSON-null url becomes Optional.absent(), so callers test isPresent() rather
        // than checking for null.
        this.url = Optional.fromNullable(builder.url);
        this.pollingInterval = builder.pollingInterval;
        this.domain = Preconditions.checkNotNull(builder.domain, "Unexpected null field: domain");
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * These are public so the Parser and tests can assign them directly; any field left unset
         * keeps its Java default (null, or 0 for pollingInterval) until build.
         */
        public String path;
        public String url;
        public long pollingInterval;
        public String domain;

        public XrayLiveFragmentMapEntry build() {
            return new XrayLiveFragmentMapEntry(this);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof XrayLiveFragmentMapEntry)) {
            return false;
        }
        XrayLiveFragmentMapEntry target = (XrayLiveFragmentMapEntry) obj;
        // pollingInterval is boxed for Objects.equal, which compares it by value; url compares
        // Optionals, so two absent urls count as equal.
        return Objects.equal(this.path, target.path)
            && Objects.equal(this.url, target.url)
            && Objects.equal(this.pollingInterval, target.pollingInterval)
            && Objects.equal(this.domain, target.domain);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path, url, pollingInterval, domain);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("path", path)
            .add("url", url)
            .add("pollingInterval", pollingInterval)
            .add("domain", domain)
            .toString();
    }

    public static class Parser extends JacksonJsonParserBase<XrayLiveFragmentMapEntry> {

        /**
         * The shared StringParser.INSTANCE reads path, url and domain.
         */
        private final SimpleParsers.StringParser mStringParser;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        @Nonnull
        public XrayLiveFragmentMapEntry parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // Trace this parsing method
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace opened here is closed in finally, so it ends even when parseInternal
            // throws.
            Object obj = proxy.beginTrace("XrayLiveFragmentMapEntry:Parse");
            try {
                return this.parseInternal(jp);
            } finally {
                proxy.endTrace(obj);
            }
        }

        @Override
        @Nonnull
        public XrayLiveFragmentMapEntry parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Trace this parsing method
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object obj = proxy.beginTrace("XrayLiveFragmentMapEntry:ParseTree");
            try {
                return this.parseInternal(tree);
            } finally {
                proxy.endTrace(obj);
            }
        }

        @Nonnull
        private XrayLiveFragmentMapEntry parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // Precondition: the parser must already sit on the object's START_OBJECT token, and
            // checkEqual rejects any other current token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token = jp.nextToken();
            // Each pass handles one token inside the object; the nextToken at the bottom of the
            // loop moves on after a value has been consumed.
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String field = jp.getCurrentName();
                    // Steps from the field name onto its value, so the parsers below start on the
                    // value token.
                    jp.nextToken();
                    JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch (field) {
                            case "path":
                                // A JSON null leaves the field null. A repeated key overwrites the
                                // earlier value, so the last occurrence wins.
                                builder.path = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "url":
                                builder.url = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "pollingInterval":
                                // A long cannot hold null, so a JSON null becomes a contract
                                // error. The catch below logs it, and pollingInterval keeps its
                                // earlier value, which is 0 if it was never set.
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field pollingInterval can't be null");
                                }
                                builder.pollingInterval = SimpleParsers.parsePrimitiveLong(jp);
                                break;
                            case "domain":
                                builder.domain = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;

                            default:
                                // For an unknown key, skipChildren jumps over a nested object or
                                // array so the next nextToken lands on the following field name;
                                // for a scalar value it does nothing.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // Moves the stream past any nested value the failed field left unread,
                        // keeping the loop aligned. Only JsonContractException is caught, so an
                        // IOException still ends the parse.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e,
                                field + " failed to parse when parsing XrayLiveFragmentMapEntry so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = jp.nextToken();
            }
            // These checks run after the loop, so key order in the JSON does not matter. Only path
            // and domain are checked; a missing url or pollingInterval is accepted.
            JsonParsingUtils.checkNotNull(builder.path, this, "path");
            JsonParsingUtils.checkNotNull(builder.domain, this, "domain");
            return builder.build();
        }

        @Nonnull
        private XrayLiveFragmentMapEntry parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "XrayLiveFragmentMapEntry");
            Builder builder = new Builder();
            // Each value is fetched by name from the tree, so unlike the streaming route no
            // skipping is needed, and unknown keys simply fall through to default.
            Iterator<String> fieldNameIter = tree.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String field = fieldNameIter.next();
                final JsonNode value = tree.get(field);
                try {
                    switch (field) {
                        case "path":
                            builder.path = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "url":
                            builder.url = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "pollingInterval":
                            // Same rule as the streaming route: a null pollingInterval becomes a
                            // contract error, and the field keeps its earlier value.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field pollingInterval can't be null");
                            }
                            builder.pollingInterval = SimpleParsers.parsePrimitiveLong(value);
                            break;
                        case "domain":
                            builder.domain = value.isNull() ? null : mStringParser.parse(value);
                            break;

                        default:
                            break;
                    }

                } catch (final JsonContractException e) {
                    // There is no skipChildren here because a tree has no stream position to
                    // repair; logging is enough before moving to the next key.
                    ServiceTypesProxy.getInstance().exception(e,
                            field + " failed to parse when parsing XrayLiveFragmentMapEntry so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.path, this, "path");
            JsonParsingUtils.checkNotNull(builder.domain, this, "domain");
            return builder.build();
        }
    }


}
