/*
 * Immutable value holding one schedule entry's six optional fields, plus a mutable Builder and a
 * Jackson-based Parser that fills it. Parsing runs either over a streaming JsonParser or over an
 * already-read JsonNode tree. Both paths copy recognised fields into a fresh Builder, leave
 * unknown fields alone and call build, which wraps each builder field with Optional.fromNullable,
 * so a missing field and an explicit JSON null both end up absent. A field whose sub-parser throws
 * JsonContractException is reported through ServiceTypesProxy and left unset, so one bad field
 * does not stop the rest of the entry from being read.
 */
package com.amazon.atv.schedule;

import com.amazon.atv.title.Title;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A Java POJO to represent a ChannelScheduleEntry
 */
public class ChannelScheduleEntry {

	/**
	 * an optional error message
	 * 
	 * @type {@link String}
	 */
	public final Optional<String> titleRetrievalErrorMessage;

	/**
	 * 
	 * @type {@link ScheduleTime}
	 */
	public final Optional<ScheduleTime> time;

	/**
	 * 
	 * @type {@link Title}
	 */
	public final Optional<Title> title;

	/**
	 * 
	 * @type {@link ImmutableList} of {@link String}
	 */
	public final Optional<ImmutableList<String>> scheduleAttributes;

	/**
	 * 
	 * @type {@link String}
	 */
	public final Optional<String> titleId;

	/**
	 * 
	 * @type {@link String}
	 */
	public final Optional<String> titleAvailabilityStatus;

	/**
	 * Private constructor to force non-thread safe builder
	 * 
	 * @param builder {@link Builder}
	 */
	private ChannelScheduleEntry(final Builder builder) {
		// Each Builder field is read once here, so reassigning Builder fields later does not
		// change this instance; null becomes Optional.absent(), e.g. a builder with only titleId =
		// "x" yields titleId present and the other five fields absent.
		this.titleRetrievalErrorMessage = Optional.fromNullable(builder.titleRetrievalErrorMessage);
		this.time = Optional.fromNullable(builder.time);
		this.title = Optional.fromNullable(builder.title);
		this.scheduleAttributes = Optional.fromNullable(builder.scheduleAttributes);
		this.titleId = Optional.fromNullable(builder.titleId);
		this.titleAvailabilityStatus = Optional.fromNullable(builder.titleAvailabilityStatus);
	}

	@Override
	public boolean equals(final Object other) {
		if (other == this) {
			return true;
		} else if (!(other instanceof ChannelScheduleEntry)) {
			return false;
		}

		final ChannelScheduleEntry o = (ChannelScheduleEntry) other;
		// All six fields must match; Optional equality treats two absent values as equal and
		// compares contents when both are present, so an entry parsed from {"titleId": null}
		// equals one parsed from {}.
		return Objects.equal(this.titleRetrievalErrorMessage, o.titleRetrievalErrorMessage)
				&& Objects.equal(this.time, o.time) && Objects.equal(this.title, o.title)
				&& Objects.equal(this.scheduleAttributes, o.scheduleAttributes)
				&& Objects.equal(this.titleId, o.titleId)
				&& Objects.equal(this.titleAvailabilityStatus, o.titleAvailabilityStatus);
	}

	@Override
	public int hashCode() {
		// Hashes the same six fields that equals compares, so equal entries always hash alike.
		return Objects.hashCode(this.titleRetrievalErrorMessage, this.time, this.title,
				this.scheduleAttributes, this.titleId, this.titleAvailabilityStatus);
	}

	@Override
	public String toString() {
		// Every field is added, including absent ones, so the output always lists all six names
		// with their Optional wrappers.
		return MoreObjects.toStringHelper(this)
				.add("titleRetrievalErrorMessage", this.titleRetrievalErrorMessage)
				.add("time", this.time).add("title", this.title)
				.add("scheduleAttributes", this.scheduleAttributes).add("titleId", this.titleId)
				.add("titleAvailabilityStatus", this.titleAvailabilityStatus).toString();
	}

	/**
	 * Non-thread-safe Builder class for {@link ChannelScheduleEntry}
	 */
	@VisibleForTesting
	@NotThreadSafe
	public static class Builder {

		/**
		 * Fields are public and start as null, and any left null become absent in the built entry;
		 * a Builder can be reused, each build() taking the field values current at that moment.
		 */
		public String titleRetrievalErrorMessage;
		public ScheduleTime time;
		public Title title;
		public ImmutableList<String> scheduleAttributes;
		public String titleId;
		public String titleAvailabilityStatus;

		public ChannelScheduleEntry build() {
			return new ChannelScheduleEntry(this);
		}

	}

	/**
	 * Handles parsing of {@link ChannelScheduleEntry}
	 */
	public static class Parser extends JacksonJsonParserBase<ChannelScheduleEntry> {

		/**
		 * Sub-parsers that handle individual fields; the ScheduleTime and Title parsers are built
		 * from the ObjectMapper passed to the constructor.
		 */
		private final ScheduleTime.Parser mScheduleTimeParser;
		private final ListParser<String> mScheduleAttributeListParser;
		private final Title.Parser mTitleParser;
		private final SimpleParsers.StringParser mStringParser;
		/**
		 * Holds the same StringParser.INSTANCE as mStringParser and is used only for
		 * titleAvailabilityStatus.
		 */
		private final SimpleParsers.StringParser mTitleAvailabilityStatusParser;

		/**
		 * Constructs a new Parser provided required dependencies
		 * 
		 * @param objectMapper
		 */
		public Parser(@Nonnull final ObjectMapper objectMapper) {
			super(objectMapper);
			this.mScheduleTimeParser = new ScheduleTime.Parser(objectMapper);
			this.mScheduleAttributeListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
			this.mTitleParser = new Title.Parser(objectMapper);
			this.mStringParser = SimpleParsers.StringParser.INSTANCE;
			this.mTitleAvailabilityStatusParser = SimpleParsers.StringParser.INSTANCE;
		}

		@Nonnull
		private ChannelScheduleEntry parseInternal(@Nonnull final JsonParser jp)
				throws IOException, JsonParseException, JsonContractException {
			// Streaming parse. Precondition: the parser is positioned on the entry's START_OBJECT.
			// The loop acts only on field-name tokens, and each value is either handed to a
			// sub-parser or skipped before the loop advances again.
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
					// Captured after moving onto the value, so the null checks below test the
					// value token rather than the field name.
					final JsonToken currentToken = jp.getCurrentToken();
					try {
						// Duplicate keys overwrite, so {"titleId":"a","titleId":"b"} leaves "b".
						// An explicit null assigns null, which build turns into absent, and the
						// sub-parser is not called.
						switch (fieldName) {
							case "titleRetrievalErrorMessage":
								builder.titleRetrievalErrorMessage = currentToken == JsonToken.VALUE_NULL
										? null : this.mStringParser.parse(jp);
								break;
							case "time":
								builder.time = currentToken == JsonToken.VALUE_NULL ? null
										: this.mScheduleTimeParser.parse(jp);
								break;
							case "title":
								builder.title = currentToken == JsonToken.VALUE_NULL ? null
										: this.mTitleParser.parse(jp);
								break;
							case "scheduleAttributes":
								builder.scheduleAttributes = currentToken == JsonToken.VALUE_NULL
										? null
										: this.mScheduleAttributeListParser.parse(jp);
								break;
							case "titleId":
								builder.titleId = currentToken == JsonToken.VALUE_NULL ? null
										: this.mStringParser.parse(jp);
								break;
							case "titleAvailabilityStatus":
								builder.titleAvailabilityStatus = currentToken == JsonToken.VALUE_NULL
										? null
										: this.mTitleAvailabilityStatusParser.parse(jp);
								break;
							default:
								// Unknown field: for an object or array value, skipChildren jumps
								// to its matching close token so nested keys are not mistaken for
								// this entry's fields; for a scalar it does nothing.
								jp.skipChildren();
								break;
						}

					} catch (final JsonContractException exception) {
						// Skips the rest of a failed value if the parser is still on its opening
						// token, so the loop can resume at the next field. The builder field keeps
						// its earlier value, which is null unless a duplicate key set it before.
						// Only JsonContractException is caught; IOException and JsonParseException
						// propagate to the caller.
						jp.skipChildren();
						ServiceTypesProxy.getInstance().exception(exception,
								fieldName
										+ " failed to parse when parsing ChannelScheduleEntry so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}
			// An empty object {} yields an entry with all six fields absent.
			return builder.build();
		}

		@Nonnull
		private ChannelScheduleEntry parseInternal(@Nonnull final JsonNode jp)
				throws IOException, JsonContractException {
			// Tree parse: the node is checked by JsonParsingUtils.throwIfNotObject, labelled with
			// the type name, before any field is read.
			JsonParsingUtils.throwIfNotObject(jp, "ChannelScheduleEntry");
			final Builder builder = new Builder();
			// Iterates the node's own field names; unknown ones hit the empty default and need no
			// skipping because nothing is consumed from a stream.
			for (final Iterator<String> iter = jp.fieldNames(); iter.hasNext();) {
				final String fieldName = iter.next();
				final JsonNode node = jp.get(fieldName);
				try {
					switch (fieldName) {
						case "titleRetrievalErrorMessage":
							builder.titleRetrievalErrorMessage = node.isNull() ? null
									: this.mStringParser.parse(node);
							break;
						case "time":
							builder.time = node.isNull() ? null : this.mScheduleTimeParser.parse(node);
							break;
						case "title":
							builder.title = node.isNull() ? null : this.mTitleParser.parse(node);
							break;
						case "scheduleAttributes":
							builder.scheduleAttributes = node.isNull() ? null
									: this.mScheduleAttributeListParser.parse(node);
							break;
						case "titleId":
							builder.titleId = node.isNull() ? null : this.mStringParser.parse(node);
							break;
						case "titleAvailabilityStatus":
							builder.titleAvailabilityStatus = node.isNull() ? null
									: this.mTitleAvailabilityStatusParser.parse(node);
							break;
						default:
							break;
					}

				} catch (final JsonContractException exception) {
					// A failed field is reported and left unset; unlike the streaming path, there
					// is no cursor to move past the bad value.
					ServiceTypesProxy.getInstance().exception(exception,
							fieldName
									+ " failed to parse when parsing ChannelScheduleEntry so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return builder.build();
		}

		/**
		 * Parses JsonParser into ChannelScheduleEntry
		 * 
		 * @param jp {@link JsonParser}
		 * @returns {@link ChannelScheduleEntry}
		 */
		@Nonnull
		@Override
		public ChannelScheduleEntry parse(@Nonnull final JsonParser jp)
				throws IOException, JsonParseException, JsonContractException {
			// Wraps the streaming parse in a trace named "ChannelScheduleEntry:Parse"; the finally
			// block ends the trace even when parsing throws.
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			final Object traceToken = proxy.beginTrace("ChannelScheduleEntry:Parse");
			try {
				return this.parseInternal(jp);
			} finally {
				proxy.endTrace(traceToken);
			}
		}

		/**
		 * Parses JsonNode into ChannelScheduleEntry
		 *
		 * @param jp {@link JsonNode}
		 * @returns {@link ChannelScheduleEntry}
		 */
		@Nonnull
		@Override
		public ChannelScheduleEntry parse(@Nonnull final JsonNode jp)
				throws IOException, JsonContractException {
			// Same as the streaming entry point but traced as "ChannelScheduleEntry:ParseTree",
			// which tells the two parsing paths apart in traces.
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			final Object traceToken = proxy.beginTrace("ChannelScheduleEntry:ParseTree");
			try {
				return this.parseInternal(jp);
			} finally {
				proxy.endTrace(traceToken);
			}
		}

	}

}
