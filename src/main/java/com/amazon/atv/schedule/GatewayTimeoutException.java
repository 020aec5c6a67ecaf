/*
 * Immutable wrapper around one optional message, together with a mutable Builder and a Parser that
 * fills it from JSON. The Parser accepts either a streaming JsonParser or a JsonNode tree. Both
 * paths start from an empty Builder, act only on the "message" key and finish with build, where a
 * missing key or a JSON null becomes Optional.absent(). If parsing the message raises
 * JsonContractException, the error is reported through ServiceTypesProxy and the instance is still
 * built, without a message.
 */
package com.amazon.atv.schedule;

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

/**
 * A Java POJO to represent a GatewayTimeoutException
 */
public class GatewayTimeoutException {

	/**
	 * 
	 * @type {@link String}
	 */
	public final Optional<String> message;

	/**
	 * Private constructor to force non-thread safe builder
	 * 
	 * @param builder {@link Builder}
	 */
	private GatewayTimeoutException(final Builder builder) {
		// Snapshots the builder's message; a null value yields Optional.absent(), so an untouched
		// Builder builds an instance with no message.
		this.message = Optional.fromNullable(builder.message);
	}

	@Override
	public boolean equals(final Object other) {
		if (other == this) {
			return true;
		} else if (!(other instanceof GatewayTimeoutException)) {
			return false;
		}

		final GatewayTimeoutException o = (GatewayTimeoutException) other;
		// Compares only the message Optional: absent matches absent, and present values match when
		// their strings are equal.
		return Objects.equal(this.message, o.message);
	}

	@Override
	public int hashCode() {
		// Hashes the one field equals uses, keeping equal instances hash-equal.
		return Objects.hashCode(this.message);
	}

	@Override
	public String toString() {
		// An absent message still appears in the output, printed as an absent Optional.
		return MoreObjects.toStringHelper(this).add("message", this.message).toString();
	}

	/**
	 * Non-thread-safe Builder class for {@link GatewayTimeoutException}
	 */
	@VisibleForTesting
	@NotThreadSafe
	public static class Builder {

		/**
		 * Null until set; each build() copies its current value, so one Builder can produce
		 * several instances.
		 */
		public String message;

		public GatewayTimeoutException build() {
			return new GatewayTimeoutException(this);
		}

	}

	/**
	 * Handles parsing of {@link GatewayTimeoutException}
	 */
	public static class Parser extends JacksonJsonParserBase<GatewayTimeoutException> {

		private final SimpleParsers.StringParser mStringParser;

		/**
		 * Constructs a new Parser provided required dependencies
		 * 
		 * @param objectMapper
		 */
		public Parser(@Nonnull final ObjectMapper objectMapper) {
			super(objectMapper);
			this.mStringParser = SimpleParsers.StringParser.INSTANCE;
		}

		@Nonnull
		private GatewayTimeoutException parseInternal(@Nonnull final JsonParser jp)
				throws IOException, JsonParseException, JsonContractException {
			// Requires the parser to start on START_OBJECT. For each field name the parser steps
			// onto the value; "message" is read unless it is JSON null, and all other keys are
			// skipped.
			final Builder builder = new Builder();
			// Make sure we start at the beginning of the object, and move inside
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
			for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token =
					jp.nextToken()) {
				// Will only parse FIELD_NAME tokens
				if (token == JsonToken.FIELD_NAME) {
					final String fieldName = jp.getCurrentName();
					// Shift the token over the current field, and on to the value
					jp.nextToken();
					final JsonToken currentToken = jp.getCurrentToken();
					try {
						switch (fieldName) {
							case "message":
								// A repeated "message" key overwrites the earlier value, so the
								// last one read is kept; a null value sets null without calling
								// the string parser.
								builder.message = currentToken == JsonToken.VALUE_NULL ? null
										: this.mStringParser.parse(jp);
								break;
							default:
								// skipChildren carries an unknown object or array value through to
								// its closing token so its inner keys are not taken for top-level
								// fields; on a scalar it has no effect.
								jp.skipChildren();
								break;
						}

					} catch (final JsonContractException exception) {
						// Skips what remains of a bad value if the parser is still on its opening
						// token, so the next field can be read; message keeps whatever it held
						// before. IOException and JsonParseException are not caught and reach the
						// caller.
						jp.skipChildren();
						ServiceTypesProxy.getInstance().exception(exception,
								fieldName
										+ " failed to parse when parsing GatewayTimeoutException so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}
			return builder.build();
		}

		@Nonnull
		private GatewayTimeoutException parseInternal(@Nonnull final JsonNode jp)
				throws IOException, JsonContractException {
			// Tree path: before any fields are visited, JsonParsingUtils.throwIfNotObject checks
			// the node, labelled "GatewayTimeoutException".
			JsonParsingUtils.throwIfNotObject(jp, "GatewayTimeoutException");
			final Builder builder = new Builder();
			for (final Iterator<String> iter = jp.fieldNames(); iter.hasNext();) {
				final String fieldName = iter.next();
				final JsonNode node = jp.get(fieldName);
				try {
					switch (fieldName) {
						case "message":
							// An explicit null leaves message unset; other keys reach the empty
							// default, since reading a tree consumes nothing that would need
							// skipping.
							builder.message = node.isNull() ? null : this.mStringParser.parse(node);
							break;
						default:
							break;
					}

				} catch (final JsonContractException exception) {
					// Reports the key that failed, leaves message unset and moves on to the next
					// field name.
					ServiceTypesProxy.getInstance().exception(exception,
							fieldName
									+ " failed to parse when parsing GatewayTimeoutException so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return builder.build();
		}

		/**
		 * Parses JsonParser into GatewayTimeoutException
		 * 
		 * @param jp {@link JsonParser}
		 * @returns {@link GatewayTimeoutException}
		 */
		@Nonnull
		@Override
		public GatewayTimeoutException parse(@Nonnull final JsonParser jp)
				throws IOException, JsonParseException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// Trace labelled "GatewayTimeoutException:Parse"; ending it in finally keeps begin and
			// end paired even when parsing throws.
			final Object traceToken = proxy.beginTrace("GatewayTimeoutException:Parse");
			try {
				return this.parseInternal(jp);
			} finally {
				proxy.endTrace(traceToken);
			}
		}

		/**
		 * Parses JsonNode into GatewayTimeoutException
		 *
		 * @param jp {@link JsonNode}
		 * @returns {@link GatewayTimeoutException}
		 */
		@Nonnull
		@Override
		public GatewayTimeoutException parse(@Nonnull final JsonNode jp)
				throws IOException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// Trace labelled "GatewayTimeoutException:ParseTree", so tree parses are kept apart
			// from streaming parses.
			final Object traceToken = proxy.beginTrace("GatewayTimeoutException:ParseTree");
			try {
				return this.parseInternal(jp);
			} finally {
				proxy.endTrace(traceToken);
			}
		}

	}

}
