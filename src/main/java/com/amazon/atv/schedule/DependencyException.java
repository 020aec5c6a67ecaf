/*
 * Immutable holder for an optional message string, with a mutable Builder and a Parser that reads
 * it from JSON either as a token stream or as a JsonNode tree. Both parsing paths fill a fresh
 * Builder, read only the "message" key and call build, which turns a missing or JSON-null message
 * into Optional.absent(). A message value that fails its string parser is reported through
 * ServiceTypesProxy and left unset instead of aborting the parse.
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
 * A Java POJO to represent a DependencyException
 */
public class DependencyException {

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
	private DependencyException(final Builder builder) {
		// Reads the builder once; null becomes absent, so build() on an untouched Builder gives an
		// instance with no message.
		this.message = Optional.fromNullable(builder.message);
	}

	@Override
	public boolean equals(final Object other) {
		if (other == this) {
			return true;
		} else if (!(other instanceof DependencyException)) {
			return false;
		}

		final DependencyException o = (DependencyException) other;
		// Equality depends on message alone: two instances with absent messages are equal, as are
		// two with the same text.
		return Objects.equal(this.message, o.message);
	}

	@Override
	public int hashCode() {
		// Uses the same single field as equals, so equal instances hash alike.
		return Objects.hashCode(this.message);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("message", this.message).toString();
	}

	/**
	 * Non-thread-safe Builder class for {@link DependencyException}
	 */
	@VisibleForTesting
	@NotThreadSafe
	public static class Builder {

		/**
		 * Public and null by default; reassigning it after build() leaves already built instances
		 * unchanged.
		 */
		public String message;

		public DependencyException build() {
			return new DependencyException(this);
		}

	}

	/**
	 * Handles parsing of {@link DependencyException}
	 */
	public static class Parser extends JacksonJsonParserBase<DependencyException> {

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
		private DependencyException parseInternal(@Nonnull final JsonParser jp)
				throws IOException, JsonParseException, JsonContractException {
			// Precondition: the parser is on the object's START_OBJECT. Each field name advances
			// onto its value; "message" is parsed unless it is JSON null, and any other key is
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
								// With {"message":"a","message":"b"} the second assignment wins,
								// leaving "b"; {"message":null} assigns null and does not call the
								// string parser.
								builder.message = currentToken == JsonToken.VALUE_NULL ? null
										: this.mStringParser.parse(jp);
								break;
							default:
								// For an object or array under an unknown key, skipChildren moves
								// to its matching close so nested keys are not read as this
								// object's fields; scalar values are left as they are.
								jp.skipChildren();
								break;
						}

					} catch (final JsonContractException exception) {
						// Moves past the failed value when the parser is still on its opening
						// token, and keeps message at its prior value. Other exceptions, such as
						// IOException, are not caught here and reach the caller.
						jp.skipChildren();
						ServiceTypesProxy.getInstance().exception(exception,
								fieldName
										+ " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}
			return builder.build();
		}

		@Nonnull
		private DependencyException parseInternal(@Nonnull final JsonNode jp)
				throws IOException, JsonContractException {
			// Tree path: the node is checked by JsonParsingUtils.throwIfNotObject, with the type
			// name as its label, before its fields are walked.
			JsonParsingUtils.throwIfNotObject(jp, "DependencyException");
			final Builder builder = new Builder();
			for (final Iterator<String> iter = jp.fieldNames(); iter.hasNext();) {
				final String fieldName = iter.next();
				final JsonNode node = jp.get(fieldName);
				try {
					switch (fieldName) {
						case "message":
							// Same null rule as the streaming path; unknown keys fall to the empty
							// default because a tree needs no skipping.
							builder.message = node.isNull() ? null : this.mStringParser.parse(node);
							break;
						default:
							break;
					}

				} catch (final JsonContractException exception) {
					// The failed key is reported and message is left unset; the loop carries on
					// with the next field name.
					ServiceTypesProxy.getInstance().exception(exception,
							fieldName
									+ " failed to parse when parsing DependencyException so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return builder.build();
		}

		/**
		 * Parses JsonParser into DependencyException
		 * 
		 * @param jp {@link JsonParser}
		 * @returns {@link DependencyException}
		 */
		@Nonnull
		@Override
		public DependencyException parse(@Nonnull final JsonParser jp)
				throws IOException, JsonParseException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// Traced as "DependencyException:Parse"; the finally block closes the trace whether
			// parsing returns or throws.
			final Object traceToken = proxy.beginTrace("DependencyException:Parse");
			try {
				return this.parseInternal(jp);
			} finally {
				proxy.endTrace(traceToken);
			}
		}

		/**
		 * Parses JsonNode into DependencyException
		 *
		 * @param jp {@link JsonNode}
		 * @returns {@link DependencyException}
		 */
		@Nonnull
		@Override
		public DependencyException parse(@Nonnull final JsonNode jp)
				throws IOException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// Traced as "DependencyException:ParseTree" to separate tree parsing from streaming
			// parsing.
			final Object traceToken = proxy.beginTrace("DependencyException:ParseTree");
			try {
				return this.parseInternal(jp);
			} finally {
				proxy.endTrace(traceToken);
			}
		}

	}

}
