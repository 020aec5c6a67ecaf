/*
 * Models a legacy X-Ray fragment that carries a required url on top of the fields held by
 * XRayFragmentBase, and converts it to and from JSON. Instances are built only through Builder,
 * whose values the private constructor copies once, rejecting a null url. Parser reads either a
 * streaming JsonParser or a JsonNode tree. Both paths fill a Builder field by field, report and
 * skip values that fail to parse, then check url and version before calling build. Generator
 * writes the url field of an existing instance.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * {@link XRayFragmentBase} object for legacy X-Ray services.
 */
public class XRayLegacyFragment extends XRayFragmentBase {
    /**
     * Never null once constructed, because the constructor checks it.
     */
    public final String url;

    /**
     * The base constructor takes the inherited fields; a null builder.url throws
     * NullPointerException here, so url must be set before build.
     */
    private XRayLegacyFragment(@Nonnull final Builder builder) {
        super(builder);
        this.url = Preconditions.checkNotNull(builder.url, "Unexpected null field: url");
    }

    /**
     * Builder for {@link XRayLegacyFragment}.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends XRayFragmentBase.Builder {
        /**
         * Mutable and unchecked until build; Parser assigns it directly while reading fields.
         */
        public String url;

        /**
         * Each call creates a new instance from the current field values, so one Builder can
         * produce several fragments.
         */
        public XRayLegacyFragment build() {
            return new XRayLegacyFragment(this);
        }
    }
    /**
     * The instanceof test also returns false for null; equality needs both the inherited fields,
     * via super.equals, and url to match.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof XRayLegacyFragment)) {
            return false;
        }

        final XRayLegacyFragment other = (XRayLegacyFragment)obj;
        if (super.equals(obj)
                && Objects.equal(this.url, other.url)) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Combines the base hash with url, the same fields equals compares, so equal fragments
        // hash alike.
        return Objects.hashCode(super.hashCode(), this.url);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("url", url)
                .toString();
    }

    /**
     * Json Generator for {@link XRayLegacyFragment}.
     */
    public static class Generator extends XRayFragmentBase.Generator {
        private final SimpleGenerators.StringGenerator mStringGenerator =
                SimpleGenerators.StringGenerator.INSTANCE;

        /**
         * Emits the "url" name followed by its string value into an object the caller has already
         * opened; it neither starts nor closes an object itself.
         */
        public void writeFields(@Nonnull final XRayLegacyFragment object,
                @Nonnull final JsonGenerator generator) throws IOException {
        	generator.writeFieldName("url");
        	mStringGenerator.generate(object.url, generator);
        }
    }

    /**
     * Json Parser for {@link XRayLegacyFragment}.
     */
    public static class Parser extends JacksonJsonParserBase<XRayLegacyFragment> {
        private final SimpleParsers.StringParser mStringParser =
            SimpleParsers.StringParser.INSTANCE;

        /**
         * Maps the "version" value onto a FragmentVersion constant.
         */
        private final EnumParser<FragmentVersion> mFragmentVersionParser = EnumParser.newParser(FragmentVersion.class);

        /**
         * Creates a new parser based on the given mapper.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }
        /**
         * Wraps the streaming parse in a ServiceTypesProxy trace; the finally block ends the trace
         * whether parsing returns or throws.
         */
        @Override
        @Nonnull
        public XRayLegacyFragment parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("XRayLegacyFragment:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private XRayLegacyFragment parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final XRayLegacyFragment.Builder builder = new XRayLegacyFragment.Builder();
            // The parser must already sit on the object's START_OBJECT token; reading continues
            // from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Walks tokens until JsonValidator reports the enclosing object has ended; only
            // FIELD_NAME tokens are acted on, because each value is consumed inside the switch.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String field = parser.getCurrentName();
                    parser.nextToken(); // Move to the corresponding value

                    // Now parse the field:
                    final JsonToken types = parser.getCurrentToken();

                    try
                    {
                        switch (field) {
                            case "url":
                                // An explicit JSON null leaves url null, just as an absent key
                                // does, and the check after the loop sees it; a repeated key
                                // overwrites the earlier value.
                                builder.url = (types == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "version":
                                builder.version = (types == JsonToken.VALUE_NULL) ? null : mFragmentVersionParser.parse(parser);
                                break;
                            // skipChildren jumps past a nested object or array so the next
                            // nextToken lands on the following field name; for a scalar value it
                            // does nothing.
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
                        // After a failed field the same skip keeps the token stream aligned at the
                        // next field, and the exception is reported rather than rethrown, so one
                        // bad value does not abort the whole object.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex,
                                field +
                                " failed to parse when parsing XRayLegacyFragment so we may drop this from the response " +
                                "(if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Fields that were absent, null or dropped by the catch block all leave these builder
            // values null, and they are checked here before build runs.
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }

        /**
         * Same tracing wrapper as the streaming parse, under a separate trace name for the tree
         * path.
         */
        @Override
        @Nonnull
        public XRayLegacyFragment parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("XRayLegacyFragment:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private XRayLegacyFragment parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field lookup.
            JsonParsingUtils.throwIfNotObject(jsonNode, "XRayLegacyFragment");
            final XRayLegacyFragment.Builder builder = new XRayLegacyFragment.Builder();

            final Iterator<String> iterator = jsonNode.fieldNames();
            while (iterator.hasNext()) {
                final String field = iterator.next();

                // The name came from this node's own field names, so get returns a node, possibly
                // one whose isNull is true.
                final JsonNode valueNode = jsonNode.get(field);
                try {
                    switch (field) {
                        case "url":
                            builder.url = (valueNode.isNull()) ? null : mStringParser.parse(valueNode);
                            break;
                        case "version":
                            builder.version = (valueNode.isNull()) ? null : mFragmentVersionParser.parse(valueNode);
                            break;
                        // No skipping is needed in a tree, since each field is looked up by name.
                        default:
                            /*
                             * Ignores unknown fields for future-proofing.
                             */
                            break;
                    }
                }
                catch (JsonContractException ex)
                {
                    // Reports the failure and moves on to the next field name, leaving the failed
                    // field unset in the builder.
                    ServiceTypesProxy.getInstance().exception(ex,
                            field +
                                    " failed to parse when parsing XRayLegacyFragment so we may drop this from the response " +
                                    "(if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }
    }
}
