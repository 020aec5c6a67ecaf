/*
 * Holds an error payload whose only content is an optional message, and reads it from JSON. Parser
 * fills a Builder from either a streaming JsonParser or a parsed JsonNode tree. build() wraps the
 * builder's nullable message in an immutable Optional. Each public parse call is bracketed by
 * beginTrace and endTrace on ServiceTypesProxy. Unknown fields are ignored, and a message that
 * fails to parse is reported there and left absent while the rest of the object is still read.
 */
package com.amazon.atv.titledecoration;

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

public class InvalidArgumentException {
  
        
  
  /**
   * Provide more detailed information on the error.
   */
  public final Optional<String> message;

  private InvalidArgumentException(Builder builder) {
    // A null message in the builder becomes Optional.absent(), never a null field.
    message = Optional.fromNullable(builder.message);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof InvalidArgumentException)) {
      return false;
    }
    InvalidArgumentException obj = (InvalidArgumentException) other;
    // Optional equality: both absent, or both present with equal strings.
    return Objects.equal(message, obj.message);

  }

  @Override
  public int hashCode() {
  
    // Uses the same single field as equals, keeping hashCode consistent with it.
    return Objects.hashCode(message);
  }
  
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("message", message)
        .toString();
  }
  
  @VisibleForTesting
  @NotThreadSafe
  public static class Builder {
    /**
     * Written by the parser and read once per build() call; the builder may be reused to build
     * several instances.
     */
    public String message;
    public InvalidArgumentException build() {
      return new InvalidArgumentException(this);
    }
  }
  public static class Parser extends JacksonJsonParserBase<InvalidArgumentException> {
    private final SimpleParsers.StringParser msmessageParser;
    
    public Parser(@Nonnull ObjectMapper mapper) {
      super(mapper);
      msmessageParser = SimpleParsers.StringParser.INSTANCE;

    }
    
    @Nonnull
    private InvalidArgumentException parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      InvalidArgumentException.Builder retVal = new InvalidArgumentException.Builder();
      // Precondition: the parser sits on the object's START_OBJECT token. The loop then reads from
      // the next token onward.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      
      JsonToken token = jp.nextToken();
      // Trace for {"message":null,"x":[1,2]}: message sees VALUE_NULL and stays null. x's
      // START_ARRAY is skipped to END_ARRAY, and the following token closes the object, giving an
      // absent message.
      while (JsonValidator.isInsideObject(token)) {
        if (token == JsonToken.FIELD_NAME) {
          String name = jp.getCurrentName();
          // Puts the parser on the value token, which is checked for VALUE_NULL before the string
          // parser reads it.
          jp.nextToken();
          JsonToken fieldValue = jp.getCurrentToken();
          try {
            switch (name) {
              case "message":
                // A later duplicate "message" field replaces any value set earlier.
                retVal.message = fieldValue == JsonToken.VALUE_NULL ? null : msmessageParser.parse(jp);
                break;
              default:
                // Skips a nested object or array as a whole so the next loop step lands on the
                // following field name; scalars need no skipping.
                jp.skipChildren();
                break;
            }
          } catch (JsonContractException e) {
            // Keeps the token stream aligned after a failed value so the remaining fields still
            // parse.
            jp.skipChildren();
            ServiceTypesProxy.getInstance().exception(e, name + " " +
                "failed to parse when parsing InvalidArgumentException so we may drop this from the response (if field was required). " +
                "Will try to continue parsing.");
          }
        }
        token =  jp.nextToken();
      }
      return retVal.build();
    }

    @Nonnull
    private InvalidArgumentException parseInternal(@Nonnull JsonNode jn) throws IOException, JsonContractException {
      // Fields are looked up by name in the tree, so no token skipping is needed on this path.
      JsonParsingUtils.throwIfNotObject(jn, "InvalidArgumentException");
      InvalidArgumentException.Builder retVal = new InvalidArgumentException.Builder();

      Iterator<String> jns = jn.fieldNames();
      while (jns.hasNext()) {
        String name = jns.next();
        JsonNode fieldValue = jn.get(name);
        try {
          switch (name) {
            case "message":
              // JSON null maps to a null builder value, which build() turns into an absent
              // Optional.
              retVal.message = fieldValue.isNull() ? null : msmessageParser.parse(fieldValue);
              break;
            default:
              break;
          }
        } catch (JsonContractException e) {
          ServiceTypesProxy.getInstance().exception(e, name + " " +
                "failed to parse when parsing InvalidArgumentException so we may drop this from the response (if field was required). " +
                "Will try to continue parsing.");
        }
      }

      return retVal.build();
    }
    
    
        
    @Nonnull
    @Override
    public InvalidArgumentException parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException
    {
      ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
      // endTrace runs in finally, so the trace is closed even when parsing throws.
      Object handle = stp.beginTrace("InvalidArgumentException:Parse");

      try
      {
        return parseInternal(jp);
      }
      finally
      {
        stp.endTrace(handle);
      }
    }

    @Nonnull
    @Override
    public InvalidArgumentException parse(@Nonnull JsonNode jn) throws IOException, JsonContractException
    {
      ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
      // Tree parsing is traced under its own name, distinct from streaming parsing.
      Object handle = stp.beginTrace("InvalidArgumentException:ParseTree");

      try
      {
        return parseInternal(jn);
      }
      finally
      {
        stp.endTrace(handle);
      }
    }
    
    
  }
}
