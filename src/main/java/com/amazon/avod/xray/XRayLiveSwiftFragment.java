/*
 * Models a live X-Ray fragment that adds an optional map of live fragment entries, a required url
 * and a polling interval to the fields held by XRaySwiftFragment, and parses it from JSON. The
 * private constructor copies a Builder, wrapping the map in an Optional and rejecting a null url.
 * Parser has a streaming path and a JsonNode tree path that fill the same Builder fields. Both
 * report and skip values that fail to parse, then check parameters, url, pollingInterval and
 * version before build. Each Parser creates its nested map parsers once and reuses them for every
 * fragment it reads.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * {@link XRaySwiftFragment} object for live Swift services.
 */
public class XRayLiveSwiftFragment extends XRaySwiftFragment {
    /**
     * Absent when the JSON had no liveFragmentMap key or an explicit null; the field itself is
     * never null.
     */
    public final Optional<ImmutableMap<String, XrayLiveFragmentMapEntry>> liveFragmentMap;
    public final String url;
    /**
     * Holds 0 when the JSON omits the field, since the builder stores a primitive long.
     */
    public final long pollingInterval;

    private XRayLiveSwiftFragment(@Nonnull final Builder builder) {
        super(builder);
        // Optional.fromNullable turns a null builder map into Optional.absent, so this field may
        // be missing while url below may not.
        this.liveFragmentMap = Optional.fromNullable(builder.liveFragmentMap);
        this.url = Preconditions.checkNotNull(builder.url, "Unexpected null field: url");
        this.pollingInterval = builder.pollingInterval;
    }

    /**
     * Builder for {@link XRayLiveSwiftFragment}.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends XRaySwiftFragment.Builder {
        public ImmutableMap<String, XrayLiveFragmentMapEntry> liveFragmentMap;
        public String url;
        /**
         * As a primitive it cannot record "unset"; it stays at 0 unless a value is read.
         */
        public long pollingInterval;

        @Override
        public XRayLiveSwiftFragment build() {
            return new XRayLiveSwiftFragment(this);
        }
    }
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof XRayLiveSwiftFragment)) {
            return false;
        }

        final XRayLiveSwiftFragment other = (XRayLiveSwiftFragment)obj;
        // Compares the inherited fields through super.equals, then each field declared here; the
        // instanceof test returns false for null, and pollingInterval is boxed for Objects.equal,
        // which compares the values.
        if (super.equals(obj)
                && Objects.equal(this.liveFragmentMap, other.liveFragmentMap)
                && Objects.equal(this.url, other.url)
                && Objects.equal(this.pollingInterval, other.pollingInterval)) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal fragments hash alike.
        return Objects.hashCode(super.hashCode(), this.liveFragmentMap, this.url, this.pollingInterval);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("liveFragmentMap", liveFragmentMap)
                .add("url", url)
                .add("pollingInterval", pollingInterval)
                .toString();
    }

    /**
     * Json Parser for {@link XRayLiveSwiftFragment}.
     */
    public static class Parser extends JacksonJsonParserBase<XRayLiveSwiftFragment> {
        private final MapParser<String, XrayLiveFragmentMapEntry> mXRayLiveFragmentMapParser;
        private final MapParser<String, String> mXRayParameterMapParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<FragmentVersion> mFragmentVersionParser;

        /**
         * Creates a new parser based on the given mapper.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            // The entry parser is built from the mapper, so this map parser is created per Parser
            // and reused for every fragment it reads.
            this.mXRayLiveFragmentMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new XrayLiveFragmentMapEntry.Parser(mapper));
            // Reads "parameters" as a map with string keys and string values.
            this.mXRayParameterMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mFragmentVersionParser = EnumParser.newParser(FragmentVersion.class);
        }
        
        /**
         * Wraps the streaming parse in a ServiceTypesProxy trace that the finally block closes on
         * both return and exception.
         */
        @Override
        @Nonnull
        public XRayLiveSwiftFragment parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("XRayLiveSwiftFragment:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private XRayLiveSwiftFragment parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Parsing starts at the object's START_OBJECT token, where the caller must have placed
            // the parser.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Stops once JsonValidator reports the object has ended; each value is consumed within
            // the switch, so only FIELD_NAME tokens need handling here.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String field = parser.getCurrentName();
                    parser.nextToken(); // Move to the corresponding value

                    // Now parse the field:
                    final JsonToken types = parser.getCurrentToken();

                    try
                    {
                        switch (field) {
                            case "liveFragmentMap":
                                // A null or absent liveFragmentMap leaves the builder field null,
                                // which the constructor turns into an absent Optional; no required
                                // check follows for it.
                                builder.liveFragmentMap = (types == JsonToken.VALUE_NULL) ? null : mXRayLiveFragmentMapParser.parse(parser);
                                break;
                            case "parameters":
                                builder.parameters = (types == JsonToken.VALUE_NULL) ? null : mXRayParameterMapParser.parse(parser);
                                break;
                            case "url":
                                builder.url = (types == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "pollingInterval":
                                // A primitive long cannot hold null, so a null value becomes a
                                // contract failure; the catch below reports it and pollingInterval
                                // keeps its earlier value, 0 if none was read.
                                if (types == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field pollingInterval can't be null");
                                }
                                builder.pollingInterval = SimpleParsers.parsePrimitiveLong(parser);
                                break;
                            case "version":
                                builder.version = (types == JsonToken.VALUE_NULL) ? null : mFragmentVersionParser.parse(parser);
                                break;
                            // Unknown keys are skipped with skipChildren so that a nested object
                            // or array does not derail the token loop.
                            default:
                                /*
                                 * Ignores unknown fields for future-proofing.
                                 */
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch (JsonContractException ex)
                    {
                        // Skipping keeps the stream aligned at the next field after a failed
                        // value; the exception is reported, not rethrown, so parsing continues
                        // with the remaining fields.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex,
                                field +
                                " failed to parse when parsing XRayLiveSwiftFragment so we may drop this from the response " +
                                "(if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Fields that were absent, null or dropped by the catch leave their builder values
            // unset, and these checks run before build; liveFragmentMap is not checked because it
            // may be absent.
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            JsonParsingUtils.checkNotNull(builder.pollingInterval, this, "pollingInterval");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }

        /**
         * Tree-path counterpart of the streaming parse, traced under its own name.
         */
        @Override
        @Nonnull
        public XRayLiveSwiftFragment parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("XRayLiveSwiftFragment:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private XRayLiveSwiftFragment parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "XRayLiveSwiftFragment");
            final Builder builder = new Builder();

            final Iterator<String> iterator = jsonNode.fieldNames();
            while (iterator.hasNext()) {
                final String field = iterator.next();

                // get cannot return null here because the name came from this node's own field
                // names; an explicit JSON null arrives as a node whose isNull is true.
                final JsonNode valueNode = jsonNode.get(field);
                try {
                    switch (field) {
                    case "liveFragmentMap":
                        builder.liveFragmentMap = (valueNode.isNull()) ? null : mXRayLiveFragmentMapParser.parse(valueNode);
                        break;
                    case "parameters":
                        builder.parameters = (valueNode.isNull()) ? null : mXRayParameterMapParser.parse(valueNode);
                        break;
                    case "url":
                        builder.url = (valueNode.isNull()) ? null : mStringParser.parse(valueNode);
                        break;
                    case "pollingInterval":
                        // Same rule as the streaming path: a null polling interval is reported
                        // through the catch, and the builder keeps 0.
                        if (valueNode.isNull()) {
                            throw new JsonContractException("primitive field pollingInterval can't be null");
                        }
                        builder.pollingInterval = SimpleParsers.parsePrimitiveLong(valueNode);
                        break;
                    case "version":
                        builder.version = (valueNode.isNull()) ? null : mFragmentVersionParser.parse(valueNode);
                        break;
                        // Unknown keys need no skipping in a tree, since each field is fetched by
                        // name.
                        default:
                            /*
                             * Ignores unknown fields for future-proofing.
                             */
                            break;
                    }
                }
                catch (JsonContractException ex)
                {
                    // Reports the failure and continues with the next field, leaving the failed
                    // one unset in the builder.
                    ServiceTypesProxy.getInstance().exception(ex,
                            field +
                                    " failed to parse when parsing XRayLiveSwiftFragment so we may drop this from the response " +
                                    "(if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            JsonParsingUtils.checkNotNull(builder.pollingInterval, this, "pollingInterval");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }
    }
}
