/*
 * Holds one CDN's group of AV URL entries along with descriptive string attributes, and builds it
 * from a JSON object in one of two ways: by streaming tokens from a JsonParser, or by walking a
 * JsonNode tree. Both paths fill a mutable Builder field by field, then build an instance whose
 * fields are all Optionals. A field is absent when its key was missing, held JSON null, or failed
 * to parse. Each public parse wraps its private parseInternal in a begin/end trace pair. A
 * JsonContractException on one field is logged, and parsing continues with the remaining keys.
 */
package com.amazon.urlvending;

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
 * A set of Avs urls and their corresponding cdn
 */
public class AvUrlsCdnSet {

	/**
	 * Every field here is covered by equals, hashCode, toString, the Builder and both parse paths,
	 * so a new field must be added to all of them.
	 */
	public final Optional<String> cdn;

	public final Optional<String> bitrateAdaption;

	public final Optional<String> streamingTechnology;

	/**
	 * Present only when the key held a non-null value that the list parser, built over
	 * AvUrlInfo.Parser, accepted.
	 */
	public final Optional<ImmutableList<AvUrlInfo>> avUrlInfoList;

	public final Optional<String> majorVersion;

	public final Optional<String> urlSetId;

	public final Optional<String> audioTrackId;

	public final Optional<String> encode;

	public final Optional<String> cdnWeightsRank;

	public final Optional<String> drm;

	public final Optional<String> hdrFormat;

	/**
	 * fromNullable turns each unset builder field into an absent Optional. The list reference is
	 * wrapped as is, so the instance and its builder refer to the same ImmutableList.
	 */
	private AvUrlsCdnSet(Builder builder) {
		this.cdn = Optional.fromNullable(builder.cdn);
		this.bitrateAdaption = Optional.fromNullable(builder.bitrateAdaption);
		this.streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
		this.avUrlInfoList = Optional.fromNullable(builder.avUrlInfoList);
		this.majorVersion = Optional.fromNullable(builder.majorVersion);
		this.urlSetId = Optional.fromNullable(builder.urlSetId);
		this.audioTrackId = Optional.fromNullable(builder.audioTrackId);
		this.encode = Optional.fromNullable(builder.encode);
		this.cdnWeightsRank = Optional.fromNullable(builder.cdnWeightsRank);
		this.drm = Optional.fromNullable(builder.drm);
		this.hdrFormat = Optional.fromNullable(builder.hdrFormat);
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof AvUrlsCdnSet)) {
			return false;
		}

		AvUrlsCdnSet that = (AvUrlsCdnSet) obj;

		// Optional equality compares the wrapped values, so two absent fields match and a present
		// field never equals an absent one.
		return Objects.equal(this.cdn, that.cdn)
			&& Objects.equal(this.bitrateAdaption, that.bitrateAdaption)
			&& Objects.equal(this.streamingTechnology, that.streamingTechnology)
			&& Objects.equal(this.avUrlInfoList, that.avUrlInfoList)
			&& Objects.equal(this.majorVersion, that.majorVersion)
			&& Objects.equal(this.urlSetId, that.urlSetId)
			&& Objects.equal(this.audioTrackId, that.audioTrackId)
			&& Objects.equal(this.encode, that.encode)
			&& Objects.equal(this.cdnWeightsRank, that.cdnWeightsRank)
			&& Objects.equal(this.drm, that.drm)
			&& Objects.equal(this.hdrFormat, that.hdrFormat);
	}

	@Override
	public int hashCode() {
		// Hashes the same eleven fields that equals compares, so equal instances get equal hash
		// codes.
		return Objects.hashCode(cdn, bitrateAdaption, streamingTechnology, avUrlInfoList,
								majorVersion, urlSetId, audioTrackId, encode, cdnWeightsRank, drm, hdrFormat);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("cdn", cdn)
			.add("bitrateAdaption", bitrateAdaption)
			.add("streamingTechnology", streamingTechnology)
			.add("avUrlInfoList", avUrlInfoList)
			.add("majorVersion", majorVersion)
			.add("urlSetId", urlSetId)
			.add("audioTrackId", audioTrackId)
			.add("encode", encode)
			.add("cdnWeightsRank", cdnWeightsRank)
			.add("drm", drm)
			.add("hdrFormat", hdrFormat)
			.toString();
	}

	/**
	 * Builder for {@link AvUrlsCdnSet}
	 */
	@VisibleForTesting
	@NotThreadSafe
	public static class Builder {

		/**
		 * Public, mutable fields filled directly by the parsers or by tests; null means not set,
		 * which the constructor turns into absent.
		 */
		public String cdn;
		public String bitrateAdaption;
		public String streamingTechnology;
		public ImmutableList<AvUrlInfo> avUrlInfoList;
		public String majorVersion;
		public String urlSetId;
		public String audioTrackId;
		public String encode;
		public String cdnWeightsRank;
		public String drm;
		public String hdrFormat;

		/**
		 * Each call makes a new instance from the current field values, so the builder can be
		 * changed and built again without affecting earlier results.
		 */
		public AvUrlsCdnSet build() {
			return new AvUrlsCdnSet(this);
		}
	}

	/**
	 * Parser for {@link AvUrlsCdnSet}
	 */
	public static class Parser extends JacksonJsonParserBase<AvUrlsCdnSet> {
		private final ListParser<AvUrlInfo> mAvUrlInfoListParser;
		private final SimpleParsers.StringParser mCdnParser;
		private final SimpleParsers.StringParser mBitrateAdaptionParser;
		private final SimpleParsers.StringParser mStreamingTechnologyParser;
		/**
		 * Shared by majorVersion, urlSetId, audioTrackId and cdnWeightsRank. Every StringParser
		 * field holds the same INSTANCE, so the separate fields only name which key each serves.
		 */
		private final SimpleParsers.StringParser mStringParser;
		private final SimpleParsers.StringParser mCompressionStandardParser;
		private final SimpleParsers.StringParser mDrmParser;
		private final SimpleParsers.StringParser mDynamicRangeParser;

		public Parser(@Nonnull final ObjectMapper objectMapper) {
			super(objectMapper);

			// The element parser gets the same ObjectMapper this parser was given.
			this.mAvUrlInfoListParser = ListParser.newParser(new AvUrlInfo.Parser(objectMapper));
			this.mCdnParser = SimpleParsers.StringParser.INSTANCE;
			this.mBitrateAdaptionParser = SimpleParsers.StringParser.INSTANCE;
			this.mStreamingTechnologyParser = SimpleParsers.StringParser.INSTANCE;
			this.mStringParser = SimpleParsers.StringParser.INSTANCE;
			this.mCompressionStandardParser = SimpleParsers.StringParser.INSTANCE;
			this.mDrmParser = SimpleParsers.StringParser.INSTANCE;
			this.mDynamicRangeParser = SimpleParsers.StringParser.INSTANCE;
		}

		@Nonnull
		private AvUrlsCdnSet parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
			Builder builder = new Builder();
			// Precondition: the parser must already sit on the object's START_OBJECT token, which
			// checkEqual verifies before any field is read.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
			// Advances one token at a time and stops at the first token for which isInsideObject
			// is false. Tokens that are not FIELD_NAME are passed over.
			for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
				if (token == JsonToken.FIELD_NAME) {
					String fieldName = jp.getCurrentName();
					// Moves onto the value, so the null check looks at the value rather than the
					// key, and each value parser starts on the value's first token.
					jp.nextToken();
					JsonToken valueToken = jp.getCurrentToken();
					try {
						// If a key appears twice, the later value overwrites the earlier builder
						// value, so the last occurrence wins.
						switch (fieldName) {
							case "cdn":
                                // JSON null is stored as null without calling the parser, so it
                                // gives the same absent result as a missing key.
                                builder.cdn =
                                    valueToken == JsonToken.VALUE_NULL ? null : mCdnParser.parse(jp);
								break;
							case "bitrateAdaption":
                                builder.bitrateAdaption =
                                    valueToken == JsonToken.VALUE_NULL ? null : mBitrateAdaptionParser.parse(jp);
								break;
							case "streamingTechnology":
                                builder.streamingTechnology =
                                    valueToken == JsonToken.VALUE_NULL ? null : mStreamingTechnologyParser.parse(jp);
								break;
							case "avUrlInfoList":
                                builder.avUrlInfoList =
                                    valueToken == JsonToken.VALUE_NULL ? null : mAvUrlInfoListParser.parse(jp);
								break;
							case "majorVersion":
                                builder.majorVersion =
                                    valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
								break;
							case "urlSetId":
                                builder.urlSetId =
                                    valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
								break;
							case "audioTrackId":
                                builder.audioTrackId =
                                    valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
								break;
							case "encode":
                                builder.encode =
                                    valueToken == JsonToken.VALUE_NULL ? null : mCompressionStandardParser.parse(jp);
								break;
							case "cdnWeightsRank":
                                builder.cdnWeightsRank =
                                    valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
								break;
							case "drm":
                                builder.drm =
                                    valueToken == JsonToken.VALUE_NULL ? null : mDrmParser.parse(jp);
								break;
							case "hdrFormat":
                                builder.hdrFormat =
                                    valueToken == JsonToken.VALUE_NULL ? null : mDynamicRangeParser.parse(jp);
								break;
							default:
								// For an unknown key, skipChildren moves past a whole nested
								// object or array and leaves a scalar in place, so the next
								// nextToken reaches the following key.
								jp.skipChildren();
						}
					} catch (JsonContractException e) {
						// Only JsonContractException is caught; IOException and JsonParseException
						// end the whole parse. The failed field keeps its earlier builder value,
						// normally null. For example, if avUrlInfoList fails and drm is "x", the
						// result has avUrlInfoList absent and drm present as "x".
						jp.skipChildren();
						ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " + AvUrlsCdnSet.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}
			return builder.build();
		}

		@Nonnull
		private AvUrlsCdnSet parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
			// The node is checked to be an object before any field is read.
			JsonParsingUtils.throwIfNotObject(node, AvUrlsCdnSet.class.getSimpleName());

			Builder builder = new Builder();
			// Walks the node's own keys. There is no default branch, because unknown keys need no
			// skipping when reading a tree.
			for (Iterator<String> fields = node.fieldNames(); fields.hasNext(); ) {
				String fieldName = fields.next();
				JsonNode childNode = node.get(fieldName);
				try {
					switch (fieldName) {
						case "cdn":
                            builder.cdn = childNode.isNull() ? null : mCdnParser.parse(childNode);
							break;
						case "bitrateAdaption":
                            builder.bitrateAdaption =
                                childNode.isNull() ? null : mBitrateAdaptionParser.parse(childNode);
							break;
						case "streamingTechnology":
                            builder.streamingTechnology =
                                childNode.isNull() ? null : mStreamingTechnologyParser.parse(childNode);
							break;
						case "avUrlInfoList":
                            builder.avUrlInfoList =
                                childNode.isNull() ? null : mAvUrlInfoListParser.parse(childNode);
							break;
						case "majorVersion":
                            builder.majorVersion =
                                childNode.isNull() ? null : mStringParser.parse(childNode);
							break;
						case "urlSetId":
                            builder.urlSetId =
                                childNode.isNull() ? null : mStringParser.parse(childNode);
							break;
						case "audioTrackId":
                            builder.audioTrackId =
                                childNode.isNull() ? null : mStringParser.parse(childNode);
							break;
						case "encode":
                            builder.encode =
							    childNode.isNull() ? null : mCompressionStandardParser.parse(childNode);
							break;
						case "cdnWeightsRank":
                            builder.cdnWeightsRank =
                                childNode.isNull() ? null : mStringParser.parse(childNode);
							break;
						case "drm":
                            builder.drm =
                                childNode.isNull() ? null : mDrmParser.parse(childNode);
							break;
						case "hdrFormat":
                            builder.hdrFormat =
                                childNode.isNull() ? null : mDynamicRangeParser.parse(childNode);
							break;
					}
				} catch (JsonContractException e) {
					// No skipChildren is needed here because each child node is read on its own;
					// the failed field stays at its earlier value.
					ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing " + AvUrlsCdnSet.class.getSimpleName() + " so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}
			return builder.build();
		}

		@Nonnull
		@Override
		public AvUrlsCdnSet parse(@Nonnull final JsonParser jp)
				throws IOException, JsonParseException, JsonContractException
		{
			ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// The trace label differs from the tree path's label, so the two entry points can be
			// told apart.
			Object traceTicket = proxy.beginTrace("AvUrlsCdnSet:Parse");
			try {
				return parseInternal(jp);
			} finally {
				// Ending the trace in finally closes it even when parseInternal throws.
				proxy.endTrace(traceTicket);
			}
		}

		@Nonnull
		@Override
		public AvUrlsCdnSet parse(@Nonnull final JsonNode node)
				throws IOException, JsonContractException
		{
			ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			Object traceTicket = proxy.beginTrace("AvUrlsCdnSet:ParseTree");
			try {
				return parseInternal(node);
			} finally {
				// As on the streaming path, the trace is closed whether or not the tree parse
				// throws.
				proxy.endTrace(traceTicket);
			}
		}
	}
}
