/*
 * Holds the download status of a title: a notification string, a status string and an optional
 * error code from ErrorCodeType. It is parsed from JSON either by streaming a JsonParser or by
 * walking a JsonNode tree. Both paths fill a Builder per field, and null builder fields become
 * Optional.absent in the immutable result. A field whose value raises JsonContractException is
 * logged and left unset while the other fields still parse. Each public parse is wrapped in a
 * ServiceTypesProxy trace that is closed in a finally block.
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

/** Represents the current download status (if it has been downloaded or downloading) of a given title
 *  as well as an error if appropriate */
public class DownloadRecordStatus {

    public final Optional<String> notification;
    public final Optional<String> status;
    public final Optional<ErrorCodeType> errorCode;

    private DownloadRecordStatus(final Builder builder) {
        this.notification = Optional.fromNullable(builder.notification);
        this.status = Optional.fromNullable(builder.status);
        // Each of the three fields is absent independently, so a status may carry a notification
        // without an error code or the reverse.
        this.errorCode = Optional.fromNullable(builder.errorCode);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) return true;
        if (!(other instanceof DownloadRecordStatus)) return false;
        DownloadRecordStatus otherVal = (DownloadRecordStatus) other;
        return Objects.equal(notification, otherVal.notification)
                && Objects.equal(status, otherVal.status)
                && Objects.equal(errorCode, otherVal.errorCode);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(notification, status, errorCode);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("notification", notification)
                .add("status", status)
                .add("errorCode", errorCode)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    @SuppressWarnings("unchecked")
    public static class Builder {
        public String notification;
        public String status;
        public ErrorCodeType errorCode;

        public DownloadRecordStatus build() {
            return new DownloadRecordStatus(this);
        }
    }

    /** A parser for JSON formatted DownloadRecordStatus. */
    public static class Parser extends JacksonJsonParserBase<DownloadRecordStatus> {

        private final EnumParser<ErrorCodeType> merrorCodeTypeParser;
        private final SimpleParsers.StringParser mstringTypeParser;

        {
            // The error code goes through an enum parser for ErrorCodeType, while both text fields
            // share one string parser instance.
            merrorCodeTypeParser = EnumParser.newParser(ErrorCodeType.class);
            mstringTypeParser = SimpleParsers.StringParser.INSTANCE;
        }

        public Parser(@Nonnull final ObjectMapper jsonParser) {
             super(jsonParser);
        }


        @Nonnull
        private DownloadRecordStatus parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must already be on the object's opening token, because the check does not
            // move the stream.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Example: {"status":"X","errorCode":null,"n":[1,2]} gives a present status, an absent
            // notification and error code, and skips n.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (JsonToken.FIELD_NAME == token) {
                    final String field = jp.getCurrentName();
                    // Advances from the key to its value so that each branch sees the value token.
                    jp.nextToken();
                    final JsonToken value = jp.getCurrentToken();
                    try {
                        switch (field) {
                            case "notification":
                                builder.notification = value == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(jp);
                                break;
                            case "status":
                                builder.status = value == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(jp);
                                break;
                            case "errorCode":
                                // When the enum parser throws JsonContractException, the catch
                                // below logs it and errorCode stays null. The notification and
                                // status fields still parse normally.
                                builder.errorCode = value == JsonToken.VALUE_NULL ? null : merrorCodeTypeParser.parse(jp);
                                break;
                            default:
                                // For an unknown key whose value is an object or array,
                                // skipChildren moves to its closing token so the loop resumes at
                                // the next key. A scalar value needs no skip.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // Moves past a failed object or array value so the stream stays aligned
                        // before logging and continuing. The field keeps its earlier builder
                        // value, normally null.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance()
                                .exception(e, field + " failed to parse when parsing DownloadRecordStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        @Nonnull
        private DownloadRecordStatus parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A non-object node is rejected before iterating, unlike the stream path, which checks
            // the start token.
            JsonParsingUtils.throwIfNotObject(node, "DownloadRecordStatus");

            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = node.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String field = fieldNamesIterator.next();
                // A null node here is a JSON null, which the isNull checks below turn into an
                // absent field.
                final JsonNode value = node.get(field);
                try {
                    switch (field) { 
                        case "notification":
                                builder.notification = value.isNull() ? null : mstringTypeParser.parse(value);
                                break;
                        case "status":
                                builder.status = value.isNull() ? null : mstringTypeParser.parse(value);
                                break;
                        case "errorCode":
                                builder.errorCode = value.isNull() ? null : merrorCodeTypeParser.parse(value);
                                break;
                        default:
                            // Unknown keys are ignored, and nothing needs skipping because the
                            // tree is already built.
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance()
                        .exception(e, field + " failed to parse when parsing DownloadRecordStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /** parse method from JsonParser */
        @Nonnull
        @Override
        public DownloadRecordStatus parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            // The "Parse" and "ParseTree" trace names tell the streaming and tree paths apart, and
            // the finally block closes the trace even when parsing throws.
            Object trace = instance.beginTrace("DownloadRecordStatus:Parse");
            try {
                return parseInternal(jp);
            } finally {
                instance.endTrace(trace);
            }
        }

        /** parse method from JsonNode */
        @Nonnull
        @Override
        public DownloadRecordStatus parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            Object trace = instance.beginTrace("DownloadRecordStatus:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                instance.endTrace(trace);
            }
        }
    }

}
