/*
 * Represents a tenant's playback-resources request with two required strings, ipAddress and
 * tenantId, and two optional sub-requests for playback URLs and a cuepoint playlist. The Parser
 * reads a JSON object into a Builder field by field and delegates the sub-requests to their own
 * parsers. It then checks the two required fields with JsonParsingUtils.checkNotNull before
 * calling build. build enforces the same rule again with Preconditions.checkNotNull, so an
 * instance can never hold a null ipAddress or tenantId. Both parse paths run inside a
 * ServiceTypesProxy trace.
 */
package com.amazon.atvplaybackresource;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class PlaybackResourcesForTenantRequest {
	/**
	 * The optional sub-requests become absent when missing, null or unparsable. ipAddress and
	 * tenantId are plain Strings because the constructor rejects null for them.
	 */
	public final Optional<CuepointPlaylistForTenantRequest> cuepointPlaylistRequest;
	public final String ipAddress;
	public final String tenantId;
	public final Optional<PlaybackUrlsForTenantRequest> playbackUrlsRequest;

	private PlaybackResourcesForTenantRequest(PlaybackResourcesForTenantRequest.Builder builder) {
		this.cuepointPlaylistRequest = Optional.fromNullable(builder.cuepointPlaylistRequest);
		// Guava's checkNotNull throws NullPointerException with this message when a Builder is
		// built without ipAddress, including a Builder filled by hand rather than by the Parser.
		this.ipAddress = Preconditions.checkNotNull(builder.ipAddress, "Unexpected null field: ipAddress");
		this.tenantId = Preconditions.checkNotNull(builder.tenantId, "Unexpected null field: tenantId");
		this.playbackUrlsRequest = Optional.fromNullable(builder.playbackUrlsRequest);
	}

	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(!(obj instanceof PlaybackResourcesForTenantRequest)) {
			return false;
		} else {
			PlaybackResourcesForTenantRequest other = (PlaybackResourcesForTenantRequest)obj;
			// Compares all four fields in declaration order, stopping at the first difference.
			return !Objects.equal(this.cuepointPlaylistRequest, other.cuepointPlaylistRequest)?false:(!Objects.equal(this.ipAddress, other.ipAddress)?false:(!Objects.equal(this.tenantId, other.tenantId)?false:Objects.equal(this.playbackUrlsRequest, other.playbackUrlsRequest)));
		}
	}

	public int hashCode() {
		return Objects.hashCode(new Object[]{this.cuepointPlaylistRequest, this.ipAddress, this.tenantId, this.playbackUrlsRequest});
	}

	public String toString() {
		return MoreObjects.toStringHelper(this).add("cuepointPlaylistRequest", this.cuepointPlaylistRequest).add("ipAddress", this.ipAddress).add("tenantId", this.tenantId).add("playbackUrlsRequest", this.playbackUrlsRequest).toString();
	}

	@VisibleForTesting
	@NotThreadSafe
	public static class Builder {
		public CuepointPlaylistForTenantRequest cuepointPlaylistRequest;
		public String ipAddress;
		public String tenantId;
		public PlaybackUrlsForTenantRequest playbackUrlsRequest;

		public PlaybackResourcesForTenantRequest build() {
			return new PlaybackResourcesForTenantRequest(this);
		}
	}

	public static class Parser extends JacksonJsonParserBase<PlaybackResourcesForTenantRequest> {
		private final CuepointPlaylistForTenantRequest.Parser mCuepointPlaylistForTenantRequestParser;
		/**
		 * Both plain string fields share the StringParser INSTANCE: ipAddress is read through
		 * mipParser and tenantId through mstringTargetParser.
		 */
		private final SimpleParsers.StringParser mipParser = SimpleParsers.StringParser.INSTANCE;
		private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
		private final PlaybackUrlsForTenantRequest.Parser mPlaybackUrlsForTenantRequestParser;

		public Parser(@Nonnull ObjectMapper objectMapper) {
			super(objectMapper);
			this.mCuepointPlaylistForTenantRequestParser = new CuepointPlaylistForTenantRequest.Parser(objectMapper);
			this.mPlaybackUrlsForTenantRequestParser = new PlaybackUrlsForTenantRequest.Parser(objectMapper);
		}

		@Nonnull
		private PlaybackResourcesForTenantRequest parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			PlaybackResourcesForTenantRequest.Builder builder = new PlaybackResourcesForTenantRequest.Builder();
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

			for(JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
				if(token == JsonToken.FIELD_NAME) {
					String fieldName = parser.getCurrentName();
					parser.nextToken();
					JsonToken valueToken = parser.getCurrentToken();

					try {
						switch(fieldName) {
							case "ipAddress":
								builder.ipAddress = valueToken == JsonToken.VALUE_NULL?null:this.mipParser.parse(parser);
							 	break;

							case "tenantId":
								builder.tenantId = valueToken == JsonToken.VALUE_NULL?null:this.mstringTargetParser.parse(parser);
							 	break;

							case "playbackUrlsRequest":
								builder.playbackUrlsRequest = valueToken == JsonToken.VALUE_NULL?null:this.mPlaybackUrlsForTenantRequestParser.parse(parser);
							 	break;

							case "cuepointPlaylistRequest":
								builder.cuepointPlaylistRequest = valueToken == JsonToken.VALUE_NULL?null:this.mCuepointPlaylistForTenantRequestParser.parse(parser);
							 	break;

							default:
								// Unknown fields are skipped whole when they are objects or
								// arrays, so their inner field names are never mistaken for this
								// object's fields.
								parser.skipChildren();
						}
					} catch (JsonContractException e) {
						parser.skipChildren();
						// A field that fails to parse is reported and left null. For ipAddress or
						// tenantId, that null then reaches the required-field checks after the
						// loop.
						ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlaybackResourcesForTenantRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}

			// Required fields are checked only after every field has been read, because they may
			// appear in any order. For example, with {"tenantId":"t1"} the loop ends with
			// ipAddress still null when this check runs. If the check let it pass, build would
			// throw NullPointerException with "Unexpected null field: ipAddress".
			JsonParsingUtils.checkNotNull(builder.ipAddress, this, "ipAddress");
			JsonParsingUtils.checkNotNull(builder.tenantId, this, "tenantId");
			return builder.build();
		}

		@Nonnull
		private PlaybackResourcesForTenantRequest parseInternal(@Nonnull JsonNode json) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(json, "PlaybackResourcesForTenantRequest");
			PlaybackResourcesForTenantRequest.Builder builder = new PlaybackResourcesForTenantRequest.Builder();
			Iterator fieldNames = json.fieldNames();

			while(fieldNames.hasNext()) {
				String fieldToken = (String)fieldNames.next();
				JsonNode fieldName = json.get(fieldToken);

				try {
					switch(fieldToken) {
						case "ipAddress":
							builder.ipAddress = fieldName.isNull()?null:this.mipParser.parse(fieldName);
						 	break;

						case "tenantId":
							builder.tenantId = fieldName.isNull()?null:this.mstringTargetParser.parse(fieldName);
						 	break;

						case "playbackUrlsRequest":
							builder.playbackUrlsRequest = fieldName.isNull()?null:this.mPlaybackUrlsForTenantRequestParser.parse(fieldName);
						 	break;

						case "cuepointPlaylistRequest":
							builder.cuepointPlaylistRequest = fieldName.isNull()?null:this.mCuepointPlaylistForTenantRequestParser.parse(fieldName);
						 	break;
					}
				} catch (JsonContractException e) {
					// No skipChildren here, because a tree has no cursor that must be moved past
					// the bad value.
					ServiceTypesProxy.getInstance().exception(e, fieldToken + " failed to parse when parsing PlaybackResourcesForTenantRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			JsonParsingUtils.checkNotNull(builder.ipAddress, this, "ipAddress");
			JsonParsingUtils.checkNotNull(builder.tenantId, this, "tenantId");
			return builder.build();
		}

		@Nonnull
		public PlaybackResourcesForTenantRequest parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// The trace handle is ended in finally, so the trace closes on success and on any
			// exception, including one raised by the required-field checks or by build.
			Object handle = proxy.beginTrace("PlaybackResourcesForTenantRequest:Parse");

			PlaybackResourcesForTenantRequest result;
			try {
				result = this.parseInternal(parser);
			} finally {
				proxy.endTrace(handle);
			}

			return result;
		}

		@Nonnull
		public PlaybackResourcesForTenantRequest parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// The tree path is traced under a separate "ParseTree" label, so stream parses and
			// tree parses can be told apart.
			Object handle = proxy.beginTrace("PlaybackResourcesForTenantRequest:ParseTree");

			PlaybackResourcesForTenantRequest result;
			try {
				result = this.parseInternal(jsonNode);
			} finally {
				proxy.endTrace(handle);
			}

			return result;
		}
	}
}
