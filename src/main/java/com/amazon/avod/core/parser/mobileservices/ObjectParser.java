package com.amazon.avod.core.parser.mobileservices;

import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Optional;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Declares the base contract for {@link DataParser} implementations that parse JSON objects.
 * Fields are parsed based on implementations of the {@link #getParser(String)} and
 * {@link DataParser#parse(JsonParser, Object)} method.
 *
 * @param <T> the internal type that fields will be written in to.
 */
public abstract class ObjectParser<T> implements DataParser<T> {

  /**
   * @return the parser for the given field name, or absent if the field is not handled
   */
  @Nonnull
  protected abstract Optional<DataParser<T>> getParser(@Nonnull String fieldName);

  /**
   * Reads fields until JsonValidator reports the object has ended. The loop advances once after
   * each sub-parser, so a sub-parser must leave the parser on the last token of its value, or the
   * next field name is missed.
   */
  @Override
  public void parse(@Nonnull final JsonParser json, @Nonnull final T objectToBuild) throws IOException {
    // A null value has no fields to parse
    if (json.getCurrentToken() == JsonToken.VALUE_NULL) {
      return;
    }

    for (JsonToken token = json.getCurrentToken(); JsonValidator.isInsideObject(token); token = json.nextToken()) {
      if (token == JsonToken.FIELD_NAME) {
        // getParser always receives an interned field name.
        final Optional<DataParser<T>> subParser = this.getParser(json.getCurrentName().intern());
        if (subParser.isPresent()) {
          subParser.get().parse(json, objectToBuild);
        } else {
          /*
           * This code will pass all fields that we do not have parsers for. This allows the API
           * to send new fields and not break this client code.
           */
          json.nextToken();
          // Steps onto the unhandled field's value and skips it, whether it is a nested object, an
          // array or a scalar.
          json.skipChildren();
        }
      }
    }
  }

}
