/*
 * Turns a JSON object into an immutable PaginationAction, either by walking a Jackson token stream
 * or by reading a JsonNode tree. Both paths fill a fresh Builder key by key and turn a JSON null
 * into an unset field. They report and skip any field whose parse throws JsonContractException,
 * then check api, type and version before calling build. The class adds no fields of its own:
 * equality and hashing defer to PaginationActionBase, and its Builder only supplies build, which
 * hands itself to the private constructor.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A variant of the {@link Action} object used to fetch more data for pagination.
 */
public class PaginationAction extends PaginationActionBase {
  /**
   * Only Builder.build reaches this constructor, so every instance passes through
   * PaginationActionBase's constructor, which rejects a null api.
   */
  private PaginationAction(final Builder builder) {
    super(builder);
  }

  @Override
  public boolean equals(Object obj) {
    // Accepts only PaginationAction instances and then compares the inherited fields through
    // PaginationActionBase.equals, since this class has no fields of its own to compare.
    if (obj == this) {
      return true;
    } else if (!(obj instanceof PaginationAction)) {
      return false;
    }

    final PaginationAction other = (PaginationAction)obj;
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    // The result is 31 * 1 + super.hashCode(); for example, a base hash of 5 gives 36, so equal
    // instances still hash alike.
    final int prime = 31;
    int result = 1;
    result = prime * result + super.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // No fields are added to the helper, so this prints only the simple class name with empty
    // braces.
    return MoreObjects.toStringHelper(this).toString();
  }

  /**
   * One child parser per field type is created once and reused by every parse call; each call
   * builds its own Builder, so no parse state carries over between calls.
   */
  public static class Parser extends JacksonJsonParserBase<PaginationAction> {
    private final EnumParser<ActionType> mActionTypeParser = EnumParser.newParser(ActionType.class);
    private final ListParser<SubstitutionParameter> mSubstitutionParameterListParser;
    private final MapParser<String, String> mStringMapParser;
    private final Analytics.Parser mAnalyticsParser;
    private final SimpleParsers.StringParser mStringParser;

    public Parser(@Nonnull final ObjectMapper mapper) {
      super(mapper);

      mSubstitutionParameterListParser = ListParser.newParser(new SubstitutionParameter.Parser(mapper));
      // Keys and values of the parameters map both go through the shared string parser.
      mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
      mAnalyticsParser = new Analytics.Parser(mapper);
      mStringParser = SimpleParsers.StringParser.INSTANCE;
    }

    /**
     * Parses the token stream into a strongly-typed object.
     */
    @Nonnull
    private PaginationAction parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {

      final Builder builder = new Builder();

      // The caller must already have moved the stream onto the object's START_OBJECT token; any
      // other current token fails this check.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      JsonToken tk = jp.nextToken();
      // Each pass starts on one key; after its value is consumed, the nextToken call at the end of
      // the loop moves on to the next key or out of the object.
      while (JsonValidator.isInsideObject(tk)) {
        if (tk == JsonToken.FIELD_NAME) {
          // Catch JsonContractException within the token stream parser. We want complete control to
          // determine whether the field was required (and so is the entire object invalid) or it was
          // an optional field to skip.
          final String fieldName = jp.getCurrentName();
          // Steps from the key onto its value, so the null check and the child parsers see the
          // value rather than the name.
          tk = jp.nextToken();
          final JsonToken parsedToken = jp.getCurrentToken();
          try {
            switch (fieldName) {
              case "parameters": // from PaginationActionBase
                // A JSON null leaves the builder field null, which the base constructor wraps as
                // an absent Optional, the same result as a missing key.
                builder.parameters = parsedToken == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(jp);
                break;
              case "substitutionParameters": // from PaginationActionBase
                builder.substitutionParameters = parsedToken == JsonToken.VALUE_NULL ? null : mSubstitutionParameterListParser.parse(jp);
                break;
              case "text": // from Action
                builder.text = parsedToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                break;
              case "analytics": // from Action
                builder.analytics = parsedToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jp);
                break;
              case "api": // from PaginationActionBase
                builder.api = parsedToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                break;
              case "type": // from Action
                builder.type = parsedToken == JsonToken.VALUE_NULL ? null : mActionTypeParser.parse(jp);
                break;
              case "version": // from Action
                if (parsedToken == JsonToken.VALUE_NULL)  {
                  // Version is read as a primitive int, so null cannot be stored; this exception
                  // is caught below like any other field failure, leaving version unset for the
                  // check after the loop.
                  throw new JsonContractException("primitive field version can't be null");
                }
                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                break;

              default:
                // Unknown keys are skipped; skipChildren jumps over a nested object or array in
                // one step, so its inner keys are never read as keys of this object.
                jp.skipChildren();
                break;
            }
          } catch (final JsonContractException jce) {
            // If the failed value is an object or array and the stream still sits on its opening
            // token, this skips the rest of it, so the loop resumes at this object's next key.
            jp.skipChildren();
            // The failure is reported and parsing goes on; whether the whole object is rejected is
            // decided only by the required checks after the loop.
            ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PaginationAction so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }

        tk = jp.nextToken();
      }

      // These checks run only after every key has been read, so key order in the JSON does not
      // matter. A required field that was missing, null or failed above is rejected here; for
      // example, with "version": null the failure is reported first and the object then stops at
      // the version check.
      JsonParsingUtils.checkNotNull(builder.api, this, "api");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");

      return builder.build();
    }

    /**
     * Parses the JSON tree into a strongly-typed object.
     */
    @Nonnull
    private PaginationAction parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
      // The tree path needs no stream positioning; the node itself must be an object.
      JsonParsingUtils.throwIfNotObject(jn, "PaginationAction");

      final Builder builder = new Builder();

      // Each value is a separate subtree, so an unknown or failed field needs no skipping before
      // the next key is read.
      Iterator<String> fieldNames = jn.fieldNames();
      while (fieldNames.hasNext()) {
        final String fieldName = fieldNames.next();
        final JsonNode json = jn.get(fieldName);

        // Catch JsonContractException within the tree parser. We want complete control to
        // determine whether the field was required (and so is the entire object invalid) or it was
        // an optional field to skip.
        try {
          switch (fieldName) {
            case "parameters": // from PaginationActionBase
              builder.parameters = json.isNull() ? null : mStringMapParser.parse(json);
              break;
            case "substitutionParameters": // from PaginationActionBase
              builder.substitutionParameters = json.isNull() ? null : mSubstitutionParameterListParser.parse(json);
              break;
            case "text": // from Action
              builder.text = json.isNull() ? null : mStringParser.parse(json);
              break;
            case "analytics": // from Action
              builder.analytics = json.isNull() ? null : mAnalyticsParser.parse(json);
              break;
            case "api": // from PaginationActionBase
              builder.api = json.isNull() ? null : mStringParser.parse(json);
              break;
            case "type": // from Action
              builder.type = json.isNull() ? null : mActionTypeParser.parse(json);
              break;
            case "version": // from Action
              if (json.isNull())  {
                throw new JsonContractException("primitive field version can't be null");
              }
              builder.version = SimpleParsers.parsePrimitiveInt(json);
              break;

            default:

              break;
          }
        } catch (final JsonContractException jce) {
          ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PaginationAction so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }

      // The same required-field rule as the stream path applies here.
      JsonParsingUtils.checkNotNull(builder.api, this, "api");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");

      return builder.build();
    }

    /**
     * Parses the token stream into a strongly-typed object.
     */
    @Nonnull
    @Override
    public PaginationAction parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
      // The trace is ended in the finally block, so it is closed whether parsing returns or
      // throws.
      final Object tracer = proxy.beginTrace("PaginationAction:Parse");
      try {
        return parseInternal(jp);
      } finally {
        proxy.endTrace(tracer);
      }
    }

    /**
     * Parses the JSON tree into a strongly-typed object.
     */
    @Nonnull
    @Override
    public PaginationAction parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
      final Object tracer = proxy.beginTrace("PaginationAction:ParseTree");
      try {
        return parseInternal(jn);
      } finally {
        proxy.endTrace(tracer);
      }
    }

  }

  /**
   * Builder.
   */
  @VisibleForTesting
  @NotThreadSafe
  public static class Builder extends PaginationActionBase.Builder {
    /**
     * Builds a PaginationAction.
     */
    public PaginationAction build() {
      return new PaginationAction(this);
    }
  }
}
