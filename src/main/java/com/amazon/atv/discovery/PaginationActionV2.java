/*
 * Builds PaginationActionV2, which adds an optional pagination type to the shared pagination
 * action fields, from either a Jackson token stream or a JsonNode tree. Each parse creates a fresh
 * Builder and fills it from the recognised keys. It reports and skips any field whose value throws
 * JsonContractException, checks that api, type and version were set, and then builds. Equality,
 * hashing and toString combine the superclass results with paginationType.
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
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A variant of the {@link Action} object (V2) used to specify items or
 * widgets to be loaded to support a pagination request
 */
public class PaginationActionV2 extends PaginationActionBase {
  /**
   * Absent when the JSON had no paginationType key, held null, or its value threw
   * JsonContractException while parsing.
   */
  public final Optional<PaginationType> paginationType;

  /**
   * Reached only from Builder.build; the base constructor runs first and throws if api is null,
   * before paginationType is read.
   */
  private PaginationActionV2(final Builder builder) {
    super(builder);
    paginationType = Optional.fromNullable(builder.paginationType);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof PaginationActionV2)) {
      return false;
    }

    final PaginationActionV2 other = (PaginationActionV2)obj;
    // Two actions are equal only when both are PaginationActionV2, all inherited fields match and
    // the pagination types match, with absent counting as equal to absent.
    return super.equals(obj) &&
        Objects.equal(paginationType, other.paginationType);
  }

  @Override
  public int hashCode() {
    // Folds paginationType into the inherited hash, so equal actions hash alike.
    return Objects.hashCode(super.hashCode(), paginationType);
  }

  @Override
  public String toString() {
    // Nests the superclass string, which lists parameters, substitutionParameters and api, under
    // the key super.
    return MoreObjects.toStringHelper(this)
        .add("paginationType", paginationType)
        .add("super", super.toString())
        .toString();
  }

  /**
   * Child parsers are built once per Parser and shared by every parse call; only the Builder is
   * created per call.
   */
  public static class Parser extends JacksonJsonParserBase<PaginationActionV2> {
    private final EnumParser<ActionType> mActionTypeParser = EnumParser.newParser(ActionType.class);
    private final ListParser<SubstitutionParameter> mSubstitutionParameterListParser;
    private final MapParser<String, String> mStringMapParser;
    private final Analytics.Parser mAnalyticsParser;
    private final EnumParser<PaginationType> mPaginationTypeParser;
    private final SimpleParsers.StringParser mStringParser;

    public Parser(@Nonnull final ObjectMapper mapper) {
      super(mapper);

      mSubstitutionParameterListParser = ListParser.newParser(new SubstitutionParameter.Parser(mapper));
      mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
      mAnalyticsParser = new Analytics.Parser(mapper);
      mPaginationTypeParser = EnumParser.newParser(PaginationType.class);
      mStringParser = SimpleParsers.StringParser.INSTANCE;
    }

    /**
     * Parses the token stream into a strongly-typed object.
     */
    @Nonnull
    private PaginationActionV2 parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {

      final Builder builder = new Builder();

      // On the stream path, the current token must be START_OBJECT when this method is called.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      JsonToken tk = jp.nextToken();
      while (JsonValidator.isInsideObject(tk)) {
        if (tk == JsonToken.FIELD_NAME) {
          // Catch JsonContractException within the token stream parser. We want complete control to
          // determine whether the field was required (and so is the entire object invalid) or it was
          // an optional field to skip.
          final String fieldName = jp.getCurrentName();
          // Moves from the key onto its value, so parsedToken is the value's first token.
          tk = jp.nextToken();
          final JsonToken parsedToken = jp.getCurrentToken();
          try {
            switch (fieldName) {
              case "parameters": // from PaginationActionBase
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
              case "paginationType": // from PaginationActionV2
                // Unlike the required fields, a null or unparseable paginationType only leaves the
                // field unset, and the action is still built with an absent pagination type.
                builder.paginationType = parsedToken == JsonToken.VALUE_NULL ? null : mPaginationTypeParser.parse(jp);
                break;
              case "version": // from Action
                if (parsedToken == JsonToken.VALUE_NULL)  {
                  // Version is a primitive int, so null is rejected here; the catch below reports
                  // it, and the version check after the loop then rejects the object.
                  throw new JsonContractException("primitive field version can't be null");
                }
                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                break;

              default:
                // Skips the whole value of an unrecognised key, including any nested object or
                // array, so the next nextToken call lands on the following key.
                jp.skipChildren();
                break;
            }
          } catch (final JsonContractException jce) {
            // Discards the rest of a failed object or array value when the stream is still on its
            // start token, keeping the loop aligned on this object's keys.
            jp.skipChildren();
            // The failure is logged rather than rethrown, so optional fields such as text or
            // paginationType can fail without losing the action.
            ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PaginationActionV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }

        tk = jp.nextToken();
      }

      // Presence checks run after all keys are read; for example, an object with api and type set
      // but with version null is rejected at the version check.
      JsonParsingUtils.checkNotNull(builder.api, this, "api");
      JsonParsingUtils.checkNotNull(builder.type, this, "type");
      JsonParsingUtils.checkNotNull(builder.version, this, "version");

      return builder.build();
    }

    /**
     * Parses the JSON tree into a strongly-typed object.
     */
    @Nonnull
    private PaginationActionV2 parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
      // On the tree path, non-object nodes are rejected before any field is read.
      JsonParsingUtils.throwIfNotObject(jn, "PaginationActionV2");

      final Builder builder = new Builder();

      Iterator<String> fieldNames = jn.fieldNames();
      while (fieldNames.hasNext()) {
        final String fieldName = fieldNames.next();
        // Each value is a self-contained subtree, so a failed or unknown field needs no skipping
        // before the next key.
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
            case "paginationType": // from PaginationActionV2
              builder.paginationType = json.isNull() ? null : mPaginationTypeParser.parse(json);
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
          // The failure is reported and parsing continues, the same as on the stream path.
          ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing PaginationActionV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }

      // These are the same three required fields as on the stream path.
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
    public PaginationActionV2 parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
      // endTrace sits in finally, so the trace is closed even when parsing throws.
      final Object tracer = proxy.beginTrace("PaginationActionV2:Parse");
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
    public PaginationActionV2 parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
      final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
      final Object tracer = proxy.beginTrace("PaginationActionV2:ParseTree");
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
     * Left null when not set, which the constructor turns into an absent Optional.
     */
    public PaginationType paginationType;

    /**
     * Builds a PaginationActionV2.
     */
    public PaginationActionV2 build() {
      // Creates the action from the builder's current values; the base constructor throws
      // NullPointerException if api was never set.
      return new PaginationActionV2(this);
    }
  }
}
