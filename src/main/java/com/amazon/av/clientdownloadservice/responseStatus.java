/*
 * Holds a response status as an immutable value: an optional free-text notification, an optional
 * ErrorCodeType and an optional ResponseStatusType, built through a mutable Builder. Parser reads
 * it from either a streaming JsonParser or a JsonNode tree, assigns each recognised key into the
 * Builder and then calls build, which turns every null into an absent Optional. The two enum
 * fields are read through EnumParser instances created for their enum classes, and the
 * notification through the shared string parser. A field whose value fails its contract is
 * reported and left unset, while the rest of the object is still parsed.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
 * Amazon Video ResponseStatus
 */

public class responseStatus {

    /**
     * Absent means the key was missing, explicitly null, or failed to parse; build never stores a
     * null reference here.
     */
    public final Optional<String> notification;
    public final Optional<ErrorCodeType> errorCode;
    public final Optional<ResponseStatusType> status;

    private responseStatus(@Nonnull final Builder builder) {
        this.notification = Optional.fromNullable(builder.notification);
        this.errorCode = Optional.fromNullable(builder.errorCode);
        this.status = Optional.fromNullable(builder.status);
    }

    @Override
    public boolean equals(final Object obj) {
       if (obj == this)
       {
           return true;
       }

       if (!(obj instanceof responseStatus))
       {
           return false;
       }

       final responseStatus other = (responseStatus) obj;
       // Two statuses are equal only when all three Optionals match in presence and value;
       // hashCode combines the same three fields so equal objects hash alike.
       return Objects.equal(this.notification, other.notification)
            && Objects.equal(this.errorCode, other.errorCode)
            && Objects.equal(this.status, other.status);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.notification, this.errorCode, this.status);
    }

    public String toString() {
        return MoreObjects.toStringHelper(this)
                          
                          .add("notification", this.notification)
                          .add("errorCode", this.errorCode)
                          .add("status", this.status)
                          .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Null means unset; the parsers write these fields directly and build captures whatever
         * they hold at that moment.
         */
        public String notification;
        public ErrorCodeType errorCode;
        public ResponseStatusType status;

        public Builder() {
        }

        public responseStatus build() {
            return new responseStatus(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<responseStatus> {
        
        /**
         * Each EnumParser is created once per Parser instance for its enum class and reused for
         * every value of that type.
         */
        private final EnumParser<ResponseStatusType> mresponseStatusTypeParser = EnumParser.newParser(ResponseStatusType.class);
        private final EnumParser<ErrorCodeType> merrorCodeTypeParser = EnumParser.newParser(ErrorCodeType.class);
        private final SimpleParsers.StringParser mstringTypeParser = SimpleParsers.StringParser.INSTANCE;

		public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Nonnull
        private responseStatus parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Requires the parser to be positioned on this status object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken nextToken = parser.nextToken();
            for (; JsonValidator.isInsideObject(nextToken); nextToken = parser.nextToken()) {

              // Must always be the case for the next token. The stream should consist of matching
              // key-value pairs. 
              if (nextToken != JsonToken.FIELD_NAME) {
                 continue;
              }

              String fieldName = parser.getCurrentName();
              // Advances to the value token so the parsers read the value itself; its type is used
              // to detect an explicit null.
              final JsonToken fieldNameToken = parser.nextToken();

              try {
                switch(fieldName) {
                    case "notification":
                        // A JSON null stores null, leaving the field absent, and when a key
                        // repeats the last occurrence wins.
                        builder.notification = fieldNameToken == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(parser);
                        break;
                    case "errorCode":
                        // If the enum parser throws JsonContractException for this value, the
                        // catch below leaves errorCode as it was and parsing continues with the
                        // remaining keys.
                        builder.errorCode = fieldNameToken == JsonToken.VALUE_NULL ? null : merrorCodeTypeParser.parse(parser);
                        break;
                    case "status":
                        builder.status = fieldNameToken == JsonToken.VALUE_NULL ? null : mresponseStatusTypeParser.parse(parser);
                        break;
                    default:
                        // Unknown keys are passed over, with skipChildren consuming a nested
                        // object or array whole so the next loop step lands on the following key.
                        parser.skipChildren();
                        break;
                }
                } catch (final JsonContractException t) {
                  // Reported failures do not stop parsing; the partly filled builder is still
                  // built, so a caller can receive a status with only some fields present.
                  parser.skipChildren();
                  ServiceTypesProxy.getInstance().exception(t, fieldName + " failed to parse when parsing responseStatus " +
                          "so we may drop this from the response (if field was required). Will try to continue parsing.");
              }
            }
            
            return builder.build();
        }

        @Nonnull
        private responseStatus parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // Rejects a non-object root before any builder is created.
            JsonParsingUtils.throwIfNotObject(root, "responseStatus");

            final Builder builder = new Builder();
            final Iterator<String> treeIter = root.fieldNames();

            while (treeIter.hasNext()) {
                String fieldName = treeIter.next();
                final JsonNode value = root.get(fieldName);

                try { 
                    switch(fieldName) {
                        case "notification":
                            builder.notification = value.isNull() ? null : mstringTypeParser.parse(value);
                            break;
                        case "errorCode":
                            builder.errorCode = value.isNull() ? null : merrorCodeTypeParser.parse(value);
                            break;
                        case "status":
                            builder.status = value.isNull() ? null : mresponseStatusTypeParser.parse(value);
                            break;
                        default:
                            // Unknown keys are ignored; nothing needs skipping because the tree is
                            // already built.
                            break;
                    }
                 } catch (final JsonContractException t) {
                    // Same recovery as the streaming path: the error is reported, the field stays
                    // unset and the loop moves on to the next key.
                    ServiceTypesProxy.getInstance().exception(t, fieldName + " failed to parse when parsing responseStatus" +
                        " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return builder.build();
        }

        @Nonnull
        @Override
        public responseStatus parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace ends in finally, so it is closed on success and on any thrown exception.
            final Object _trace = proxy.beginTrace("responseStatus:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(_trace);
            }
        }

        @Nonnull
        @Override
        public responseStatus parse(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A separate trace name keeps tree parsing apart from streaming parsing in the
            // recorded traces.
            final Object _trace = proxy.beginTrace("responseStatus:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(_trace);
            }
        }
    }
}
