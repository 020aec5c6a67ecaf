/*
 * Immutable X-Ray fragment that adds a string-to-string parameters map to the fields of
 * XRayFragmentBase, with a mutable Builder, a JSON Generator and a Parser. Parser reads either a
 * streaming JsonParser or a JsonNode tree into a Builder. It logs and continues past fields that
 * fail to parse, then requires parameters and version before build(). The Generator writes
 * parameters into an object the caller has already opened, plus url and pollingInterval when the
 * value is an XRayLiveSwiftFragment. Builders are single-use scratch objects and not thread safe;
 * the built fragment does not change.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapGenerator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class XRaySwiftFragment extends XRayFragmentBase {

    /**
     * Never null after construction; the constructor rejects a builder whose parameters map is
     * unset.
     */
    public final ImmutableMap<String,String> parameters;

    protected XRaySwiftFragment(final Builder builder) {
        super(builder);
        // Guava checkNotNull throws NullPointerException with this message, so build() fails at
        // once instead of producing a fragment with a null map.
        this.parameters = Preconditions.checkNotNull(builder.parameters, "Unexpected null field: parameters");
    }

  @Override
  public boolean equals(final Object other) {
    // Identity returns true at once; otherwise the instanceof test admits subclass instances, and
    // equality then needs both the base-class fields (via super.equals) and the parameters maps to
    // match.
    if (other != this) {
      if (!(other instanceof XRaySwiftFragment)) {
        return false;
      }

      final XRaySwiftFragment that = (XRaySwiftFragment) other;
      return super.equals(other)
          && Objects.equal(this.parameters, that.parameters)
          ;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Mixes in super.hashCode() so fragments that equals treats as equal, base fields included,
    // also hash the same.
    return Objects.hashCode(super.hashCode(), this.parameters);
  }

  @Override
  public String toString() {
    // Only parameters is printed; fields held by XRayFragmentBase do not appear in this string.
    return MoreObjects.toStringHelper(this)
        .add("parameters", this.parameters)
        .toString();
  }

  @SuppressWarnings("JavadocReference")
    @VisibleForTesting
  @NotThreadSafe
  public static class Builder extends XRayFragmentBase.Builder {

    /**
     * Must be set before build(), or the constructor throws; Parser leaves it null when the JSON
     * field is missing, explicitly null or fails to parse, and its post-loop check rejects that
     * first.
     */
    public ImmutableMap<String,String> parameters;

    public XRaySwiftFragment build() {
      return new XRaySwiftFragment(this);
    }
  }

    public static class Generator extends com.amazon.avod.xray.XRayFragmentBase.Generator {

        private final MapGenerator<String,String> mXRayParameterMapGenerator
            = MapGenerator.newGenerator(String.class, SimpleGenerators.StringGenerator.INSTANCE);

        public void writeFields(@Nonnull final XRaySwiftFragment value,
                                @Nonnull final JsonGenerator jgen) throws IOException {
            // Only field names and values are written, so the caller must already have started the
            // JSON object and must close it afterwards.
            jgen.writeFieldName("parameters");
            mXRayParameterMapGenerator.generate(value.parameters, jgen);
            // XRayLiveSwiftFragment has no generator of its own (its Generator name resolves to
            // this class), so its url and pollingInterval are written here; liveFragmentMap is
            // optional and left out.
            if (value instanceof XRayLiveSwiftFragment) {
                final XRayLiveSwiftFragment live = (XRayLiveSwiftFragment) value;
                jgen.writeFieldName("url");
                SimpleGenerators.StringGenerator.INSTANCE.generate(live.url, jgen);
                jgen.writeFieldName("pollingInterval");
                SimpleGenerators.LongGenerator.INSTANCE.generate(live.pollingInterval, jgen);
            }
        }
    }

    public static class Parser extends JacksonJsonParserBase<XRaySwiftFragment> {

        private final MapParser<String,String> mXRayParameterMapParser
            = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);

        /**
         * Fills the version field inherited from XRayFragmentBase.Builder.
         */
        private final EnumParser<FragmentVersion> mFragmentVersionParser = EnumParser.newParser(FragmentVersion.class);

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }


        @Nonnull
        private XRaySwiftFragment parseInternal(@Nonnull final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the parser must already sit on this object's START_OBJECT token, not
            // before it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            JsonToken tok = p.nextToken();
            while (JsonValidator.isInsideObject(tok)) {
                if (tok == JsonToken.FIELD_NAME) {
                    final String fieldName = p.getCurrentName();
                    // Moves from the field name onto its value, so each branch below sees the
                    // value token in tok with the parser positioned on it.
                    p.nextToken();
                    tok = p.getCurrentToken();
                    try {
                        switch (fieldName) {
                                case "parameters":
                                    // A JSON null stores null instead of calling the map parser,
                                    // and the post-loop check then rejects it; if the key appears
                                    // twice, the later value overwrites the earlier one.
                                    builder.parameters = tok == JsonToken.VALUE_NULL ? null : mXRayParameterMapParser.parse(p);
                                    break;
                                case "version":
                                    builder.version = tok == JsonToken.VALUE_NULL ? null : mFragmentVersionParser.parse(p);
                                    break;
                            default:
                                // Unknown fields are stepped over whole: for "extra":[1,2]
                                // skipChildren jumps to the closing ], and the nextToken at the
                                // loop end then lands on the following field name.
                                p.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        // A failed field is logged and dropped instead of aborting the whole
                        // object; skipChildren steps over the rest of the value when the parser
                        // still sits on its opening token, so the loop resumes at the next field.
                        p.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing XRaySwiftFragment "
                                            + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                tok = p.nextToken();
            }

            // Runs after the loop so a required field that was absent, null or logged as failed
            // above is still rejected here before build().
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        @Nonnull
        private XRaySwiftFragment parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Tree counterpart of the streaming parse with the same field rules; unknown names
            // need no skipping because the value is already in memory, so they just fall through
            // the switch.
            JsonParsingUtils.throwIfNotObject(node, "XRaySwiftFragment");
            final Builder builder = new Builder();

            final Iterator<String> it = node.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode value = node.get(fieldName);
                try {
                    switch (fieldName) {
                    case "parameters":
                        builder.parameters = value.isNull() ? null : mXRayParameterMapParser.parse(value);
                        break;
                    case "version":
                        builder.version = value.isNull() ? null : mFragmentVersionParser.parse(value);
                        break;
                    }
                } catch (JsonContractException ex) {
                    // No skipChildren here: the tree is not a token stream, so moving on is just
                    // the next iterator step.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing XRaySwiftFragment "
                                            + "so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }


        @Nonnull
        @Override
        public XRaySwiftFragment parse(@Nonnull final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object trace = serviceTypesProxy.beginTrace("XRaySwiftFragment:Parse");
            try {
                // The finally block ends the trace whether parseInternal returns or throws, so
                // every beginTrace is paired with endTrace.
                return parseInternal(p);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public XRaySwiftFragment parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // A separate trace name keeps tree parsing distinct from streaming parsing in the
            // trace output.
            Object trace = serviceTypesProxy.beginTrace("XRaySwiftFragment:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }
    }
}
