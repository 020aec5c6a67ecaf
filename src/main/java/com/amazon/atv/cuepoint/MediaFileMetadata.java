/*
 * Describes one media file with three optional strings: type, url and bitrate. The nested Parser
 * reads these from a streaming JsonParser or from a JsonNode tree into a Builder, then builds the
 * immutable value. All three fields go through the one shared StringParser instance, so bitrate is
 * kept as text, not as a number. Each public parse is traced through ServiceTypesProxy, and a
 * field that fails its contract is reported while parsing continues with the next field.
 */
package com.amazon.atv.cuepoint;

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

public class MediaFileMetadata {
	public final Optional<String> type;
	public final Optional<String> url;
	/**
	 * Held as a string exactly as parsed; no numeric conversion or range check is done here.
	 */
	public final Optional<String> bitrate;

	/**
	 * Any builder field left null becomes absent here.
	 */
	private MediaFileMetadata(Builder builder) {
		type = Optional.fromNullable(builder.type);
		url = Optional.fromNullable(builder.url);
		bitrate = Optional.fromNullable(builder.bitrate);
	}

	@Override
	public boolean equals(Object other) {
		// All three Optionals must be equal; field order has no effect.
		return (other == this) ? true : (!(other instanceof MediaFileMetadata) ? false : Objects.equal(type, ((MediaFileMetadata)other).type) && Objects.equal(url, ((MediaFileMetadata)other).url) && Objects.equal(bitrate, ((MediaFileMetadata)other).bitrate));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(type, url, bitrate);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("type", type).add("url", url).add("bitrate", bitrate).toString();
	}

	@NotThreadSafe
	@VisibleForTesting
	public static class Builder {
		public String type;
		public String url;
		public String bitrate;

		public MediaFileMetadata build() {
			return new MediaFileMetadata(this);
		}
	}


	public static class Parser extends JacksonJsonParserBase<MediaFileMetadata> {
		/**
		 * The same StringParser instance handles every field, so type, url and bitrate all follow
		 * one set of string rules.
		 */
		private final SimpleParsers.StringParser mStringParser;

		public Parser(@Nonnull ObjectMapper mapper) {
			super(mapper);
			mStringParser = SimpleParsers.StringParser.INSTANCE;
		}

		@Nonnull
		private MediaFileMetadata parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();
			// Parsing must start with the parser on this object's START_OBJECT token.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

			// Ends when isInsideObject no longer holds, which is when this object's closing token
			// is reached.
			for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
				if (token == JsonToken.FIELD_NAME) {
					final String fieldName = parser.getCurrentName();
					// Moves to the value token so that the null check and the string parser both
					// see the value.
					parser.nextToken();
					final JsonToken fieldToken = parser.getCurrentToken();
					try {
						switch (fieldName) {
							case "type":
								// An explicit null leaves type null, and so absent in the result.
								builder.type = (fieldToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
								break;
							case "url":
								builder.url = (fieldToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
								break;
							case "bitrate":
								builder.bitrate = (fieldToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
								break;
							default:
								// Skips unknown fields and their children so that only this
								// object's own fields are visited.
								parser.skipChildren();
								break;
						}
					} catch (JsonContractException ce) {
						// After a contract failure, tries to move past the bad value and then
						// reports it, so the other fields are still read.
						parser.skipChildren();
						ServiceTypesProxy.getInstance().exception(ce, fieldName + " failed to parse when parsing MediaFileMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}

			return builder.build();
		}

		@Nonnull
		private MediaFileMetadata parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
			// A non-object root is rejected before any field is examined.
			JsonParsingUtils.throwIfNotObject(rootNode, "MediaFileMetadata");
			final Builder builder = new Builder();

			Iterator<String> fieldNames = rootNode.fieldNames();
			while (fieldNames.hasNext()) {
				String fieldName = fieldNames.next();
				JsonNode node = rootNode.get(fieldName);
				try {
					switch (fieldName) {
						case "type":
							builder.type = (node.isNull()) ? null : mStringParser.parse(node);
							break;
						case "url":
							builder.url = (node.isNull()) ? null : mStringParser.parse(node);
							break;
						case "bitrate":
							builder.bitrate = (node.isNull()) ? null : mStringParser.parse(node);
							break;
						// Unrecognized names are ignored, with no skip needed on a tree.
						default:
							break;
					}
				} catch (JsonContractException ce) {
					// Reported, not rethrown, so that one bad field leaves the others intact.
					ServiceTypesProxy.getInstance().exception(ce, fieldName + " failed to parse when parsing MediaFileMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			return builder.build();
		}

		@Override
		@Nonnull
		public MediaFileMetadata parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// The trace is closed in finally, whether parseInternal returns or throws.
			final Object token = proxy.beginTrace("MediaFileMetadata:Parse");
			try {
				return parseInternal(parser);
			} finally {
				proxy.endTrace(token);
			}
		}

		@Override
		@Nonnull
		public MediaFileMetadata parse(@Nonnull JsonNode rootNode) throws IOException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			final Object token = proxy.beginTrace("MediaFileMetadata:ParseTree");
			try {
				return parseInternal(rootNode);
			} finally {
				proxy.endTrace(token);
			}
		}

	}

}
