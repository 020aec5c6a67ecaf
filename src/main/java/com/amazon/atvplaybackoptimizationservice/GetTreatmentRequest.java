/*
 * Models a treatment request whose single name string is required, and reads it from JSON as a
 * token stream or as a tree. Each public parse opens a trace around a private parseInternal, which
 * fills a Builder, checks that a name was found, then builds. Unlike the response types, name is a
 * plain String: a missing, null or unparseable name stops construction instead of yielding an
 * absent value.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GetTreatmentRequest {
  public final String name;

  private GetTreatmentRequest(final GetTreatmentRequest.Builder builder) {
    // build() fails with a NullPointerException carrying this message when the builder's name is
    // null, so no instance can exist without a name.
    name = Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
  }

  /**
   * Equality and hashCode depend only on name, compared by string content.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof GetTreatmentRequest)) {
      return false;
    }
    GetTreatmentRequest other = (GetTreatmentRequest) obj;
    return Objects.equal(name, other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("name", name)
      .toString();
  }

  /**
   * Fields are public so the parser and tests set them directly; each build() call reads the name
   * as it stands at that moment.
   */
  @VisibleForTesting
  @NotThreadSafe
  public static class Builder {
    public String name;

    public GetTreatmentRequest build() {
      return new GetTreatmentRequest(this);
    }
  }

  public static class Parser extends JacksonJsonParserBase<GetTreatmentRequest> {

    private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;

    public Parser(@Nonnull final ObjectMapper objectMapper) {
      super(objectMapper);
    }

    @Nonnull
    private GetTreatmentRequest parseInternal(@Nonnull final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new Builder();
      // The parser must already sit on the object's opening brace.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jParser.getCurrentToken(), jParser);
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
                // A JSON null assigns null here, which the check after the loop then catches; a
                // later duplicate key overwrites an earlier one.
                builder.name = (currentToken == JsonToken.VALUE_NULL) ? null : stringParser.parse(jParser);
                break;
              }
              default:
                // Unknown keys are skipped; for an object or array value skipChildren jumps to its
                // matching close so nested keys are not read as this object's.
                jParser.skipChildren();
            }
          } catch (final JsonContractException jce) {
            // A rejected value such as an object is logged and skipped, leaving name null unless
            // another name key follows.
            jParser.skipChildren();
            // handling the exception and still try to continue parsing
            ServiceTypesProxy.getInstance().exception(jce,
                    fieldName + " failed to parse when parsing GetTreatmentRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }
      // Checks the required name, with the parser and field name passed along, before build()
      // reaches the constructor's own null check. Example: both {"name":null} and {"other":"x"}
      // arrive here with name null.
      JsonParsingUtils.checkNotNull(builder.name, this, "name");
      return builder.build();
    }

    @Nonnull
    private GetTreatmentRequest parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
      JsonParsingUtils.throwIfNotObject(tree, "GetTreatmentRequest");
      final Builder builder = new Builder();
      final Iterator<String> names = tree.fieldNames();
      while (names.hasNext()) {
        final String fieldName = names.next();
        final JsonNode value = tree.get(fieldName);
        try {
          // Keys other than name are ignored, and no skipping is needed because the tree already
          // holds each value separately.
          switch (fieldName) {
            case "name": {
              builder.name = (value.isNull()) ? null : stringParser.parse(value);
              break;
            }
          }
        } catch (final JsonContractException jce) {
          // handling the exception and still try to continue parsing
          ServiceTypesProxy.getInstance().exception(jce,
                  fieldName + " failed to parse when parsing GetTreatmentRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      // Same required-name check as the stream path, so both input forms treat a missing name
      // alike.
      JsonParsingUtils.checkNotNull(builder.name, this, "name");
      return builder.build();
    }

    @Override
    @Nonnull
    public GetTreatmentRequest parse(@Nonnull final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
      // Closing the trace in finally keeps it balanced when the required-name check or a parse
      // error throws.
      Object traceContext = serviceTypesProxy.beginTrace("GetTreatmentRequest:Parse");
      try {
        return parseInternal(jParser);
      } finally {
        serviceTypesProxy.endTrace(traceContext);
      }
    }

    @Override
    @Nonnull
    public GetTreatmentRequest parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
      ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
      Object traceContext = serviceTypesProxy.beginTrace("GetTreatmentRequest:ParseTree");
      try {
        return parseInternal(tree);
      } finally {
        serviceTypesProxy.endTrace(traceContext);
      }
    }
  }
}
