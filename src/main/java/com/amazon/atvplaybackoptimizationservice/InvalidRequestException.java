/*
 * Holds the optional message of an invalid-request error reply and reads it from JSON as a token
 * stream or as a tree. It extends nothing, so it is a plain value object and not a Throwable. Each
 * public parse wraps a private parseInternal in a trace that closes in finally; both paths set the
 * Builder's message when they meet that key and then build. A missing key, a JSON null or a
 * message that fails to parse all leave the message absent, and a failure is reported through the
 * service proxy rather than thrown.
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

public class InvalidRequestException {
  public final Optional<String> message;

  private InvalidRequestException(final InvalidRequestException.Builder builder) {
    // message is never required; a null left in the builder becomes Optional.absent().
    message = Optional.fromNullable(builder.message);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof InvalidRequestException)) {
      return false;
    }
    InvalidRequestException other = (InvalidRequestException) obj;
    return Objects.equal(message, other.message);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(message);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("message", message)
      .toString();
  }

  /**
   * The field is public so the parser and tests set it directly; build() may be called repeatedly,
   * each time reading the current message.
   */
  @VisibleForTesting
  @NotThreadSafe
  public static class Builder {
    public String message;

    public InvalidRequestException build() {
      return new InvalidRequestException(this);
    }
  }

  public static class Parser extends JacksonJsonParserBase<InvalidRequestException> {

    private final SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;

    public Parser(@Nonnull final ObjectMapper objectMapper) {
      super(objectMapper);
    }

    @Nonnull
    private InvalidRequestException parseInternal(@Nonnull final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new Builder();
      // The parser must already be on the object's opening brace.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jParser.getCurrentToken(), jParser);
      // Loops until isInsideObject reports the object has ended. Example:
      // {"code":7,"message":"bad"} skips code through the default branch and keeps "bad".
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
              case "message": {
                // A JSON null stores null, which becomes absent; if message appears twice, the
                // second value overwrites the first.
                builder.message = (currentToken == JsonToken.VALUE_NULL) ? null : stringParser.parse(jParser);
                break;
              }
              default:
                // Any other key is skipped, with skipChildren jumping over object or array values
                // so their inner keys are not read at this level.
                jParser.skipChildren();
            }
          } catch (final JsonContractException jce) {
            // Puts the parser past an object or array value the string parser rejected so the loop
            // can resume at the next key; message keeps its earlier value.
            jParser.skipChildren();
            // handling the exception and still try to continue parsing
            ServiceTypesProxy.getInstance().exception(jce,
                    fieldName + " failed to parse when parsing InvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
          }
        }
      }
      return builder.build();
    }

    @Nonnull
    private InvalidRequestException parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
      // A tree that is not a JSON object is rejected before any field is read.
      JsonParsingUtils.throwIfNotObject(tree, "InvalidRequestException");
      final Builder builder = new Builder();
      final Iterator<String> names = tree.fieldNames();
      while (names.hasNext()) {
        final String fieldName = names.next();
        final JsonNode value = tree.get(fieldName);
        try {
          // Keys other than message fall through with no default, since tree values need no
          // skipping.
          switch (fieldName) {
            case "message": {
              builder.message = (value.isNull()) ? null : stringParser.parse(value);
              break;
            }
          }
        } catch (final JsonContractException jce) {
          // handling the exception and still try to continue parsing
          ServiceTypesProxy.getInstance().exception(jce,
                  fieldName + " failed to parse when parsing InvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing.");
        }
      }
      return builder.build();
    }

    @Override
    @Nonnull
    public InvalidRequestException parse(@Nonnull final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
      ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
      // endTrace in finally keeps the trace closed even when parsing throws.
      Object traceContext = serviceTypesProxy.beginTrace("InvalidRequestException:Parse");
      try {
        return parseInternal(jParser);
      } finally {
        serviceTypesProxy.endTrace(traceContext);
      }
    }

    @Override
    @Nonnull
    public InvalidRequestException parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
      ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
      // The tree path is traced under its own name, apart from the stream path.
      Object traceContext = serviceTypesProxy.beginTrace("InvalidRequestException:ParseTree");
      try {
        return parseInternal(tree);
      } finally {
        serviceTypesProxy.endTrace(traceContext);
      }
    }
  }
}
