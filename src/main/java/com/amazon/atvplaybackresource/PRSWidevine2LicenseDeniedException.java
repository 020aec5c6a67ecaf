/*
 * Carries a dependency error that adds no fields of its own beyond PRSDependencyException, and
 * provides a JSON parser that builds it. The Parser reads either a streaming JsonParser or a
 * JsonNode tree. It copies the four inherited string fields type, errorCode, downstreamReason and
 * message into a Builder, then calls build, which hands that Builder to the PRSDependencyException
 * constructor. Each public parse runs inside a ServiceTypesProxy trace that is closed in a finally
 * block.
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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class PRSWidevine2LicenseDeniedException extends PRSDependencyException {
	private PRSWidevine2LicenseDeniedException(PRSWidevine2LicenseDeniedException.Builder builder) {
		super(builder);
	}

	/**
	 * Once the instanceof check passes, equality is decided entirely by
	 * PRSDependencyException.equals, so two instances match exactly when their inherited state
	 * does.
	 */
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		} else if(!(obj instanceof PRSWidevine2LicenseDeniedException)) {
			return false;
		} else {
			PRSWidevine2LicenseDeniedException other = (PRSWidevine2LicenseDeniedException)obj;
			return super.equals(obj);
		}
	}

	/**
	 * Wraps super.hashCode in a one-element array, which keeps hashCode consistent with equals
	 * because equals also defers to the superclass.
	 */
	public int hashCode() {
		return Objects.hashCode(new Object[]{Integer.valueOf(super.hashCode())});
	}

	public String toString() {
		return MoreObjects.toStringHelper(this).toString();
	}

	/**
	 * Adds only build. The fields it fills (type, errorCode, downstreamReason and message) come
	 * from PRSDependencyException.Builder, and the Parser assigns them directly. Not meant for use
	 * across threads.
	 */
	@VisibleForTesting
	@NotThreadSafe
	public static class Builder extends PRSDependencyException.Builder {
		public PRSWidevine2LicenseDeniedException build() {
			return new PRSWidevine2LicenseDeniedException(this);
		}
	}

	public static class Parser extends JacksonJsonParserBase<PRSWidevine2LicenseDeniedException> {
		/**
		 * Both parser fields point at the same shared StringParser INSTANCE; "message" is read
		 * through the second and every other string field through the first.
		 */
		private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
		private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

		public Parser(@Nonnull ObjectMapper objectMapper) {
			super(objectMapper);
		}

		@Nonnull
		private PRSWidevine2LicenseDeniedException parseInternal(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			PRSWidevine2LicenseDeniedException.Builder builder = new PRSWidevine2LicenseDeniedException.Builder();
			JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

			for(JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
				if(token == JsonToken.FIELD_NAME) {
					String fieldName = parser.getCurrentName();
					parser.nextToken();
					JsonToken valueToken = parser.getCurrentToken();

					try {
						switch(fieldName) {
							case "type":
								builder.type = valueToken == JsonToken.VALUE_NULL?null:this.mstringTargetParser.parse(parser);
							 	break;

							case "errorCode":
								builder.errorCode = valueToken == JsonToken.VALUE_NULL?null:this.mstringTargetParser.parse(parser);
							 	break;

							case "downstreamReason":
								builder.downstreamReason = valueToken == JsonToken.VALUE_NULL?null:this.mstringTargetParser.parse(parser);
							 	break;

							case "message":
								builder.message = valueToken == JsonToken.VALUE_NULL?null:this.merrorMessageParser.parse(parser);
							 	break;

							default:
								// Unknown fields are passed over: skipChildren jumps past a nested
								// object or array and does nothing for a scalar, so the next
								// nextToken lands on the following field name or the object end.
								parser.skipChildren();
						}
					} catch (JsonContractException e) {
						// A field that fails to parse is reported and left as it was in the
						// builder, instead of aborting the whole parse. skipChildren passes over
						// the value when the cursor still sits on an object or array start.
						parser.skipChildren();
						ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing PRSWidevine2LicenseDeniedException so we may drop this from the response (if field was required). Will try to continue parsing.");
					}
				}
			}

			return builder.build();
		}

		@Nonnull
		private PRSWidevine2LicenseDeniedException parseInternal(@Nonnull JsonNode json) throws IOException, JsonContractException {
			JsonParsingUtils.throwIfNotObject(json, "PRSWidevine2LicenseDeniedException");
			PRSWidevine2LicenseDeniedException.Builder builder = new PRSWidevine2LicenseDeniedException.Builder();
			Iterator fieldNames = json.fieldNames();

			while(fieldNames.hasNext()) {
				String fieldToken = (String)fieldNames.next();
				JsonNode fieldName = json.get(fieldToken);

				try {
					switch(fieldToken) {
						case "type":
							builder.type = fieldName.isNull()?null:this.mstringTargetParser.parse(fieldName);
						 	break;

						case "errorCode":
							builder.errorCode = fieldName.isNull()?null:this.mstringTargetParser.parse(fieldName);
						 	break;

						case "downstreamReason":
							builder.downstreamReason = fieldName.isNull()?null:this.mstringTargetParser.parse(fieldName);
						 	break;

						case "message":
							builder.message = fieldName.isNull()?null:this.merrorMessageParser.parse(fieldName);
						 	break;
					}
				} catch (JsonContractException e) {
					ServiceTypesProxy.getInstance().exception(e, fieldToken + " failed to parse when parsing PRSWidevine2LicenseDeniedException so we may drop this from the response (if field was required). Will try to continue parsing.");
				}
			}

			return builder.build();
		}

		@Nonnull
		public PRSWidevine2LicenseDeniedException parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			// The trace handle from beginTrace is ended in finally, so the trace closes even when
			// parseInternal throws; the exception itself still propagates to the caller.
			Object handle = proxy.beginTrace("PRSWidevine2LicenseDeniedException:Parse");

			PRSWidevine2LicenseDeniedException result;
			try {
				result = this.parseInternal(parser);
			} finally {
				proxy.endTrace(handle);
			}

			return result;
		}

		@Nonnull
		public PRSWidevine2LicenseDeniedException parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
			ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
			Object handle = proxy.beginTrace("PRSWidevine2LicenseDeniedException:ParseTree");

			PRSWidevine2LicenseDeniedException result;
			try {
				result = this.parseInternal(jsonNode);
			} finally {
				proxy.endTrace(handle);
			}

			return result;
		}
	}
}
