/*
 * Holds the URLs of a vending response, an optional ads tracking endpoint and an optional
 * manifest, and reads them from JSON. The parsers set fields on a mutable Builder, whose build
 * wraps each nullable field in a Guava Optional. The streaming and tree parse paths accept the
 * same two keys and pass the manifest to a ManifestUrl.Parser created once per Parser. Both ignore
 * other keys and report a field that throws JsonContractException before moving on. Each public
 * parse is bracketed by a ServiceTypesProxy trace.
 */
package com.amazon.urlvending;

import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Instances come only from Builder.build. A missing key and a null key both give
 * Optional.absent(), so {"manifest":null} and {} produce equal instances.
 */
public class Urls {
    @Nonnull
    public final Optional<String> adsTrackingEndpoint;
    @Nonnull
    public final Optional<ManifestUrl> manifest;

    private Urls(@Nonnull final Builder builder) {
        this.adsTrackingEndpoint = Optional.fromNullable(builder.adsTrackingEndpoint);
        this.manifest = Optional.fromNullable(builder.manifest);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true;
        } else if (!(obj instanceof Urls)) { return false; }

        Urls other = (Urls) obj;
        // Both fields take part in equals and in hashCode below, which keeps the two methods
        // consistent.
        return Objects.equal(adsTrackingEndpoint, other.adsTrackingEndpoint) && Objects.equal(manifest, other.manifest);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(adsTrackingEndpoint, manifest);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("adsTrackingEndpoint", adsTrackingEndpoint).add("manifest", manifest).toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        @Nullable
        public String adsTrackingEndpoint;
        @Nullable
        public ManifestUrl manifest;

        public Urls build() {
            return new Urls(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<Urls> {
        private final ManifestUrl.Parser mManifestUrlParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mManifestUrlParser = new ManifestUrl.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private Urls parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser on the object's START_OBJECT token before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Loops while JsonValidator.isInsideObject accepts the token and acts only on
            // FIELD_NAME tokens.
            for (JsonToken tk = jp.nextToken(); JsonValidator.isInsideObject(tk); tk = jp.nextToken()) {
                if (tk != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Steps onto the value, so the string or manifest parser starts on its first
                // token.
                tk = jp.nextToken();

                final JsonToken val = jp.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "adsTrackingEndpoint":
                            // A null value leaves the builder field null, which becomes absent in
                            // the built Urls.
                            builder.adsTrackingEndpoint = val == VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "manifest":
                            builder.manifest = val == VALUE_NULL ? null : mManifestUrlParser.parse(jp);
                            break;
                        default:
                            // Skips an unrecognized value together with any nested content,
                            // keeping the loop aligned on the next key.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // After a JsonContractException the value is skipped if its start token is
                    // still current, and the error is reported. Parsing then continues, so the
                    // failed field stays absent. Other exceptions propagate.
                    jp.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, fieldName +  " failed to parse when parsing Urls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        @Nonnull
        private Urls parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // The node must be an object. Because each value is already a whole subtree, unknown
            // keys need no skipping.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Urls");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode val = jsonNode.get(fieldName);

                try {
                    switch (fieldName) {
                        case "adsTrackingEndpoint":
                            builder.adsTrackingEndpoint = val.isNull() ? null : mStringParser.parse(val);
                            break;
                        case "manifest":
                            builder.manifest = val.isNull() ? null : mManifestUrlParser.parse(val);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // The failure is reported and the loop moves to the next field name.
                    ServiceTypesProxy.getInstance().exception(e, fieldName +  " failed to parse when parsing Urls so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        @Nonnull
        public Urls parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy profiler = ServiceTypesProxy.getInstance();
            // Ending the trace in finally closes it even when parsing throws. ":Parse" and
            // ":ParseTree" tell the two paths apart.
            final Object timer = profiler.beginTrace("Urls:Parse");
            try {
                return parseInternal(jp);
            } finally {
                profiler.endTrace(timer);
            }
        }

        @Override
        @Nonnull
        public Urls parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy profiler = ServiceTypesProxy.getInstance();
            final Object timer = profiler.beginTrace("Urls:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                profiler.endTrace(timer);
            }
        }
    }
}
