/*
 * Wraps a single optional string, data, and reads it from JSON objects. The Parser builds a
 * Builder from either a streaming JsonParser or a JsonNode tree, and build() turns the builder's
 * nullable string into an immutable Optional. Both parse entry points run inside a trace opened
 * and closed through ServiceTypesProxy. A data value that fails to parse is reported and left
 * absent; other fields are ignored.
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

public class RawResponse {
  
        
  
  /**
   * Absent when "data" is missing or JSON null; present with the parsed string otherwise.
   */
  public final Optional<String> data;

  private RawResponse(Builder builder) {
    // fromNullable keeps the field non-null, using absent for a null builder value.
    data = Optional.fromNullable(builder.data);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof RawResponse)) {
      return false;
    }
    RawResponse obj = (RawResponse) other;
    // Equal when both data Optionals are absent or hold equal strings.
    return Objects.equal(data, obj.data);

  }

  @Override
  public int hashCode() {
  
    return Objects.hashCode(data);
  }
  
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("data", data)
        .toString();
  }
  
  @VisibleForTesting
  @NotThreadSafe
  public static class Builder {
    /**
     * Public so the parser can set it directly; build() reads it and leaves the builder unchanged.
     */
    public String data;
    public RawResponse build() {
      return new RawResponse(this);
    }
  }
  public static class Parser extends JacksonJsonParserBase<RawResponse> {
    private final SimpleParsers.StringParser mDataParser;
    
    public Parser(@Nonnull ObjectMapper mapper) {
      super(mapper);
      mDataParser = SimpleParsers.StringParser.INSTANCE;

    }
    
    @Nonnull
    private RawResponse parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
      RawResponse.Builder retVal = new RawResponse.Builder();
      // Requires the parser to be positioned on START_OBJECT; field reading starts from the token
      // after it.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
      
      JsonToken token = jp.nextToken();
      // Example: {"data":"abc","n":5} sets data to "abc". The scalar 5 under n needs no skipping,
      // and the next token closes the object.
      while (JsonValidator.isInsideObject(token)) {
        if (token == JsonToken.FIELD_NAME) {
          String name = jp.getCurrentName();
          // Steps onto the value so a JSON null can be recognised without calling the string
          // parser.
          jp.nextToken();
          JsonToken fieldValue = jp.getCurrentToken();
          try {
            switch (name) {
              case "data":
                // A repeated "data" field overwrites the earlier value.
                retVal.data = fieldValue == JsonToken.VALUE_NULL ? null : mDataParser.parse(jp);
                break;
              default:
                // For a nested object or array this advances to its closing token so the loop
                // continues at the next field name.
                jp.skipChildren();
                break;
            }
          } catch (JsonContractException e) {
            // Skips what remains of a failed container value, keeping the stream aligned for the
            // next field.
            jp.skipChildren();
            ServiceTypesProxy.getInstance().exception(e, name + " " +
                "failed to parse when parsing RawResponse so we may drop this from the response (if field was required). " +
                "Will try to continue parsing.");
          }
        }
        token =  jp.nextToken();
      }
      return retVal.build();
    }

    @Nonnull
    private RawResponse parseInternal(@Nonnull JsonNode jn) throws IOException, JsonContractException {
      // Tree fields are read by name, so no skipping is needed and unknown names are simply
      // ignored.
      JsonParsingUtils.throwIfNotObject(jn, "RawResponse");
      RawResponse.Builder retVal = new RawResponse.Builder();

      Iterator<String> jns = jn.fieldNames();
      while (jns.hasNext()) {
        String name = jns.next();
        JsonNode fieldValue = jn.get(name);
        try {
          switch (name) {
            case "data":
              retVal.data = fieldValue.isNull() ? null : mDataParser.parse(fieldValue);
              break;
            default:
              break;
          }
        } catch (JsonContractException e) {
          ServiceTypesProxy.getInstance().exception(e, name + " " +
                "failed to parse when parsing RawResponse so we may drop this from the response (if field was required). " +
                "Will try to continue parsing.");
        }
      }

      return retVal.build();
    }
    
    
        
    @Nonnull
    @Override
    public RawResponse parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException
    {
      ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
      // endTrace is in finally, so the trace ends on both return and exception.
      Object handle = stp.beginTrace("RawResponse:Parse");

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
    public RawResponse parse(@Nonnull JsonNode jn) throws IOException, JsonContractException
    {
      ServiceTypesProxy stp = ServiceTypesProxy.getInstance();
      // Distinct trace name for tree input, separate from the streaming path.
      Object handle = stp.beginTrace("RawResponse:ParseTree");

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
