/*
 * Reads an error object with an optional message from JSON into a DecorationException subclass
 * whose state lives in the base class. Its Builder extends the base builder, which holds the
 * message field the parser fills, and build() passes it to the base constructor. The Parser
 * accepts a streaming JsonParser or a JsonNode tree. Each public parse call runs inside a trace
 * begun and ended through ServiceTypesProxy. A message value that fails to parse is reported and
 * skipped, so the object is still returned without it.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class UnknownDecorationSchemeException extends DecorationException {
  


  private UnknownDecorationSchemeException(Builder builder)
  {
    // All state is set by the base constructor from the builder; this class adds no fields.
    super(builder);
  }

  @Override
  public boolean equals(Object other)
  {
    if (other == this)
    {
      return true;
    }
    // Rejects objects that are not this type even if they are other DecorationException instances;
    // otherwise equality is left to the base class.
    if (!(other instanceof UnknownDecorationSchemeException))
    {
      return false;
    }
    UnknownDecorationSchemeException obj = (UnknownDecorationSchemeException) other;
    return super.equals(other);
  }


  @Override
  public int hashCode()
  {
    // Wraps the base hash code, so instances the base equals treats as equal still hash alike.
    return Objects.hashCode(super.hashCode());
  }

  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper(this).toString();
  }
  
  @VisibleForTesting
  @NotThreadSafe
  public static class Builder extends DecorationException.Builder
  {
    @Override
    public UnknownDecorationSchemeException build()
    {
      // Covariant override, so callers building through this builder get this subclass rather than
      // the base type.
      return new UnknownDecorationSchemeException(this);
    }
  }
  public static class Parser extends JacksonJsonParserBase<UnknownDecorationSchemeException>
  {
    private final SimpleParsers.StringParser mmessageParser;
    public Parser(@Nonnull ObjectMapper mapper)
    {
      super(mapper);
      mmessageParser = SimpleParsers.StringParser.INSTANCE;
    }
    
    @Nonnull
    private UnknownDecorationSchemeException parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException
    {
      UnknownDecorationSchemeException.Builder retVal = new UnknownDecorationSchemeException.Builder();
      // Precondition: the parser is on the object's START_OBJECT; reading continues from the
      // following token.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      JsonToken token = jp.nextToken();
      // Example: {"message":"m","extra":{"k":[1]}} sets message to "m". It skips the whole extra
      // object to its END_OBJECT, and the next token closes the outer object.
      while (JsonValidator.isInsideObject(token))
      {
        if (token == JsonToken.FIELD_NAME)
        {
          String name = jp.getCurrentName();
          // Moves onto the value token so JSON null is detected before the string parser is
          // called.
          jp.nextToken();
          JsonToken fieldValue = jp.getCurrentToken();
          try
          {
            switch (name)
            {
              case "message":
                // The message field is inherited from the base builder; a later duplicate key
                // overwrites an earlier one.
                retVal.message = fieldValue == JsonToken.VALUE_NULL ? null : mmessageParser.parse(jp);
                break;
              default:
                // Skips nested objects or arrays in full so the loop resumes on the next field
                // name.
                jp.skipChildren();
                break;
            }
          }
          catch (JsonContractException e)
          {
            // Realigns the stream past a failed container value; the field stays unset and parsing
            // continues.
            jp.skipChildren();
            ServiceTypesProxy.getInstance().exception(e, name + " " +
                "failed to parse when parsing UnknownDecorationSchemeException so we may drop this from the response (if field was required). " +
                "Will try to continue parsing.");
          }
        }
        token =  jp.nextToken();
      }
      return retVal.build();
    }

    @Nonnull
    private UnknownDecorationSchemeException parseInternal(@Nonnull JsonNode jn) throws IOException, JsonContractException
    {
      // Field values are fetched by name from the tree, so this path never needs to skip tokens.
      JsonParsingUtils.throwIfNotObject(jn, "UnknownDecorationSchemeException");
      UnknownDecorationSchemeException.Builder retVal = new UnknownDecorationSchemeException.Builder();
      Iterator<String> jns = jn.fieldNames();
      while (jns.hasNext())
      {
        String name = jns.next();
        JsonNode fieldValue = jn.get(name);
        try
        {
          switch (name)
          {
            case "message":
              // JSON null leaves the builder's message null, the same result as a missing field.
              retVal.message = fieldValue.isNull() ? null : mmessageParser.parse(fieldValue);
              break;
            default:
              break;
          }
        }
        catch (JsonContractException e)
        {
          ServiceTypesProxy.getInstance().exception(e, name + " " +
                "failed to parse when parsing UnknownDecorationSchemeException so we may drop this from the response (if field was required). " +
                "Will try to continue parsing.");
        }
      }

      return retVal.build();
    }
        
    @Nonnull
    @Override
    public UnknownDecorationSchemeException parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException
    {
      ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
      // The finally block ends this trace whether parseInternal returns or throws.
      Object handle = stp.beginTrace("UnknownDecorationSchemeException:Parse");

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
    public UnknownDecorationSchemeException parse(@Nonnull JsonNode jn) throws IOException, JsonContractException
    {
      ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
      // Tree input gets its own trace name, separate from streaming input.
      Object handle = stp.beginTrace("UnknownDecorationSchemeException:ParseTree");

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
