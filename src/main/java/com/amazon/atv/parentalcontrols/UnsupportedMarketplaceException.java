/*
 * Wraps one optional marketplace id read from a JSON object. A Builder collects the raw string and
 * build wraps it in an Optional. The nested Parser fills that Builder from either a streaming
 * JsonParser or a JsonNode tree, each inside a named trace. Missing, null and unparseable values
 * all leave the id absent, while unknown keys are ignored.
 */
package com.amazon.atv.parentalcontrols;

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

public class UnsupportedMarketplaceException {
	/**
	 * Absent unless the JSON supplied a non-null string that the string parser accepted.
	 */
	public final Optional<String> marketplaceId;

	private UnsupportedMarketplaceException(final UnsupportedMarketplaceException.Builder builder) {
		marketplaceId = Optional.fromNullable(builder.marketplaceId);
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		// Anything that is not this type, null included, is unequal.
		if (!(obj instanceof UnsupportedMarketplaceException)) {
			return false;
		}
		final UnsupportedMarketplaceException other = (UnsupportedMarketplaceException) obj;
		// Equality rests on this single field; two instances with absent ids are equal.
		return Objects.equal(marketplaceId, other.marketplaceId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(marketplaceId);
	}

	@Override
	public String toString() {
		// Prints the Optional wrapper, for example Optional.of(...) or Optional.absent(), not the
		// bare string.
		return MoreObjects.toStringHelper(this).add("marketplaceId", marketplaceId).toString();
	}

	/**
	 * This builder is *NOT* thread-safe.
	 */
	@NotThreadSafe
	@VisibleForTesting
	public static class Builder {
		public String marketplaceId;

		/**
		 * Each call returns a new instance, so one builder can produce several.
		 */
		public UnsupportedMarketplaceException build() {
			return new UnsupportedMarketplaceException(this);
		}
	}

	public static class Parser extends JacksonJsonParserBase<UnsupportedMarketplaceException> {
		public Parser(@Nonnull final ObjectMapper objectMapper) {
			super(objectMapper);
		}

		/**
		 * Shared StringParser.INSTANCE; the parser holds no other state, so one Parser may be
		 * reused for many inputs.
		 */
		private final SimpleParsers.StringParser marketplaceIdParser = SimpleParsers.StringParser.INSTANCE;

		@Nonnull
		private UnsupportedMarketplaceException parseInternal(@Nonnull final JsonParser parser) throws IOException,
		        JsonParseException, JsonContractException {

			final UnsupportedMarketplaceException.Builder builder = new UnsupportedMarketplaceException.Builder();

			// Precondition: the current token is START_OBJECT, checked through
			// JsonValidator.checkEqual.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
			for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser
			        .nextToken()) {
				if (token == JsonToken.FIELD_NAME) {
					final String fieldName = parser.getCurrentName();
					parser.nextToken(); // moves to the field's value
					// The value's first token, taken after the advance above, decides the null
					// case.
					final JsonToken startToken = parser.getCurrentToken();
					try {
						switch (fieldName) {
							case "marketplaceId":
								// For {"marketplaceId":"abc"} the builder gets "abc"; for
								// {"marketplaceId":null} it stays null and the id ends up absent.
								builder.marketplaceId = (startToken == JsonToken.VALUE_NULL) ? null
								        : marketplaceIdParser.parse(parser);
								break;
							// skipChildren passes over a whole nested object or array, keeping the
							// token loop on this object's keys.
							default:
								// Unknown fields are skipped instead of throwing
								parser.skipChildren();
						}
					} catch (JsonContractException jce) {
						// After a failed parse this steps past any nested structure left unread,
						// so iteration resumes at the next key.
						parser.skipChildren();
						// Reports the failure and continues; the id stays as it was, null if no
						// earlier key set it.
						ServiceTypesProxy.getInstance().exception(jce,
						  fieldName
						        + " failed to parse when parsing UnsupportedMarketplaceException so we may drop "
						        + "this from the response (if field was required). "
						        + "Will try to continue parsing.");
					}
				}
			}

			// The id is optional, so {} still builds an instance, with the id absent.
			return builder.build();
		}

		@Nonnull
		private UnsupportedMarketplaceException parseInternal(@Nonnull final JsonNode node) throws IOException,
		        JsonContractException {
			// Rejects a node that is not an object before any field is read.
			JsonParsingUtils.throwIfNotObject(node, "UnsupportedMarketplaceException");

			final UnsupportedMarketplaceException.Builder builder = new UnsupportedMarketplaceException.Builder();

			for (final Iterator<String> fieldNameIterator = node.fieldNames(); fieldNameIterator.hasNext();) {
				final String fieldName = fieldNameIterator.next();

				final JsonNode fieldNode = node.get(fieldName);
				try {
					switch (fieldName) {
						case "marketplaceId":
							// An explicit JSON null leaves the id null; any other node goes to the
							// string parser, whose failure is caught below.
							builder.marketplaceId = (fieldNode.isNull()) ? null : marketplaceIdParser.parse(fieldNode);
							break;
						default:
							// Unknown fields are ignored instead of throwing
					}
				} catch (JsonContractException e) {
					// Logged and swallowed, matching the streaming path.
					ServiceTypesProxy.getInstance().exception(e,
					  fieldName
					        + " failed to parse when parsing UnsupportedMarketplaceException so we may drop "
					        + "this from the response (if field was required). Will try to continue parsing.");
				}
			}

			return builder.build();
		}

		@Override
		@Nonnull
		public UnsupportedMarketplaceException parse(@Nonnull final JsonParser parser) throws IOException,
		        JsonParseException, JsonContractException {
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
			// beginTrace returns a handle that must be passed back to endTrace; finally guarantees
			// that call.
			final Object handle = serviceTypesProxy.beginTrace("UnsupportedMarketplaceException:Parse");
			try {
				return parseInternal(parser);
			} finally {
				serviceTypesProxy.endTrace(handle);
			}
		}

		@Override
		@Nonnull
		public UnsupportedMarketplaceException parse(@Nonnull final JsonNode node) throws IOException,
		        JsonContractException {
			final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
			// Separate trace name for the tree path; closed in finally like the streaming one.
			final Object handle = serviceTypesProxy.beginTrace("UnsupportedMarketplaceException:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				serviceTypesProxy.endTrace(handle);
			}
		}
	}

}
