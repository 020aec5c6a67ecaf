/*
 * Immutable value describing a cache refresh: a required event type and update policy, plus an
 * optional list of qualifier strings. Values are collected in the mutable Builder and then frozen
 * by the private constructor, which rejects a null event type or policy and wraps the qualifiers
 * in a Guava Optional. The nested Parser fills a Builder from either a streaming JsonParser or a
 * JsonNode tree. It reports each field that fails to parse and keeps going, then requires both
 * mandatory fields before building. Both parse entry points wrap their work in a trace that is
 * begun and ended through ServiceTypesProxy.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class CacheRefreshEvent {

  /** The type of cache refresh event triggered. */
  public final EventType eventType;

  /** 
   * An optional set of strings to determine a specific event item for the cache 
   * to be refreshed.
   */
  public final Optional<ImmutableList<String>> qualifiers;

  /** The update policy for the cache refresh event. */
  public final UpdatePolicyType updatePolicy;
  
  /**
   * Mutable holder with public fields that the Parser assigns one at a time; a field left null
   * means the key was absent, JSON null or failed to parse. build() may be called more than once,
   * and each call makes a new instance from the current field values.
   */
  @VisibleForTesting
  @NotThreadSafe
  public static class Builder {
    	  
    public EventType eventType;
    public ImmutableList<String> qualifiers;
    public UpdatePolicyType updatePolicy;

    /** @return A new model instance built based on the mutated state of this builder. */
    @Nonnull
    public CacheRefreshEvent build()
    {
      return new CacheRefreshEvent(this);
    }
  }
  
  /** @param builder Values to be assigned to the created instance. */
  private CacheRefreshEvent(@Nonnull final Builder builder)
  {
	// A null eventType or updatePolicy fails here with a NullPointerException carrying the message
	// shown, so both must be set before build(). A null qualifiers list instead becomes
	// Optional.absent().
	this.eventType = Preconditions.checkNotNull(builder.eventType, "Unexpected null field: eventType");
    this.qualifiers = Optional.fromNullable(builder.qualifiers);
    this.updatePolicy = Preconditions.checkNotNull(builder.updatePolicy, "Unexpected null field: updatePolicy");
  }

  /**
   * Two events are equal when all three fields match; two absent qualifiers are equal, and present
   * lists are compared element by element in order.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this){
      return true;
    }
    if (!(obj instanceof CacheRefreshEvent)) {
      return false;
    }
    CacheRefreshEvent that = (CacheRefreshEvent)obj;

    return Objects.equal(this.eventType, that.eventType)
      && Objects.equal(this.qualifiers, that.qualifiers)
      && Objects.equal(this.updatePolicy, that.updatePolicy);
  }
  
  /**
   * Hashes exactly the fields that equals compares, so equal events always share a hash code.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(
                eventType, 
                qualifiers, 
                updatePolicy);
  }
  
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("eventType", eventType)
      .add("qualifiers", qualifiers)
      .add("updatePolicy", updatePolicy)
      .toString();
  }

  /** Used to parse from JSON. */
  public static class Parser extends JacksonJsonParserBase<CacheRefreshEvent> {
	/**
	 * Sub-parsers are created once per Parser and reused by both parse paths on every call.
	 */
	private final EnumParser<UpdatePolicyType> mUpdatePolicyTypeParser;
	private final ListParser<String> mStringListParser;
	private final EnumParser<EventType> mEventTypeParser;

    /** Constructor for initialization. */
    public Parser(@Nonnull final ObjectMapper objectMapper) {
      super(objectMapper);
      mUpdatePolicyTypeParser = EnumParser.newParser(UpdatePolicyType.class);
      mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
      mEventTypeParser = EnumParser.newParser(EventType.class);
    }
    
    @Nonnull
    private CacheRefreshEvent parseInternal(@Nonnull final JsonParser parser)
        throws IOException, JsonParseException, JsonContractException {
      final Builder builder = new CacheRefreshEvent.Builder();
      // The caller must leave the parser on the object's opening START_OBJECT token; the first
      // nextToken below then moves to the first field name.
      JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
      for (JsonToken token = parser.nextToken(); 
          JsonValidator.isInsideObject(token);
          token = parser.nextToken()) {
        // Only field names are acted on. Each branch consumes the value that follows, so the
        // loop's next nextToken lands on the next field name or on the end of the object.
        if (token == JsonToken.FIELD_NAME) {
          String identifier = parser.getCurrentName();
          parser.nextToken();
          final JsonToken parserToken = parser.getCurrentToken();
          try {
            switch (identifier) {
              case "updatePolicy":
                  // A JSON null leaves the field null without calling the enum parser. If a key
                  // appears twice, the later value overwrites the earlier one.
                  builder.updatePolicy = (parserToken == JsonToken.VALUE_NULL) ? null : mUpdatePolicyTypeParser.parse(parser);
                  break;
              case "qualifiers":
                  builder.qualifiers = (parserToken == JsonToken.VALUE_NULL) ? null : mStringListParser.parse(parser);
                  break;
              case "eventType":
                  builder.eventType = (parserToken == JsonToken.VALUE_NULL) ? null : mEventTypeParser.parse(parser);
                  break;
              default:
                  // An unknown key's object or array value is skipped as a whole, while a scalar
                  // value needs no skipping, so unrecognised fields do not stop the loop.
                  parser.skipChildren();
            }
          } catch (final JsonContractException ex) {
            // skipChildren only acts when the current token starts an object or array, so it
            // passes over the failed value only if the sub-parser left the parser on that start
            // token.
            parser.skipChildren();
            ServiceTypesProxy.getInstance().exception(
                ex, identifier + " failed to parse when parsing CacheRefreshEvent so we may drop this from the response "
                + "(if field was required). Will try to continue parsing.");
          }
        }
      }
      // Runs after the loop, so every field is read and any failure reported before the two
      // required fields are checked. A field that was missing, null or failed to parse is still
      // null here.
      JsonParsingUtils.checkNotNull(builder.eventType, this, "eventType");
      JsonParsingUtils.checkNotNull(builder.updatePolicy, this, "updatePolicy");
      return builder.build();
    }

    @Nonnull
    private CacheRefreshEvent parseInternal(@Nonnull final JsonNode tree)
        throws IOException, JsonContractException {
      // Rejects a tree that is not a JSON object before any field is read.
      JsonParsingUtils.throwIfNotObject(tree, "CacheRefreshEvent");
      final Builder builder = new CacheRefreshEvent.Builder();
      Iterator<String> identifiers = tree.fieldNames();
      while (identifiers.hasNext()) {
        String identifier = identifiers.next();
        final JsonNode node = tree.get(identifier);
        try {
          switch (identifier) {
            case "updatePolicy":
                builder.updatePolicy = (node.isNull()) ? null : mUpdatePolicyTypeParser.parse(node);
                break;
            case "qualifiers":
                builder.qualifiers = (node.isNull()) ? null : mStringListParser.parse(node);
                break;
            case "eventType":
                builder.eventType = (node.isNull()) ? null : mEventTypeParser.parse(node);
                break;
            default:
                // Unknown keys need no skipping, because the tree is already fully read into
                // memory.
                break;
          }
        } catch (final JsonContractException ex) {
            // A failed field keeps whatever value the builder held, and the loop goes on to the
            // next name.
            ServiceTypesProxy.getInstance().exception(
                ex, identifier + " failed to parse when parsing CacheRefreshEvent so we may drop this from the response "
                + "(if field was required). Will try to continue parsing.");
        }
      }
      JsonParsingUtils.checkNotNull(builder.eventType, this, "eventType");
      JsonParsingUtils.checkNotNull(builder.updatePolicy, this, "updatePolicy");
      return builder.build();
    }
    
    @Nonnull
    @Override
    public CacheRefreshEvent parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
      final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
      final Object handle = tracer.beginTrace("CacheRefreshEvent:Parse");
      try{
        return parseInternal(parser);
      } finally {
        // Ending the trace in finally closes it even when parsing throws.
        tracer.endTrace(handle); 
      }
    }
    
    /** {@inheritDoc} */
    @Nonnull
    @Override
    public CacheRefreshEvent parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
      final ServiceTypesProxy tracer = ServiceTypesProxy.getInstance();
      final Object handle = tracer.beginTrace("CacheRefreshEvent:ParseTree");
      try {
        return parseInternal(tree);
      } finally {
        tracer.endTrace(handle);
      }
    }
  }
}
