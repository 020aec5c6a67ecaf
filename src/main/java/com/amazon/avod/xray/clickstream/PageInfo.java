/*
 * Holds four required string fields that describe a page, and reads them from JSON in one of two
 * ways: streaming through a Jackson JsonParser, or walking a JsonNode tree that is already built.
 * Both parse paths fill a mutable Builder one field at a time. A field that breaks its contract is
 * logged through ServiceTypesProxy and parsing goes on, but the result is rejected if any of the
 * four fields is still null at the end. The public parse methods only wrap the private
 * parseInternal overloads in a begin/end trace pair.
 */
package com.amazon.avod.xray.clickstream;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/** Page level information for X-Ray UX view.
 */
public class PageInfo {
	public final String subPageType;

	public final String pageTypeIdSource;

	public final String pageType;

	public final String pageTypeId;

	/**
	 * Preconditions checks the fields in declaration order, so a Builder with several nulls
	 * reports only the first, for example subPageType before pageTypeId. Once construction
	 * succeeds, no field is null.
	 */
	private PageInfo(final Builder builder) {
		this.subPageType = Preconditions.checkNotNull(builder.subPageType, "Unexpected null field: subPageType");
		this.pageTypeIdSource = Preconditions.checkNotNull(builder.pageTypeIdSource, "Unexpected null field: pageTypeIdSource");
		this.pageType = Preconditions.checkNotNull(builder.pageType, "Unexpected null field: pageType");
		this.pageTypeId = Preconditions.checkNotNull(builder.pageTypeId, "Unexpected null field: pageTypeId");
	}

	@Override
	public boolean equals(final Object obj) {
		boolean isEqual = false;
		if (obj == this) {
			isEqual = true;
		} else if (obj instanceof PageInfo) {
			final PageInfo rhs = (PageInfo) obj;
			// Compares all four fields. hashCode combines the same four fields, so equal instances
			// always produce equal hashes.
			isEqual = (Objects.equal(subPageType, rhs.subPageType) && Objects.equal(pageTypeIdSource, rhs.pageTypeIdSource) && Objects.equal(pageType, rhs.pageType)
						&&  Objects.equal(pageTypeId, rhs.pageTypeId));
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(subPageType, pageTypeIdSource, pageType, pageTypeId);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("subPageType", subPageType)
				.add("pageTypeIdSource", pageTypeIdSource)
				.add("pageType", pageType)
				.add("pageTypeId", pageTypeId)
				.toString();
	}


	/**
	 * Its fields are public, mutable and unchecked until build() runs, so a partly filled Builder
	 * is a normal state during parsing.
	 */
	@VisibleForTesting
	@NotThreadSafe
	public static class Builder {
		public String subPageType;

		public String pageTypeIdSource;

		public String pageType;

		public String pageTypeId;

		public PageInfo build() {
			// Each call builds a new PageInfo from the Builder's current values. It throws
			// NullPointerException if any field is still null.
			return new PageInfo(this);
		}
	}

	public static class Parser extends JacksonJsonParserBase<PageInfo> {
		public Parser(@Nonnull final ObjectMapper objectMapper) {
			super(objectMapper);
		}

		/**
		 * One shared string parser serves all four fields in both parse paths.
		 */
		private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

		/**
		 * @throws JsonContractException This indicates the incoming JSON represents an illegal model instance and therefore has failed the contract.
		 */
		@Nonnull
		private PageInfo parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final Builder typeBuilder = new Builder();
			// NOTE: This parser does *not* call parser.nextToken() on entry, thus the state of the current token at entry is assumed
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
			// Each pass must end with the parser on the last token of the value it consumed.
			// Otherwise the next nextToken() would not land on the following field name or on the
			// object's end.
			for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
				// NOTE: isInsideObject does *not* protect against malformed JSON (ie "wrongFieldName1:wrongFieldName2:wrongFieldName3") so we must explicitly check for FIELD_NAME
				if (token == JsonToken.FIELD_NAME) {
					final String fieldName = parser.getCurrentName();
					// Moves from the field name onto its value. valueToken is that value's first
					// token, which the null checks below inspect.
					parser.nextToken();
					final JsonToken valueToken = parser.getCurrentToken();
					try {
						switch (fieldName) {
							case "subPageType":
								// An explicit JSON null stores null, so the field fails the
								// required-field check below instead of reaching the string
								// parser. A repeated key overwrites the earlier value.
								typeBuilder.subPageType = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
								break;
							case "pageTypeIdSource":
								typeBuilder.pageTypeIdSource = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
								break;
							case "pageType":
								typeBuilder.pageType = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
								break;
							case "pageTypeId":
								typeBuilder.pageTypeId = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
								break;
							default:
								// Unknown fields are skipped
								parser.skipChildren();
								break;
						}
					} catch (final JsonContractException ex) {
						// Skips any nested value left behind by the failed field, so the loop
						// picks up again at this object's next field.
						parser.skipChildren();
						// This field failed to parse but it may be optional so just try to continue
						final ServiceTypesProxy forensics = ServiceTypesProxy.getInstance();
						// The failed field keeps whatever value it had before, which is null
						// unless an earlier duplicate key set it. The required-field checks below
						// then decide whether the whole parse fails.
						forensics.exception(ex, fieldName + " failed to parse when parsing PageInfo so we may drop this from the response "
								+ "(if field was required). Will try to continue parsing.");
					}
				}
			}

			// The parse fails here if a required field was missing, explicitly null, or failed to
			// parse. For example, {"pageType":"ATVXray"} alone stops at the subPageType check.
			JsonParsingUtils.checkNotNull(typeBuilder.subPageType, this, "subPageType");
			JsonParsingUtils.checkNotNull(typeBuilder.pageTypeIdSource, this, "pageTypeIdSource");
			JsonParsingUtils.checkNotNull(typeBuilder.pageType, this, "pageType");
			JsonParsingUtils.checkNotNull(typeBuilder.pageTypeId, this, "pageTypeId");

			// build()'s own null checks cannot fire here because all four fields were just
			// verified.
			return typeBuilder.build();
		}

		/**
		 * @throws JsonContractException This indicates the incoming JSON represents an illegal model instance and therefore has failed the contract.
		 */
		@Nonnull
		private PageInfo parseInternal(@Nonnull final JsonNode jtree) throws IOException, JsonContractException {
			// Rejects a node that is not a JSON object before any field is read.
			JsonParsingUtils.throwIfNotObject(jtree, "PageInfo");
			final Builder typeBuilder = new Builder();
			final Iterator<String> fieldNames = jtree.fieldNames();
			while (fieldNames.hasNext()) {
				final String fieldName = fieldNames.next();
				// Tree nodes can be read in any order, so unknown or failed fields need no
				// skipping as they do in the streaming path.
				final JsonNode jfield = jtree.get(fieldName);
				try {
					switch (fieldName) {
						case "subPageType":
							// A JSON null node stores null and is then rejected by the
							// required-field checks below.
							typeBuilder.subPageType = jfield.isNull() ? null : mStringParser.parse(jfield);
							break;
						case "pageTypeIdSource":
							typeBuilder.pageTypeIdSource = jfield.isNull() ? null : mStringParser.parse(jfield);
							break;
						case "pageType":
							typeBuilder.pageType = jfield.isNull() ? null : mStringParser.parse(jfield);
							break;
						case "pageTypeId":
							typeBuilder.pageTypeId = jfield.isNull() ? null : mStringParser.parse(jfield);
							break;
						default:
							// Unknown fields are ignored
							break;
					}
				} catch (final JsonContractException ex) {
					// This field failed to parse but it may be optional so just try to continue
					final ServiceTypesProxy forensics = ServiceTypesProxy.getInstance();
					// The field stays unset and parsing moves on to the next field name.
					forensics.exception(ex, fieldName + " failed to parse when parsing PageInfo so we may drop this from the response "
							+ "(if field was required). Will try to continue parsing.");
				}
			}

			// Same required-field checks as the streaming path, so both inputs accept and reject
			// the same documents.
			JsonParsingUtils.checkNotNull(typeBuilder.subPageType, this, "subPageType");
			JsonParsingUtils.checkNotNull(typeBuilder.pageTypeIdSource, this, "pageTypeIdSource");
			JsonParsingUtils.checkNotNull(typeBuilder.pageType, this, "pageType");
			JsonParsingUtils.checkNotNull(typeBuilder.pageTypeId, this, "pageTypeId");

			return typeBuilder.build();
		}

		/**
		 * @throws JsonContractException This indicates the incoming JSON represents an illegal model instance and therefore has failed the contract.
		 */
		@Nonnull
		@Override
		public PageInfo parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy forensics = ServiceTypesProxy.getInstance();
            // The trace label tells streaming parses ("Parse") apart from tree parses
            // ("ParseTree").
            final Object traceId = forensics.beginTrace("PageInfo:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // endTrace runs in finally, so the trace is closed even when parseInternal throws.
                forensics.endTrace(traceId);
            }
		}

		/**
		 * @throws JsonContractException This indicates the incoming JSON represents an illegal model instance and therefore has failed the contract.
		 */
		@Nonnull
		@Override
		public PageInfo parse(@Nonnull final JsonNode jtree) throws IOException, JsonContractException {
            final ServiceTypesProxy forensics = ServiceTypesProxy.getInstance();
            final Object traceId = forensics.beginTrace("PageInfo:ParseTree");
            try {
                return parseInternal(jtree);
			} finally {
                forensics.endTrace(traceId);
            }
		}
	}
}
