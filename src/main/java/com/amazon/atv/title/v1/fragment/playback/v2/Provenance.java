/*
 * Holds a provenance record made of an optional ProvenanceType, an optional subscription name and
 * a required list of VideoQuality values, and parses it from JSON. The nested Parser reads a JSON
 * object from a stream or a JsonNode tree into a Builder, reading type and each videoQuality entry
 * through enum sub-parsers. After the loop it checks videoQuality before calling build(). The
 * constructor enforces the same rule with Preconditions.checkNotNull, so a Builder built directly
 * without videoQuality fails with a NullPointerException.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

import com.amazon.atv.title.v1.VideoQuality;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class Provenance {

    public final Optional<ProvenanceType> type;
    public final Optional<String> subscriptionName;
    /**
     * Not wrapped in Optional because the list is required: a built instance never holds null
     * here, though an empty list is accepted.
     */
    public final ImmutableList<VideoQuality> videoQuality;

    /**
     * Instances are created only through the {@link Builder}; videoQuality must be non-null.
     */
    private Provenance(@Nonnull final Builder builder) {
        this.type = Optional.fromNullable(builder.type);
        this.subscriptionName = Optional.fromNullable(builder.subscriptionName);
        // Throws a NullPointerException with this message when the builder's list is null, for
        // example after "videoQuality": null in JSON. The other two fields become absent Optionals
        // instead of failing.
        this.videoQuality = Preconditions.checkNotNull(builder.videoQuality, "Unexpected null field: videoQuality");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Provenance)) {
            return false;
        }

        Provenance other = (Provenance) obj;

        // All three fields must match; hashCode uses the same three, so equal instances hash
        // alike.
        return Objects.equal(this.type, other.type)
                && Objects.equal(this.subscriptionName, other.subscriptionName)
                && Objects.equal(this.videoQuality, other.videoQuality);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.type, this.subscriptionName, this.videoQuality);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("type", this.type)
                .add("subscriptionName", this.subscriptionName)
                .add("videoQuality", this.videoQuality)
                .toString();
    }

    /**
     * Builder for instances of the outer class.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public ProvenanceType type;
        public String subscriptionName;
        /**
         * Must be set before build(), or the constructor's null check throws; the other fields may
         * stay null.
         */
        public ImmutableList<VideoQuality> videoQuality;

        public Builder() {
            // No specific initialization logic needed beyond the implicit super() call.
        }

        public Provenance build() {
            return new Provenance(this);
        }
    }

    /**
     * Turns a JSON object into a Provenance, reporting a bad field and continuing, but still
     * requiring videoQuality once all keys are read.
     */
    public static class Parser extends JacksonJsonParserBase<Provenance> {

        // Sub-parsers
        private final EnumParser<ProvenanceType> mProvenanceTypeParser;
        private final ListParser<VideoQuality> mVideoQualityListParser;
        private final SimpleParsers.StringParser mbasicStringParser;

        /**
         * The type parser is an EnumParser over ProvenanceType, and the list parser wraps an
         * EnumParser over VideoQuality, so each array element is read as one enum value.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            // Instantiate sub-parsers
            mProvenanceTypeParser = EnumParser.newParser(ProvenanceType.class);
            mVideoQualityListParser = ListParser.newParser(EnumParser.newParser(VideoQuality.class));
            mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Requires the parser on START_OBJECT. For example
         * {"type":"SUBSCRIPTION","videoQuality":[]} sets type through the enum parser and
         * videoQuality to an empty list, while subscriptionName stays absent.
         */
        @Nonnull
        private Provenance parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Iterate through key/value pairs.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value so each sub-parser starts on the value's first token.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                    // Get `fieldName`'s value found to the right of the position held by `parser`.
                    try {
                        switch (fieldName) {


                            case "type":
                                builder.type = valueToken == JsonToken.VALUE_NULL ? null : mProvenanceTypeParser.parse(parser);
                                break;

                            case "subscriptionName":
                                builder.subscriptionName = valueToken == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(parser);
                                break;

                            case "videoQuality":
                                // An explicit null skips the list parser and leaves the field
                                // null, which the check after the loop then meets.
                                builder.videoQuality = valueToken == JsonToken.VALUE_NULL ? null : mVideoQualityListParser.parse(parser);
                                break;

                            default:
                                // Skip unknown fields.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // If the failure left the parser on the value's opening token, the rest of
                        // that value is skipped so the loop resumes at the next field name.
                        parser.skipChildren();
                        final String msg;
                        msg = fieldName + " failed to parse when parsing Provenance" +
                                " so we may drop this from the response (if field was required). Will try to continue parsing.";

                        ServiceTypesProxy.getInstance().exception(e, msg);
                    }
                }
            }

            // Runs after every key is read, so a videoQuality that was omitted, null or failed to
            // parse reaches this check as null before build() is called.
            JsonParsingUtils.checkNotNull(builder.videoQuality, this, "videoQuality");
            return builder.build();
        }

        /**
         * Same fields and the same final videoQuality check as the streaming path, but over a
         * built JsonNode guarded by throwIfNotObject.
         */
        @Nonnull
        private Provenance parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "Provenance");
            final Builder builder = new Builder();

            // Iterate through key/value pairs.
            for (final Iterator<String> fieldsIt = tree.fieldNames(); fieldsIt.hasNext();) {
                final String fieldName = fieldsIt.next();
                final JsonNode valueNode = tree.get(fieldName);

                try {
                    switch (fieldName) {


                        case "type":
                            builder.type = valueNode.isNull() ? null : mProvenanceTypeParser.parse(valueNode);
                            break;

                        case "subscriptionName":
                            builder.subscriptionName = valueNode.isNull() ? null : mbasicStringParser.parse(valueNode);
                            break;

                        case "videoQuality":
                            builder.videoQuality = valueNode.isNull() ? null : mVideoQualityListParser.parse(valueNode);
                            break;

                        default:
                            // Ignore unknown fields.
                            break;
                    }
                } catch (final JsonContractException e) {
                    // No skipping is needed on a tree; the failed field simply stays unset and the
                    // next name is read.
                    final String msg;
                    msg = fieldName + " failed to parse when parsing Provenance" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.";

                    ServiceTypesProxy.getInstance().exception(e, msg);
                }
            }

            JsonParsingUtils.checkNotNull(builder.videoQuality, this, "videoQuality");
            return builder.build();
        }

        @Override
        @Nonnull
        public Provenance parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // endTrace sits in finally, so the trace closes even when the required-field check or
            // a sub-parser throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("Provenance:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        @Override
        @Nonnull
        public Provenance parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // A separate trace name marks tree parses apart from streaming ones.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object traceToken = proxy.beginTrace("Provenance:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    }
}
