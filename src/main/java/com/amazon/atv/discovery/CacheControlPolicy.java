/*
 * Models a cache-control policy with a required type and ttl, optional refresh events and an int
 * version, and parses it from JSON. Parser reads either a streaming JsonParser or a JsonNode tree
 * into a Builder, field by field. A field whose parse breaks the contract is reported and skipped
 * so the rest can still be read. Required fields are checked once the object is finished, and
 * build() checks type and ttl again.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

public class CacheControlPolicy {

	public final String type;

	public final com.google.common.base.Optional<com.google.common.collect.ImmutableList<com.amazon.atv.discovery.CacheRefreshEvent>> refreshEvents;

	public final com.amazon.atv.discovery.TimeToLive ttl;

	public final int version;

	private CacheControlPolicy(Builder recordBuilder) {
		// Guava's Preconditions throws NullPointerException with this message. As a result, a
		// Builder filled by hand without type or ttl fails at build() even outside the parser.
		type = Preconditions.checkNotNull(recordBuilder.type, "Unexpected null field: type");
		// refreshEvents is the only optional field, and null becomes an absent Optional.
		refreshEvents = Optional.fromNullable(recordBuilder.refreshEvents);
		ttl = Preconditions.checkNotNull(recordBuilder.ttl, "Unexpected null field: ttl");
		version = recordBuilder.version;
	}

	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		if (!(object instanceof CacheControlPolicy)) {
			return false;
		}
		final CacheControlPolicy other = (CacheControlPolicy)object;
		// The int version is boxed for Objects.equal, so it compares by value like the other
		// fields.
		return Objects.equal(type, other.type) &&
		Objects.equal(refreshEvents, other.refreshEvents) &&
		Objects.equal(ttl, other.ttl) &&
		Objects.equal(version, other.version);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(type, refreshEvents, ttl, version);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		.add("type", type)
		.add("refreshEvents", refreshEvents)
		.add("ttl", ttl)
		.add("version", version)
		.toString();
	}

	@VisibleForTesting
	@NotThreadSafe
	public static class Builder {

		public String type;

		public com.google.common.collect.ImmutableList<com.amazon.atv.discovery.CacheRefreshEvent> refreshEvents;

		public com.amazon.atv.discovery.TimeToLive ttl;

		/**
		 * As a plain int, version stays 0 when the key is absent or its null value was rejected.
		 * For example, {"type":"a","ttl":{...},"version":null} logs one failure and builds with
		 * version 0.
		 */
		public int version;

		public CacheControlPolicy build() {
			return new CacheControlPolicy(this);
		}
	}

	/**
	 * A parser for {@link com.amazon.atv.discovery.CacheControlPolicy} values.
	 */
	public static class Parser extends JacksonJsonParserBase<com.amazon.atv.discovery.CacheControlPolicy> {

		private final com.amazon.atv.discovery.TimeToLive.Parser mTimeToLiveParser;

		private final com.amazon.avod.util.json.ListParser<com.amazon.atv.discovery.CacheRefreshEvent> mCacheRefreshEventsParser;

		private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;

		/**
		 * The TimeToLive and CacheRefreshEvent list parsers are built once per Parser and reused
		 * across calls.
		 */
		public Parser(@Nonnull ObjectMapper objectMapper) {
			super(objectMapper);
			mTimeToLiveParser = new com.amazon.atv.discovery.TimeToLive.Parser(objectMapper);
			mCacheRefreshEventsParser = ListParser.newParser(new com.amazon.atv.discovery.CacheRefreshEvent.Parser(objectMapper));
			mStringParser = SimpleParsers.StringParser.INSTANCE;
		}

		/**
		 * Parses a CacheControlPolicy object from the {@code jsonParser}; fields that fail to parse are
		 * reported and skipped, while "type", "ttl" and "version" are checked afterwards.
		 */
		@Override
		@Nonnull
		public com.amazon.atv.discovery.CacheControlPolicy parse(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
			ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
			final Object token = serviceTypes.beginTrace("CacheControlPolicy:Parse");
			try {
				final Builder recordBuilder = new Builder();
				JsonToken nextToken;
				// The caller must position the parser on START_OBJECT. The loop then consumes
				// tokens until the object ends.
				JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
				nextToken = jsonParser.nextToken();
				for(; JsonValidator.isInsideObject(nextToken); nextToken = jsonParser.nextToken()) {
					if (nextToken == JsonToken.FIELD_NAME) {
						final String fieldName = jsonParser.getCurrentName();
						// Steps onto the value token so that the null test and the nested parsers
						// both start at the value.
						jsonParser.nextToken();
						final JsonToken fieldToken = jsonParser.getCurrentToken();
						try {
							switch (fieldName) {
								case "type":
									recordBuilder.type = fieldToken == JsonToken.VALUE_NULL? null : mStringParser.parse(jsonParser);
									break;
								case "refreshEvents":
									recordBuilder.refreshEvents = fieldToken == JsonToken.VALUE_NULL? null : mCacheRefreshEventsParser.parse(jsonParser);
									break;
								case "ttl":
									recordBuilder.ttl = fieldToken == JsonToken.VALUE_NULL? null : mTimeToLiveParser.parse(jsonParser);
									break;
								case "version":
									// A null version becomes a contract failure, which is caught
									// below and reported. The parse itself does not stop.
									if (fieldToken == JsonToken.VALUE_NULL) {
										throw new JsonContractException("primitive field version can't be null");
									}
									recordBuilder.version = SimpleParsers.parsePrimitiveInt(jsonParser);
									break;
								default:
									// skipChildren consumes a nested object or array under an
									// unknown key. A scalar is passed by the loop's next nextToken
									// call.
									jsonParser.skipChildren();
								}
							} catch(JsonContractException jsonContractException) {
									// This moves past the rest of the failed value when the parser
									// is still on its opening token, so the next iteration lands
									// on a field name. A repeated key that fails keeps the earlier
									// value.
									jsonParser.skipChildren();
									ServiceTypesProxy.getInstance().exception(jsonContractException, 
									fieldName +
									 " failed to parse when parsing CacheControlPolicy so we may drop this from the response (if field was required). Will try to continue parsing."
								);
							}
						}
				}
				// These checks run after the loop and outside its catch, so a null type or ttl is
				// reported here instead of being swallowed as a per-field failure.
				JsonParsingUtils.checkNotNull(recordBuilder.type, this, "type");
				JsonParsingUtils.checkNotNull(recordBuilder.ttl, this, "ttl");
				JsonParsingUtils.checkNotNull(recordBuilder.version, this, "version");
				return recordBuilder.build();
			} finally {
				// The finally block closes the trace whether the parse returns or throws.
				serviceTypes.endTrace(token);
		
			}
		}

		/**
		 * Parses a CacheControlPolicy object from the {@code jsonNode} tree; fields that fail to parse are
		 * reported and skipped, while "type", "ttl" and "version" are checked afterwards.
		 */
		@Override
		@Nonnull
		public com.amazon.atv.discovery.CacheControlPolicy parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
			ServiceTypesProxy serviceTypes = ServiceTypesProxy.getInstance();
			final Object token = serviceTypes.beginTrace("CacheControlPolicy:ParseTree");
			try {
				// The node must be a JSON object. Any other kind is rejected before the builder is
				// created.
				JsonParsingUtils.throwIfNotObject(jsonNode, "CacheControlPolicy");
				final Builder recordBuilder = new Builder();
				Iterator<String> fieldNameIter;
				String fieldName;
				// Keys outside the four known names fall through the switch and are ignored.
				for(fieldNameIter = jsonNode.fieldNames(); fieldNameIter.hasNext();) {
					fieldName = fieldNameIter.next();
					final JsonNode fieldsToken = jsonNode.get(fieldName);
					try {
						switch (fieldName) {
							case "type":
								recordBuilder.type = fieldsToken.isNull()? null : mStringParser.parse(fieldsToken);
								break;
							case "refreshEvents":
								recordBuilder.refreshEvents = fieldsToken.isNull()? null : mCacheRefreshEventsParser.parse(fieldsToken);
								break;
							case "ttl":
								recordBuilder.ttl = fieldsToken.isNull()? null : mTimeToLiveParser.parse(fieldsToken);
								break;
							case "version":
								if (fieldsToken.isNull()) {
									throw new JsonContractException("primitive field version can't be null");
								}
								recordBuilder.version = SimpleParsers.parsePrimitiveInt(fieldsToken);
								break;}
					} catch(JsonContractException jsonContractException) {
						ServiceTypesProxy.getInstance().exception(jsonContractException, 
						fieldName +
						 " failed to parse when parsing CacheControlPolicy so we may drop this from the response (if field was required). Will try to continue parsing."
						);}
					}
				JsonParsingUtils.checkNotNull(recordBuilder.type, this, "type");
				JsonParsingUtils.checkNotNull(recordBuilder.ttl, this, "ttl");
				JsonParsingUtils.checkNotNull(recordBuilder.version, this, "version");
				return  recordBuilder.build();
			} finally {
				serviceTypes.endTrace(token);}
		}
	}

}
