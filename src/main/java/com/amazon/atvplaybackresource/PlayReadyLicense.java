/*
 * Represents a license response with three optional parts: an AsinResponse, a
 * PlayReadyResponseMetadata and an encoded license string. The Parser walks a JSON object and
 * hands the two nested objects to their own parsers and the string to the shared StringParser. It
 * stores the results in a Builder, and build wraps each one in a Guava Optional. No field is
 * required: a field that is missing, null or fails to parse ends up as Optional.absent(). Each
 * public parse runs inside a ServiceTypesProxy trace.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atvplaybackresource.playready.AsinResponse;
import com.amazon.atvplaybackresource.playready.PlayReadyResponseMetadata;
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

public class PlayReadyLicense {
	/**
	 * Each field is absent when the JSON omitted it, gave null, or failed to parse it; the field
	 * itself is never null.
	 */
	public final Optional<AsinResponse> asinResponse;
	public final Optional<PlayReadyResponseMetadata> metadata;
	public final Optional<String> encodedLicenseResponse;

	/**
	 * Optional.fromNullable wraps the builder's references as they are, so nested objects are
	 * shared with the builder rather than copied.
	 */
	private PlayReadyLicense(PlayReadyLicense.Builder builder) {
		this.asinResponse = Optional.fromNullable(builder.asinResponse);
		this.metadata = Optional.fromNullable(builder.metadata);
		this.encodedLicenseResponse = Optional.fromNullable(builder.encodedLicenseResponse);
	}

	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(!(obj instanceof PlayReadyLicense)) {
			return false;
		} else {
			PlayReadyLicense other = (PlayReadyLicense)obj;
			// Compares the three Optionals in order and stops at the first mismatch. Two absent
			// Optionals are equal, so a license missing every part equals any other license
			// missing every part.
			return !Objects.equal(this.asinResponse, other.asinResponse)?false:(!Objects.equal(this.metadata, other.metadata)?false:Objects.equal(this.encodedLicenseResponse, other.encodedLicenseResponse));
		}
	}

	public int hashCode() {
		return Objects.hashCode(new Object[]{this.asinResponse, this.metadata, this.encodedLicenseResponse});
	}

	public String toString() {
		return MoreObjects.toStringHelper(this).add("asinResponse", this.asinResponse).add("metadata", this.metadata).add("encodedLicenseResponse", this.encodedLicenseResponse).toString();
	}

	@VisibleForTesting
	@NotThreadSafe
	public static class Builder {
		public AsinResponse asinResponse;
		public PlayReadyResponseMetadata metadata;
		public String encodedLicenseResponse;

		public PlayReadyLicense build() {
			return new PlayReadyLicense(this);
		}
	}

	public static class Parser extends JacksonJsonParserBase<PlayReadyLicense> {
		private final AsinResponse.Parser mAsinResponseParser;
		private final PlayReadyResponseMetadata.Parser mPlayReadyResponseMetadataParser;
		private final SimpleParsers.StringParser mencodedLicenseResponseParser = SimpleParsers.StringParser.INSTANCE;

		/**
		 * The two nested parsers are created once here with the same ObjectMapper and reused for
		 * every parse call on this instance.
		 */
		public Parser(@Nonnull ObjectMapper objectMapper) {
			super(objectMapper);
			this.mAsinResponseParser = new AsinResponse.Parser(objectMapper);
			this.mPlayReadyResponseMetadataParser = new PlayReadyResponseMetadata.Parser(objectMapper);
		}

		@Nonnull
		private PlayReadyLicense parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			PlayReadyLicense.Builder builder = new PlayReadyLicense.Builder();
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

			for(JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
				if(token == JsonToken.FIELD_NAME) {
					String fieldName = parser.getCurrentName();
					parser.nextToken();
					JsonToken valueToken = parser.getCurrentToken();

					try {
						switch(fieldName) {
							case "metadata":
								builder.metadata = valueToken == JsonToken.VALUE_NULL?null:this.mPlayReadyResponseMetadataParser.parse(parser);
							 	break;

							case "asinResponse":
								builder.asinResponse = valueToken == JsonToken.VALUE_NULL?null:this.mAsinResponseParser.parse(parser);
							 	break;

							case "encodedLicenseResponse":
								builder.encodedLicenseResponse = valueToken == JsonToken.VALUE_NULL?null:this.mencodedLicenseResponseParser.parse(parser);
							 	break;

							default:
								parser.skipChildren();
						}
					} catch (JsonContractException e) {
						// A part that fails to parse is reported and dropped, so that field
						// becomes absent while the remaining fields are still read. skipChildren
						// passes over the value when the cursor still sits on its opening token.
						parser.skipChildren();
						ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PlayReadyLicense so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}

			return builder.build();
		}

		@Nonnull
		private PlayReadyLicense parseInternal(@Nonnull JsonNode json) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(json, "PlayReadyLicense");
			PlayReadyLicense.Builder builder = new PlayReadyLicense.Builder();
			Iterator fieldNames = json.fieldNames();

			while(fieldNames.hasNext()) {
				String fieldToken = (String)fieldNames.next();
				JsonNode fieldName = json.get(fieldToken);

				try {
					switch(fieldToken) {
						case "metadata":
							builder.metadata = fieldName.isNull()?null:this.mPlayReadyResponseMetadataParser.parse(fieldName);
						 	break;

						case "asinResponse":
							builder.asinResponse = fieldName.isNull()?null:this.mAsinResponseParser.parse(fieldName);
						 	break;

						case "encodedLicenseResponse":
							builder.encodedLicenseResponse = fieldName.isNull()?null:this.mencodedLicenseResponseParser.parse(fieldName);
						 	break;
					}
				} catch (JsonContractException e) {
					ServiceTypesProxy.getInstance().exception(e, fieldToken + " failed to parse when parsing PlayReadyLicense so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			return builder.build();
		}

		@Nonnull
		public PlayReadyLicense parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// The trace ends in finally whether parseInternal returns or throws.
			Object handle = proxy.beginTrace("PlayReadyLicense:Parse");

			PlayReadyLicense result;
			try {
				result = this.parseInternal(parser);
			} finally {
				proxy.endTrace(handle);
			}

			return result;
		}

		@Nonnull
		public PlayReadyLicense parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// The tree path is traced under a separate "ParseTree" label, so stream parses and
			// tree parses can be told apart.
			Object handle = proxy.beginTrace("PlayReadyLicense:ParseTree");

			PlayReadyLicense result;
			try {
				result = this.parseInternal(jsonNode);
			} finally {
				proxy.endTrace(handle);
			}

			return result;
		}
	}
}
