/*
 * Represents one download on a device as seven optional values and maps it to and from JSON with
 * Jackson. Three values are enums (owner application, download state, title state); the others are
 * a boolean watched flag, two long values and a string title identifier. Parser walks either a
 * streaming JsonParser or a JsonNode tree and assigns recognised members into a Builder.
 * Builder.build wraps each one in a Guava Optional, so missing and JSON-null members both end up
 * absent. Generator writes back only present members, in a fixed order. A member whose parse
 * throws JsonContractException is reported through ServiceTypesProxy and left unset, while the
 * rest of the object is still read.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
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

public class OnDeviceDownload {
    /**
     * Each field is absent when the builder held null; no field here is ever null itself. equals,
     * hashCode, toString and Generator.writeFields all cover all seven fields.
     */
    public final Optional<OwnerApplicationType> ownerApplication;
    public final Optional<DownloadState> downloadState;
    public final Optional<Boolean> watched;
    public final Optional<Long> viewingEndTime;
    public final Optional<String> titleId;
    public final Optional<Long> lastRefreshTime;
    public final Optional<TitleState> titleState;

    /**
     * Called only from Builder.build; Optional.fromNullable turns each null builder field into
     * absent.
     */
    private OnDeviceDownload(final Builder builder) {
        this.ownerApplication = Optional.fromNullable(builder.ownerApplication);
        this.downloadState = Optional.fromNullable(builder.downloadState);
        this.watched = Optional.fromNullable(builder.watched);
        this.viewingEndTime = Optional.fromNullable(builder.viewingEndTime);
        this.titleId = Optional.fromNullable(builder.titleId);
        this.lastRefreshTime = Optional.fromNullable(builder.lastRefreshTime);
        this.titleState = Optional.fromNullable(builder.titleState);
    }

    /**
     * Generator for the OnDeviceDownload class.
     */
    public static class Generator implements JacksonJsonGenerator<OnDeviceDownload> {

        /**
         * Each enum type gets its own generator, created from its Class in the constructor;
         * EnumGenerator decides how the constants are written in JSON.
         */
        private final EnumGenerator<TitleState> mtitleStateGenerator;
        private final SimpleGenerators.BooleanGenerator mboolTypeGenerator;
        private final EnumGenerator<OwnerApplicationType> mownerApplicationTypeGenerator;
        /**
         * Shared by viewingEndTime and lastRefreshTime, both written as long values.
         */
        private final SimpleGenerators.LongGenerator mlongTypeGenerator;
        /**
         * A plain string generator, so titleId is written as an ordinary JSON string.
         */
        private final SimpleGenerators.StringGenerator mtitleIdentifierTypeGenerator;
        private final EnumGenerator<DownloadState> mdownloadStateGenerator;

        public Generator() {
            mtitleStateGenerator = EnumGenerator.newGenerator(
                TitleState.class
            );
            mboolTypeGenerator = SimpleGenerators.BooleanGenerator.INSTANCE;
            mownerApplicationTypeGenerator = EnumGenerator.newGenerator(
                OwnerApplicationType.class
            );
            mlongTypeGenerator = SimpleGenerators.LongGenerator.INSTANCE;
            mtitleIdentifierTypeGenerator = SimpleGenerators.StringGenerator.INSTANCE;
            mdownloadStateGenerator = EnumGenerator.newGenerator(
                DownloadState.class
            );
        }

        @Override
        public void generate(
            final @Nonnull  OnDeviceDownload data,
            final @Nonnull JsonGenerator generator
        ) throws IOException {
            // Only generate writes the braces, so writeFields can emit the members into an object
            // the caller already has open.
            generator.writeStartObject();
            writeFields(data, generator);
            generator.writeEndObject();
        }

        /** Utility method to write all the fields to the passed in generator. */
        public void writeFields(
            final @Nonnull OnDeviceDownload data,
            final @Nonnull JsonGenerator generator
        ) throws IOException {

            // Members are emitted in this fixed order, not the order they were parsed in, and an
            // absent member produces no name and no value. For example, an object with only
            // titleId "a" and lastRefreshTime 7 set produces just those two members, with titleId
            // first.
            if (data.ownerApplication.isPresent()) {
                generator.writeFieldName("ownerApplication");
                mownerApplicationTypeGenerator.generate(data.ownerApplication.get(), generator);
            }
            if (data.downloadState.isPresent()) {
                generator.writeFieldName("downloadState");
                mdownloadStateGenerator.generate(data.downloadState.get(), generator);
            }
            if (data.watched.isPresent()) {
                generator.writeFieldName("watched");
                mboolTypeGenerator.generate(data.watched.get(), generator);
            }
            // The Long is unboxed for the shared long generator. A present value is never null,
            // because a Guava Optional cannot hold null.
            if (data.viewingEndTime.isPresent()) {
                generator.writeFieldName("viewingEndTime");
                mlongTypeGenerator.generate(data.viewingEndTime.get(), generator);
            }
            if (data.titleId.isPresent()) {
                generator.writeFieldName("titleId");
                mtitleIdentifierTypeGenerator.generate(data.titleId.get(), generator);
            }
            if (data.lastRefreshTime.isPresent()) {
                generator.writeFieldName("lastRefreshTime");
                mlongTypeGenerator.generate(data.lastRefreshTime.get(), generator);
            }
            if (data.titleState.isPresent()) {
                generator.writeFieldName("titleState");
                mtitleStateGenerator.generate(data.titleState.get(), generator);
            }
        }
    }

    /**
     * Parser for the OnDeviceDownload class.
     */
    public static class Parser extends JacksonJsonParserBase<OnDeviceDownload> {

        /**
         * Mirrors the generator's set: one enum parser per enum type, one shared long parser for
         * both long fields, and simple parsers for the boolean and the string. All are created
         * once and reused by both parse paths.
         */
        private final EnumParser<TitleState> mtitleStateParser;
        private final SimpleParsers.BooleanParser mboolTypeParser;
        private final EnumParser<OwnerApplicationType> mownerApplicationTypeParser;
        private final SimpleParsers.LongParser mlongTypeParser;
        private final SimpleParsers.StringParser mtitleIdentifierTypeParser;
        private final EnumParser<DownloadState> mdownloadStateParser;

        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mtitleStateParser = EnumParser.newParser(
                TitleState.class
            );
            mboolTypeParser = SimpleParsers.BooleanParser.INSTANCE;
            mownerApplicationTypeParser = EnumParser.newParser(
                OwnerApplicationType.class
            );
            mlongTypeParser = SimpleParsers.LongParser.INSTANCE;
            mtitleIdentifierTypeParser = SimpleParsers.StringParser.INSTANCE;
            mdownloadStateParser = EnumParser.newParser(
                DownloadState.class
            );
        }

        @Nonnull
        private OnDeviceDownload parseInternal(final @Nonnull JsonParser parser) throws IOException,
            JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // We're starting with {, so move on, next one would be a field name or '}'
            // or a nested json object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Moves past '{'. parse must therefore be called with the parser positioned on the
            // object's START_OBJECT token, which the check above verifies.
            JsonToken nextToken = parser.nextToken();
            while (JsonValidator.isInsideObject(nextToken)) {
                // Only FIELD_NAME tokens start a member; other tokens inside the object are left
                // for the loop's nextToken.
                if (nextToken == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // After this call the parser sits on the value, which is what each value
                    // parser and the null test below read.
                    parser.nextToken();
                    JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "downloadState":
                                // VALUE_NULL short-circuits the enum parser and stores null, so
                                // {"downloadState":null} and a missing downloadState both give an
                                // absent field.
                                builder.downloadState = (valueToken == JsonToken.VALUE_NULL)
                                    ? null : mdownloadStateParser.parse(parser);
                                break;
                            case "lastRefreshTime":
                                // The same long parser instance handles both lastRefreshTime and
                                // viewingEndTime.
                                builder.lastRefreshTime = (valueToken == JsonToken.VALUE_NULL)
                                    ? null : mlongTypeParser.parse(parser);
                                break;
                            case "ownerApplication":
                                builder.ownerApplication = (valueToken == JsonToken.VALUE_NULL)
                                    ? null : mownerApplicationTypeParser.parse(parser);
                                break;
                            case "titleId":
                                builder.titleId = (valueToken == JsonToken.VALUE_NULL)
                                    ? null : mtitleIdentifierTypeParser.parse(parser);
                                break;
                            case "titleState":
                                builder.titleState = (valueToken == JsonToken.VALUE_NULL)
                                    ? null : mtitleStateParser.parse(parser);
                                break;
                            case "viewingEndTime":
                                builder.viewingEndTime = (valueToken == JsonToken.VALUE_NULL)
                                    ? null : mlongTypeParser.parse(parser);
                                break;
                            case "watched":
                                builder.watched = (valueToken == JsonToken.VALUE_NULL)
                                    ? null : mboolTypeParser.parse(parser);
                                break;
                            default:
                                // Unknown members are skipped. skipChildren jumps over a nested
                                // object or array to its end token and does nothing for a scalar,
                                // so e.g. "extra":{"x":1} is passed over whole and the next member
                                // is read normally.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // After a failed member the builder field keeps its earlier value, which
                        // is null unless the member appeared before. For example, if parsing
                        // "watched" throws JsonContractException, watched stays absent while
                        // titleId and the others still parse.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName
                            + " failed to parse when parsing "
                            + "OnDeviceDownload"
                            + " so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                    }
                }
                // Relies on the value parsers and skipChildren leaving the parser on the value's
                // last token, so this advances to the next member name or to the object's closing
                // token.
                nextToken = parser.nextToken();
            }
            // A repeated member name overwrites the earlier value, so the last one parsed without
            // error is kept.
            return builder.build();
        }

        @SuppressWarnings("GoodTime")
        @Nonnull
        private OnDeviceDownload parseInternal(final @Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            // The object check comes before any member is read and lies outside the per-field try,
            // so whatever it throws is not turned into a logged per-field failure.
            JsonParsingUtils.throwIfNotObject(jsonNode, OnDeviceDownload.class.getSimpleName());
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName =  fieldNames.next();
                // Lookup is by name in the tree, so the default branch ignores unknown members
                // without any skipping, and member order in the input makes no difference.
                JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "downloadState":
                            builder.downloadState = (fieldValue.isNull())
                                ? null : mdownloadStateParser.parse(fieldValue);
                            break;
                        case "lastRefreshTime":
                            builder.lastRefreshTime = (fieldValue.isNull())
                                ? null : mlongTypeParser.parse(fieldValue);
                            break;
                        case "ownerApplication":
                            builder.ownerApplication = (fieldValue.isNull())
                                ? null : mownerApplicationTypeParser.parse(fieldValue);
                            break;
                        case "titleId":
                            builder.titleId = (fieldValue.isNull())
                                ? null : mtitleIdentifierTypeParser.parse(fieldValue);
                            break;
                        case "titleState":
                            builder.titleState = (fieldValue.isNull())
                                ? null : mtitleStateParser.parse(fieldValue);
                            break;
                        case "viewingEndTime":
                            builder.viewingEndTime = (fieldValue.isNull())
                                ? null : mlongTypeParser.parse(fieldValue);
                            break;
                        case "watched":
                            builder.watched = (fieldValue.isNull())
                                ? null : mboolTypeParser.parse(fieldValue);
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                } catch (JsonContractException e) {
                    // No skipChildren here: the tree has no cursor to reposition, so the loop
                    // simply moves on to the next field name.
                    ServiceTypesProxy.getInstance().exception(e, fieldName
                        + " failed to parse when parsing "
                        + "OnDeviceDownload"
                        + " so we may drop this from the response (if field was required). "
                        + "Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public OnDeviceDownload parse(final @Nonnull JsonParser parser) throws IOException,
            JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The separate trace labels "OnDeviceDownload:Parse" and "OnDeviceDownload:ParseTree"
            // show which path ran.
            Object traceObj = proxy.beginTrace("OnDeviceDownload:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Ending the trace in finally pairs every beginTrace with an endTrace, even when
                // parsing throws.
                proxy.endTrace(traceObj);
            }
        }

        @SuppressWarnings("GoodTime")
        @Nonnull
        @Override
        public OnDeviceDownload parse(final @Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object traceObj = proxy.beginTrace("OnDeviceDownload:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceObj);
            }
        }
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        // Also returns false for null, since instanceof is false for it.
        if (!(obj instanceof OnDeviceDownload)) {
            return false;
        }

        OnDeviceDownload other = (OnDeviceDownload)obj;
        // Optionals compare by content: absent equals absent, and a present Boolean, Long or enum
        // compares by value. So two objects parsed from the same JSON are equal.
        return Objects.equal(this.ownerApplication, other.ownerApplication)
            && Objects.equal(this.downloadState, other.downloadState)
            && Objects.equal(this.watched, other.watched)
            && Objects.equal(this.viewingEndTime, other.viewingEndTime)
            && Objects.equal(this.titleId, other.titleId)
            && Objects.equal(this.lastRefreshTime, other.lastRefreshTime)
            && Objects.equal(this.titleState, other.titleState);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the seven fields that equals compares, so equal objects hash alike.
        return
            Objects.hashCode(this.ownerApplication, this.downloadState, this.watched,
                this.viewingEndTime, this.titleId, this.lastRefreshTime, this.titleState);
    }

    @Override
    public String toString() {
        // Absent fields still appear in the output, printed as the Optional wrapper.
        return MoreObjects.toStringHelper(this)
            .add("ownerApplication", this.ownerApplication)
            .add("downloadState", this.downloadState)
            .add("watched", this.watched)
            .add("viewingEndTime", this.viewingEndTime)
            .add("titleId", this.titleId)
            .add("lastRefreshTime", this.lastRefreshTime)
            .add("titleState", this.titleState)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Assigned directly by the parsers or by tests; any field left null yields an absent
         * Optional after build.
         */
        public OwnerApplicationType ownerApplication;
        public DownloadState downloadState;
        /**
         * Boxed types let null stand for "not set", which a primitive boolean or long could not.
         */
        public Boolean watched;
        public Long viewingEndTime;
        public String titleId;
        public Long lastRefreshTime;
        public TitleState titleState;

        /**
         * Each call makes a new object from the fields' current values; later changes to the
         * builder do not reach objects already built.
         */
        public OnDeviceDownload build() {
            return new OnDeviceDownload(this);
        }
    }
}
