/*
 * Models a response of recommended cuepoint assets: an optional immutable list of AssetMetadata
 * and an optional adSystem string. The nested Parser reads either a streaming JsonParser or a
 * JsonNode tree into a Builder, then builds the immutable result. A ListParser wrapping
 * AssetMetadata.Parser handles the list, and the shared StringParser instance handles adSystem.
 * Each public parse runs inside a begin/end trace from ServiceTypesProxy. A field that fails its
 * contract is reported and left unset while the other field is still read.
 */
package com.amazon.atv.cuepoint;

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

public class GetRecommendedCuepointAssetsResponse {
	/**
	 * Absent when assetMetadataList is missing, null, or fails to parse; an empty JSON array still
	 * gives a present, empty list, because only null maps to absent.
	 */
	public final Optional<ImmutableList<AssetMetadata>> assetMetadataList;
	/**
	 * Present only when adSystem held a value that the string parser accepted.
	 */
	public final Optional<String> adSystem;

	private GetRecommendedCuepointAssetsResponse(Builder builder) {
		assetMetadataList = Optional.fromNullable(builder.assetMetadataList);
		adSystem = Optional.fromNullable(builder.adSystem);
	}

	@Override
	public boolean equals(Object other) {
		// Both fields must match for equality; a missing list and a missing adSystem count as
		// equal to each other's absence.
		return (other == this) ? true : (!(other instanceof GetRecommendedCuepointAssetsResponse) ? false : Objects.equal(assetMetadataList, ((GetRecommendedCuepointAssetsResponse)other).assetMetadataList) && Objects.equal(adSystem, ((GetRecommendedCuepointAssetsResponse)other).adSystem));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(assetMetadataList, adSystem);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("assetMetadataList", assetMetadataList).add("adSystem", adSystem).toString();
	}

	/**
	 * Fields start null, so any field never assigned ends up absent in the built response.
	 */
	@NotThreadSafe
	@VisibleForTesting
	public static class Builder {
		public ImmutableList<AssetMetadata> assetMetadataList;
		public String adSystem;

		public GetRecommendedCuepointAssetsResponse build() {
			return new GetRecommendedCuepointAssetsResponse(this);
		}
	}


	public static class Parser extends JacksonJsonParserBase<GetRecommendedCuepointAssetsResponse> {
		/**
		 * Parses each array element with an AssetMetadata.Parser that shares this Parser's
		 * ObjectMapper.
		 */
		private final ListParser<AssetMetadata> mAssetMetadataListParser;
		private final SimpleParsers.StringParser mStringParser;

		public Parser(@Nonnull ObjectMapper mapper) {
			super(mapper);
			mAssetMetadataListParser = ListParser.newParser(new AssetMetadata.Parser(mapper));
			mStringParser = SimpleParsers.StringParser.INSTANCE;
		}

		@Nonnull
		private GetRecommendedCuepointAssetsResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();
			// Requires the parser to be positioned on START_OBJECT; any other token fails the
			// check before anything is read.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

			for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
				if (token == JsonToken.FIELD_NAME) {
					final String fieldName = parser.getCurrentName();
					// Advances from the field name to its value before the switch inspects it.
					parser.nextToken();
					final JsonToken fieldToken = parser.getCurrentToken();
					try {
						switch (fieldName) {
							case "assetMetadataList":
								// A JSON null list becomes absent, not an empty list.
								builder.assetMetadataList = (fieldToken == JsonToken.VALUE_NULL) ? null : mAssetMetadataListParser.parse(parser);
								break;
							case "adSystem":
								builder.adSystem = (fieldToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
								break;
							default:
								// Unknown fields are skipped whole so that their nested tokens are
								// not mistaken for fields of this object.
								parser.skipChildren();
								break;
						}
					} catch (JsonContractException ce) {
						// Tries to move past what remains of the failed value so the loop can go
						// on with the next field; the field keeps whatever the builder held
						// before.
						parser.skipChildren();
						ServiceTypesProxy.getInstance().exception(ce, fieldName + " failed to parse when parsing GetRecommendedCuepointAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}

			return builder.build();
		}

		@Nonnull
		private GetRecommendedCuepointAssetsResponse parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
			// The tree path checks that the root is an object before creating the builder.
			JsonParsingUtils.throwIfNotObject(rootNode, "GetRecommendedCuepointAssetsResponse");
			final Builder builder = new Builder();

			Iterator<String> fieldNames = rootNode.fieldNames();
			while (fieldNames.hasNext()) {
				String fieldName = fieldNames.next();
				// Each name comes from the node's own field set, so get returns that field's node.
				JsonNode node = rootNode.get(fieldName);
				try {
					switch (fieldName) {
						case "assetMetadataList":
							builder.assetMetadataList = (node.isNull()) ? null : mAssetMetadataListParser.parse(node);
							break;
						case "adSystem":
							builder.adSystem = (node.isNull()) ? null : mStringParser.parse(node);
							break;
						default:
							break;
					}
				} catch (JsonContractException ce) {
					// No skip is needed here, since a failed node does not move any shared cursor.
					ServiceTypesProxy.getInstance().exception(ce, fieldName + " failed to parse when parsing GetRecommendedCuepointAssetsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			return builder.build();
		}

		@Override
		@Nonnull
		public GetRecommendedCuepointAssetsResponse parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// Trace names end in Parse or ParseTree, so the two input paths can be told apart.
			final Object token = proxy.beginTrace("GetRecommendedCuepointAssetsResponse:Parse");
			try {
				return parseInternal(parser);
			} finally {
				proxy.endTrace(token);
			}
		}

		@Override
		@Nonnull
		public GetRecommendedCuepointAssetsResponse parse(@Nonnull JsonNode rootNode) throws IOException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			final Object token = proxy.beginTrace("GetRecommendedCuepointAssetsResponse:ParseTree");
			try {
				return parseInternal(rootNode);
			} finally {
				proxy.endTrace(token);
			}
		}

	}

}
