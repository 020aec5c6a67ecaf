/*
 * Models a policy reply holding an optional name and payload string, and reads it from JSON either
 * as a token stream or as an already-built tree. Each public parse opens a trace, delegates to the
 * matching parseInternal, and closes the trace in a finally block. Both internal paths fill a
 * mutable Builder and call build(), so a missing key, a JSON null and a value that failed to parse
 * all end up as an absent Optional. A value that fails to parse is reported through the service
 * proxy, and parsing goes on with the next field.
 */
package com.amazon.atvplaybackoptimizationservice;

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
import javax.annotation.concurrent.NotThreadSafe;

public class GetPolicyResponse {
  public final Optional<String> name;
  public final Optional<String> payload;

  /**
   * Nulls left in the builder become Optional.absent(); neither field is required, so build()
   * never fails for lack of data.
   */
  private GetPolicyResponse(final GetPolicyResponse.Builder builder) {
    name = Optional.fromNullable(builder.name);
    payload = Optional.fromNullable(builder.payload);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof GetPolicyResponse)) {
      return false;
    }
    GetPolicyResponse other = (GetPolicyResponse) obj;
    return Objects.equal(name, other.name)
        && Objects.equal(payload, other.payload);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, payload);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("name", name)
      .add("payload", payload)
      .toString();
  }

  /**
   * The fields are public so the parser and tests can set them directly; Strings are immutable, so
   * later writes to a builder do not change objects already built from it.
   */
  @VisibleForTesting
  @NotThreadSafe
  public static class Builder {
    public String name;
    public String payload;

    public GetPolicyResponse build() {
      return new GetPolicyResponse(this);
    }
  }

  public static class Parser extends JacksonJsonParserBase<GetPolicyResponse> {

    private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;

    public Parser(@Nonnull final ObjectMapper objectMapper) {
      super(objectMapper);
    }

    @Nonnull
    private GetPolicyResponse parseInternal(@Nonnull final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new Builder();
      // The caller must have positioned the parser on the object's opening brace; nothing here
      // advances to it.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jParser.getCurrentToken(), jParser);
      // Walks tokens until isInsideObject reports the object has ended, and the step's nextToken
      // moves from a consumed value to the next key. Example:
      // {"name":"a","extra":{"x":1},"payload":null} gives name "a", skips the nested object whole
      // and leaves payload absent.
      for (JsonToken currentToken = jParser.nextToken(); JsonValidator.isInsideObject(currentToken);
          currentToken = jParser.nextToken()) {
        if (currentToken == JsonToken.FIELD_NAME) {
          final String fieldName = jParser.getCurrentName();

          // advance the parser to the value token
          currentToken = jParser.nextToken();

          // Check if the value token is NULL
          currentToken = jParser.getCurrentToken();
          try {
            switch (fieldName) {
              case "name": {
                // A JSON null leaves the field null, which build() turns into an absent Optional;
                // a repeated key overwrites, so its last occurrence wins.
                builder.name = (currentToken == JsonToken.VALUE_NULL) ? null : stringParser.parse(jParser);
                break;
              }
              case "payload": {
                builder.payload = (currentToken == JsonToken.VALUE_NULL) ? null : stringParser.parse(jParser);
                break;
              }
              default:
                // Unknown keys are ignored; skipChildren jumps over an object or array value so
                // its inner keys are not read as this object's, and does nothing for a scalar.
                jParser.skipChildren();
            }
          } catch (final JsonContractException jce) {
            // Moves past an object or array value that the string parser rejected so the loop
            // resumes at the next key; the field keeps whatever it held before.
            jParser.skipChildren();
            // handling the exception and still try to continue parsing
            ServiceTypesProxy.getInstance().exception(jce,
                    fieldName + " failed to parse when parsing GetPolicyResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }
      return builder.build();
    }

    @Nonnull
    private GetPolicyResponse parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
      // Unlike the stream path, unknown keys fall through the switch with no default and need no
      // skipping, since each value is a separate subtree.
      JsonParsingUtils.throwIfNotObject(tree, "GetPolicyResponse");
      final Builder builder = new Builder();
      final Iterator<String> names = tree.fieldNames();
      while (names.hasNext()) {
        final String fieldName = names.next();
        final JsonNode value = tree.get(fieldName);
        try {
          switch (fieldName) {
            case "name": {
              builder.name = (value.isNull()) ? null : stringParser.parse(value);
              break;
            }
            case "payload": {
              builder.payload = (value.isNull()) ? null : stringParser.parse(value);
              break;
            }
          }
        } catch (final JsonContractException jce) {
          // handling the exception and still try to continue parsing
          ServiceTypesProxy.getInstance().exception(jce,
                  fieldName + " failed to parse when parsing GetPolicyResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      return builder.build();
    }

    @Override
    @Nonnull
    public GetPolicyResponse parse(@Nonnull final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
      // endTrace runs in finally, so the trace is closed even when parsing throws.
      Object traceContext = serviceTypesProxy.beginTrace("GetPolicyResponse:Parse");
      try {
        return parseInternal(jParser);
      } finally {
        serviceTypesProxy.endTrace(traceContext);
      }
    }

    @Override
    @Nonnull
    public GetPolicyResponse parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
      ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
      // The tree path uses its own trace name, so the two input forms can be told apart.
      Object traceContext = serviceTypesProxy.beginTrace("GetPolicyResponse:ParseTree");
      try {
        return parseInternal(tree);
      } finally {
        serviceTypesProxy.endTrace(traceContext);
      }
    }
  }
}
