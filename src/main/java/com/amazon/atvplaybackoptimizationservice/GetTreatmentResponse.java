/*
 * Models a treatment reply holding an optional payload and name string, and reads it from JSON
 * either as a token stream or as a tree. Each public parse wraps the matching parseInternal in a
 * trace that is closed in finally. Both internal paths set Builder fields as keys are met and then
 * build, so a missing key, a JSON null and a value that failed to parse all become an absent
 * Optional. A value that fails to parse is reported through the service proxy and does not stop
 * the remaining fields from being read.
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

public class GetTreatmentResponse {
  public final Optional<String> payload;
  public final Optional<String> name;

  /**
   * No field is required; nulls in the builder become Optional.absent(), so build() always
   * succeeds.
   */
  private GetTreatmentResponse(final GetTreatmentResponse.Builder builder) {
    payload = Optional.fromNullable(builder.payload);
    name = Optional.fromNullable(builder.name);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof GetTreatmentResponse)) {
      return false;
    }
    GetTreatmentResponse other = (GetTreatmentResponse) obj;
    return Objects.equal(payload, other.payload)
        && Objects.equal(name, other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(payload, name);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("payload", payload)
      .add("name", name)
      .toString();
  }

  /**
   * Fields are public so the parser and tests set them directly; built objects keep the String
   * references they were given, and later writes to the builder do not reach them.
   */
  @VisibleForTesting
  @NotThreadSafe
  public static class Builder {
    public String payload;
    public String name;

    public GetTreatmentResponse build() {
      return new GetTreatmentResponse(this);
    }
  }

  public static class Parser extends JacksonJsonParserBase<GetTreatmentResponse> {

    private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;

    public Parser(@Nonnull final ObjectMapper objectMapper) {
      super(objectMapper);
    }

    @Nonnull
    private GetTreatmentResponse parseInternal(@Nonnull final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new Builder();
      // The parser must already be on the object's opening brace; this method does not advance to
      // it.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jParser.getCurrentToken(), jParser);
      // Loops until isInsideObject reports the end of the object. Example:
      // {"payload":"p","name":null,"x":[1,2]} gives payload "p", an absent name, and the array
      // skipped whole by the default branch.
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
              case "payload": {
                // A JSON null stores null, later absent; with a repeated key the last value wins
                // because each occurrence overwrites the builder field.
                builder.payload = (currentToken == JsonToken.VALUE_NULL) ? null : stringParser.parse(jParser);
                break;
              }
              case "name": {
                builder.name = (currentToken == JsonToken.VALUE_NULL) ? null : stringParser.parse(jParser);
                break;
              }
              default:
                // skipChildren moves past an object or array value of an unknown key so its
                // contents are not taken for this object's keys; for a scalar it does nothing.
                jParser.skipChildren();
            }
          } catch (final JsonContractException jce) {
            // After a rejected object or array value, this puts the parser at the value's end so
            // the loop continues with the next key; the field keeps its earlier value.
            jParser.skipChildren();
            // handling the exception and still try to continue parsing
            ServiceTypesProxy.getInstance().exception(jce,
                    fieldName + " failed to parse when parsing GetTreatmentResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }
      return builder.build();
    }

    @Nonnull
    private GetTreatmentResponse parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
      // A tree that is not a JSON object is rejected here, before the builder is created or any
      // field is read.
      JsonParsingUtils.throwIfNotObject(tree, "GetTreatmentResponse");
      final Builder builder = new Builder();
      final Iterator<String> names = tree.fieldNames();
      while (names.hasNext()) {
        final String fieldName = names.next();
        final JsonNode value = tree.get(fieldName);
        try {
          // Keys other than payload and name fall through with no default, because tree values
          // need no skipping.
          switch (fieldName) {
            case "payload": {
              builder.payload = (value.isNull()) ? null : stringParser.parse(value);
              break;
            }
            case "name": {
              builder.name = (value.isNull()) ? null : stringParser.parse(value);
              break;
            }
          }
        } catch (final JsonContractException jce) {
          // handling the exception and still try to continue parsing
          ServiceTypesProxy.getInstance().exception(jce,
                  fieldName + " failed to parse when parsing GetTreatmentResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      return builder.build();
    }

    @Override
    @Nonnull
    public GetTreatmentResponse parse(@Nonnull final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
      // endTrace runs in finally, so the trace closes whether parsing returns or throws.
      Object traceContext = serviceTypesProxy.beginTrace("GetTreatmentResponse:Parse");
      try {
        return parseInternal(jParser);
      } finally {
        serviceTypesProxy.endTrace(traceContext);
      }
    }

    @Override
    @Nonnull
    public GetTreatmentResponse parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
      ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
      // The tree path uses a separate trace name from the stream path.
      Object traceContext = serviceTypesProxy.beginTrace("GetTreatmentResponse:ParseTree");
      try {
        return parseInternal(tree);
      } finally {
        serviceTypesProxy.endTrace(traceContext);
      }
    }
  }
}
