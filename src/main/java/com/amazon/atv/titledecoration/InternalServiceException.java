/*
 * Holds an error payload with one optional message and reads it from JSON. The nested Parser
 * accepts either a streaming JsonParser or a JsonNode tree and fills a Builder from it. build()
 * then copies the builder's nullable message into an immutable Optional. Both public parse methods
 * run their work inside a trace started and ended through ServiceTypesProxy. A field whose value
 * fails to parse is logged and left unset, and parsing carries on instead of throwing.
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

public class InternalServiceException {
  
        
  
  /**
   * Provide more detailed information on the error.
   */
  public final Optional<String> message;

  private InternalServiceException(Builder builder) {
    // fromNullable turns a null builder value into Optional.absent(), so a builder that was never
    // given a message still builds.
    message = Optional.fromNullable(builder.message);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof InternalServiceException)) {
      return false;
    }
    InternalServiceException obj = (InternalServiceException) other;
    // Compares the Optionals, so two instances with absent messages are equal and present messages
    // match by string value.
    return Objects.equal(message, obj.message);

  }

  @Override
  public int hashCode() {
  
    // Hashes the one field that equals compares, so equal instances get equal hash codes.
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
     * The parser assigns this directly; each build() call reads its value at that moment into a
     * new instance.
     */
    public String message;
    public InternalServiceException build() {
      return new InternalServiceException(this);
    }
  }
  public static class Parser extends JacksonJsonParserBase<InternalServiceException> {
    private final SimpleParsers.StringParser msmessageParser;
    
    public Parser(@Nonnull ObjectMapper mapper) {
      super(mapper);
      msmessageParser = SimpleParsers.StringParser.INSTANCE;

    }
    
    @Nonnull
    private InternalServiceException parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      InternalServiceException.Builder retVal = new InternalServiceException.Builder();
      // The caller must leave the parser on the object's opening token; reading starts at the
      // token after it.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      
      JsonToken token = jp.nextToken();
      // Example: for {"message":"x","extra":{"a":1}} the loop parses "x" for message. It then
      // skips the extra object's value up to its END_OBJECT, after which nextToken yields the
      // outer END_OBJECT.
      while (JsonValidator.isInsideObject(token)) {
        if (token == JsonToken.FIELD_NAME) {
          String name = jp.getCurrentName();
          // Moves onto the field's value so the switch can test for JSON null before handing the
          // parser to the string parser.
          jp.nextToken();
          JsonToken fieldValue = jp.getCurrentToken();
          try {
            switch (name) {
              case "message":
                // If "message" appears twice, the later value overwrites the earlier one.
                retVal.message = fieldValue == JsonToken.VALUE_NULL ? null : msmessageParser.parse(jp);
                break;
              default:
                // For an object or array value this moves to its closing token, so the nextToken
                // at the loop's end lands on the next field name. For a scalar it does nothing.
                jp.skipChildren();
                break;
            }
          } catch (JsonContractException e) {
            // Moves past the rest of a failed object or array value so the next field is read
            // correctly. The field stays unset and the object is still built.
            jp.skipChildren();
            ServiceTypesProxy.getInstance().exception(e, name + " " +
                "failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). " +
                "Will try to continue parsing.");
          }
        }
        token =  jp.nextToken();
      }
      return retVal.build();
    }

    @Nonnull
    private InternalServiceException parseInternal(@Nonnull JsonNode jn) throws IOException, JsonContractException {
      // A tree gives random access to its fields, so unlike the streaming path no skipping is
      // needed and unknown names fall through the default case.
      JsonParsingUtils.throwIfNotObject(jn, "InternalServiceException");
      InternalServiceException.Builder retVal = new InternalServiceException.Builder();

      Iterator<String> jns = jn.fieldNames();
      while (jns.hasNext()) {
        String name = jns.next();
        JsonNode fieldValue = jn.get(name);
        try {
          switch (name) {
            case "message":
              retVal.message = fieldValue.isNull() ? null : msmessageParser.parse(fieldValue);
              break;
            default:
              break;
          }
        } catch (JsonContractException e) {
          ServiceTypesProxy.getInstance().exception(e, name + " " +
                "failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). " +
                "Will try to continue parsing.");
        }
      }

      return retVal.build();
    }
    
    
        
    @Nonnull
    @Override
    public InternalServiceException parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException
    {
      ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
      // The handle is ended in the finally block, so the trace closes whether parseInternal
      // returns or throws.
      Object handle = stp.beginTrace("InternalServiceException:Parse");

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
    public InternalServiceException parse(@Nonnull JsonNode jn) throws IOException, JsonContractException
    {
      ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
      // A separate trace name from the streaming parse keeps the two input forms apart in traces.
      Object handle = stp.beginTrace("InternalServiceException:ParseTree");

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
