/*
 * Holds a CDN name, a protocol value and a list of URL strings, and builds it from a JSON object
 * either by streaming tokens from a JsonParser or by walking a JsonNode. Each path fills a mutable
 * Builder and logs any field that raises JsonContractException, then carries on with the other
 * keys. The built instance wraps every field in an Optional, which is absent when the key was
 * missing, held null or failed to parse. Each public parse brackets its work with a begin/end
 * trace.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.ProtocolType;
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
 * A set of cdn urls
 */
public class CdnUrlSet {

	public final Optional<ImmutableList<String>> urls;

	/**
	 * Read by an EnumParser over ProtocolType. A JsonContractException from it leaves protocol
	 * absent rather than failing the whole object.
	 */
	public final Optional<ProtocolType> protocol;

	public final Optional<String> cdn;

	/**
	 * fromNullable turns each unset builder field into absent; the urls list reference is shared
	 * with the builder.
	 */
	private CdnUrlSet(Builder builder) {
		this.urls = Optional.fromNullable(builder.urls);
		this.protocol = Optional.fromNullable(builder.protocol);
		this.cdn = Optional.fromNullable(builder.cdn);
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof CdnUrlSet)) {
			return false;
		}

		CdnUrlSet that = (CdnUrlSet) obj;

		// Compares the same three fields that hashCode combines; Optional equality compares the
		// wrapped values.
		return Objects.equal(this.urls, that.urls)
			&& Objects.equal(this.protocol, that.protocol)
			&& Objects.equal(this.cdn, that.cdn);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(urls, protocol, cdn);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("urls", urls)
			.add("protocol", protocol)
			.add("cdn", cdn)
			.toString();
	}

	/**
	 * Builder for {@link CdnUrlSet}
	 */
	@VisibleForTesting
	@NotThreadSafe
	public static class Builder {

		/**
		 * Public, mutable fields; null means not set, and build may be called repeatedly, each
		 * time producing a new instance.
		 */
		public ImmutableList<String> urls;
		public ProtocolType protocol;
		public String cdn;

		public CdnUrlSet build() {
			return new CdnUrlSet(this);
		}
	}

	/**
	 * Parser for {@link CdnUrlSet}
	 */
	public static class Parser extends JacksonJsonParserBase<CdnUrlSet> {
		private final ListParser<String> mStringListParser;
		private final SimpleParsers.StringParser mStringParser;
		private final EnumParser<ProtocolType> mProtocolTypeParser;

		public Parser(@Nonnull final ObjectMapper objectMapper) {
			super(objectMapper);

			// Each list element is read by the shared StringParser INSTANCE.
			this.mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
			this.mStringParser = SimpleParsers.StringParser.INSTANCE;
			this.mProtocolTypeParser = EnumParser.newParser(ProtocolType.class);
		}

		@Nonnull
		private CdnUrlSet parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			Builder builder = new Builder();
			// Precondition: the parser must already be on START_OBJECT, or checkEqual rejects the
			// input.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
			for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
				if (token == JsonToken.FIELD_NAME) {
					String fieldName = jp.getCurrentName();
					// Steps onto the value so the null check and the value parser both see the
					// value token, not the key.
					jp.nextToken();
					JsonToken valueToken = jp.getCurrentToken();
					try {
						switch (fieldName) {
							case "urls":
                                builder.urls =
                                    valueToken == JsonToken.VALUE_NULL ? null : mStringListParser.parse(jp);
								break;
							case "protocol":
                                builder.protocol =
                                    valueToken == JsonToken.VALUE_NULL ? null : mProtocolTypeParser.parse(jp);
								break;
							case "cdn":
                                builder.cdn =
                                    valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
								break;
							default:
								// skipChildren passes over a nested object or array under an
								// unknown key and leaves a scalar in place, so the loop resumes at
								// the next key.
								jp.skipChildren();
						}
					} catch (JsonContractException e) {
						// The failed field stays at its earlier builder value, normally null, so a
						// bad "protocol" with a good "cdn" yields protocol absent and cdn present.
						jp.skipChildren();
						ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " + CdnUrlSet.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}
			return builder.build();
		}

		@Nonnull
		private CdnUrlSet parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(node, CdnUrlSet.class.getSimpleName());

			Builder builder = new Builder();
			for (Iterator<String> fields = node.fieldNames(); fields.hasNext(); ) {
				String fieldName = fields.next();
				JsonNode childNode = node.get(fieldName);
				try {
					// Unknown keys fall through with no default branch, since tree children need
					// no skipping.
					switch (fieldName) {
						case "urls":
                            builder.urls =
                                childNode.isNull() ? null : mStringListParser.parse(childNode);
							break;
						case "protocol":
                            builder.protocol =
                                childNode.isNull() ? null : mProtocolTypeParser.parse(childNode);
							break;
						case "cdn":
                            builder.cdn =
							    childNode.isNull() ? null : mStringParser.parse(childNode);
							break;
					}
				} catch (JsonContractException e) {
					ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " + CdnUrlSet.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return builder.build();
		}

		@Nonnull
		@Override
		public CdnUrlSet parse(@Nonnull final JsonParser jp)
				throws IOException, JsonParseException, JsonContractException
		{
			ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// Uses a different label from the tree path ("CdnUrlSet:ParseTree"), so the two entry
			// points show up separately in traces.
			Object traceTicket = proxy.beginTrace("CdnUrlSet:Parse");
			try {
				return parseInternal(jp);
			} finally {
				// Runs in finally, so the trace is closed even when parsing throws.
				proxy.endTrace(traceTicket);
			}
		}

		@Nonnull
		@Override
		public CdnUrlSet parse(@Nonnull final JsonNode node)
				throws IOException, JsonContractException
		{
			ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			Object traceTicket = proxy.beginTrace("CdnUrlSet:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				proxy.endTrace(traceTicket);
			}
		}
	}
}
