/*
 * Holds an immutable response that wraps one optional cuepoint playlist, filled through a mutable
 * Builder and read from JSON by the nested Parser. The Parser accepts either a streaming
 * JsonParser or a JsonNode tree that is already built, and each public parse wraps the matching
 * private parseInternal in a trace opened and closed through ServiceTypesProxy. Both paths hand
 * the playlist value to a CuepointPlaylist.Parser that is created once from the same ObjectMapper.
 * A field that breaks its JSON contract is reported and left unset instead of failing the whole
 * response.
 */
package com.amazon.atv.cuepoint;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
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

public class GetCuepointPlaylistResponse {
	/**
	 * Absent when the JSON field is missing, is explicitly null, or fails to parse, because
	 * Optional.fromNullable turns a null builder value into absent.
	 */
	public final Optional<CuepointPlaylist> cuepointPlaylist;

	private GetCuepointPlaylistResponse(Builder builder) {
		cuepointPlaylist = Optional.fromNullable(builder.cuepointPlaylist);
	}

	@Override
	public boolean equals(Object other) {
		// Equality rests only on the playlist Optional, so two responses that both lack a playlist
		// are equal.
		return (other == this) ? true : (!(other instanceof GetCuepointPlaylistResponse) ? false : Objects.equal(cuepointPlaylist, ((GetCuepointPlaylistResponse)other).cuepointPlaylist));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(cuepointPlaylist);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("cuepointPlaylist", cuepointPlaylist).toString();
	}

	/**
	 * Mutable and meant for a single thread; reassigning its field after build() does not change a
	 * response that was already built.
	 */
	@NotThreadSafe
	@VisibleForTesting
	public static class Builder {
		public CuepointPlaylist cuepointPlaylist;

		public GetCuepointPlaylistResponse build() {
			return new GetCuepointPlaylistResponse(this);
		}
	}


	public static class Parser extends JacksonJsonParserBase<GetCuepointPlaylistResponse> {
		/**
		 * Built once in the constructor and reused for every playlist this Parser reads.
		 */
		private final CuepointPlaylist.Parser mCuepointPlaylistParser;

		public Parser(@Nonnull ObjectMapper mapper) {
			super(mapper);
			mCuepointPlaylistParser = new CuepointPlaylist.Parser(mapper);
		}

		@Nonnull
		private GetCuepointPlaylistResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final Builder builder = new Builder();
			// The streaming path requires the parser to sit on the object's START_OBJECT token
			// already, so the caller must advance to it first.
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

			// Only FIELD_NAME tokens are acted on, because each field's value is consumed inside
			// the same pass; the loop ends once isInsideObject reports that the object has closed.
			for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
				if (token == JsonToken.FIELD_NAME) {
					final String fieldName = parser.getCurrentName();
					// Steps onto the value so that the null check and the nested parser see the
					// value token, not the name.
					parser.nextToken();
					final JsonToken fieldToken = parser.getCurrentToken();
					try {
						switch (fieldName) {
							case "cuepointPlaylist":
								// An explicit JSON null leaves the field null, and so absent,
								// without calling the nested parser.
								builder.cuepointPlaylist = (fieldToken == JsonToken.VALUE_NULL) ? null : mCuepointPlaylistParser.parse(parser);
								break;
							default:
								// Skips an unknown field's whole value, including any nested
								// object or array, so the next token read belongs to this object.
								parser.skipChildren();
								break;
						}
					} catch (JsonContractException ce) {
						parser.skipChildren();
						// Reported instead of rethrown so one bad field does not sink the
						// response; IOException and JsonParseException still propagate.
						ServiceTypesProxy.getInstance().exception(ce, fieldName + " failed to parse when parsing GetCuepointPlaylistResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}

			return builder.build();
		}

		@Nonnull
		private GetCuepointPlaylistResponse parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
			// Rejects a non-object root up front, matching the START_OBJECT check on the streaming
			// path.
			JsonParsingUtils.throwIfNotObject(rootNode, "GetCuepointPlaylistResponse");
			final Builder builder = new Builder();

			// Unknown names fall through to the default case and are ignored; nothing needs
			// skipping because the tree is already fully read.
			Iterator<String> fieldNames = rootNode.fieldNames();
			while (fieldNames.hasNext()) {
				String fieldName = fieldNames.next();
				JsonNode node = rootNode.get(fieldName);
				try {
					switch (fieldName) {
						case "cuepointPlaylist":
							builder.cuepointPlaylist = (node.isNull()) ? null : mCuepointPlaylistParser.parse(node);
							break;
						default:
							break;
					}
				} catch (JsonContractException ce) {
					ServiceTypesProxy.getInstance().exception(ce, fieldName + " failed to parse when parsing GetCuepointPlaylistResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			return builder.build();
		}

		@Override
		@Nonnull
		public GetCuepointPlaylistResponse parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// The trace closes in the finally block, so it ends even when parsing throws.
			final Object token = proxy.beginTrace("GetCuepointPlaylistResponse:Parse");
			try {
				return parseInternal(parser);
			} finally {
				proxy.endTrace(token);
			}
		}

		@Override
		@Nonnull
		public GetCuepointPlaylistResponse parse(@Nonnull JsonNode rootNode) throws IOException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// The separate ParseTree trace name keeps tree parsing apart from streaming parsing in
			// traces.
			final Object token = proxy.beginTrace("GetCuepointPlaylistResponse:ParseTree");
			try {
				return parseInternal(rootNode);
			} finally {
				proxy.endTrace(token);
			}
		}

	}

}
