/*
 * Holds a message with four optional parts (location, body, title and a list of actions) and
 * converts it to and from JSON with Jackson. Parser reads either a streaming JsonParser or a
 * JsonNode tree and fills a Builder field by field. Builder.build then wraps each value in a Guava
 * Optional, so a missing or JSON-null field becomes absent. Generator writes only present fields,
 * so an absent field is left out rather than written as null. A field whose parse throws
 * JsonContractException is reported through ServiceTypesProxy and left unset, and parsing goes on
 * with the next field.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListGenerator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class Message {
    /**
     * Absent whenever the builder held null: a field missing from the JSON, a JSON null, or a
     * value whose parse threw JsonContractException. equals, hashCode, toString and the generator
     * all read these four fields.
     */
    public final Optional<String> location;
    public final Optional<String> body;
    public final Optional<ImmutableList<String>> actions;
    public final Optional<String> title;

    /**
     * Only Builder.build calls this. Optional.fromNullable turns each null builder field into
     * absent, so none of the public fields is ever null itself.
     */
    private Message(final Builder builder) {
        this.location = Optional.fromNullable(builder.location);
        this.body = Optional.fromNullable(builder.body);
        this.actions = Optional.fromNullable(builder.actions);
        this.title = Optional.fromNullable(builder.title);
    }

    /**
     * Generator for the Message class.
     */
    public static class Generator implements JacksonJsonGenerator<Message> {

        /**
         * Writes each element of the actions list with the same string generator used for the
         * scalar fields.
         */
        private final ListGenerator<String> mStringListGenerator;
        /**
         * One shared instance serves location, body and title.
         */
        private final SimpleGenerators.StringGenerator mstringTypeGenerator;

        public Generator() {
            mStringListGenerator = ListGenerator.newGenerator(
                SimpleGenerators.StringGenerator.INSTANCE
            );
            mstringTypeGenerator = SimpleGenerators.StringGenerator.INSTANCE;
        }

        @Override
        public void generate(
            final @Nonnull  Message data,
            final @Nonnull JsonGenerator generator
        ) throws IOException {
            // The braces are written here and not in writeFields, so writeFields can also emit
            // these members into an object the caller has already opened.
            generator.writeStartObject();
            writeFields(data, generator);
            generator.writeEndObject();
        }

        /** Utility method to write all the fields to the passed in generator. */
        public void writeFields(
            final @Nonnull Message data,
            final @Nonnull JsonGenerator generator
        ) throws IOException {

            // Fields are written in the fixed order location, body, actions, title, whatever order
            // they were parsed in, and an absent field is skipped entirely; e.g. a Message with
            // only title "Hi" set yields {"title":"Hi"} from generate.
            if (data.location.isPresent()) {
                generator.writeFieldName("location");
                mstringTypeGenerator.generate(data.location.get(), generator);
            }
            if (data.body.isPresent()) {
                generator.writeFieldName("body");
                mstringTypeGenerator.generate(data.body.get(), generator);
            }
            if (data.actions.isPresent()) {
                generator.writeFieldName("actions");
                mStringListGenerator.generate(data.actions.get(), generator);
            }
            if (data.title.isPresent()) {
                generator.writeFieldName("title");
                mstringTypeGenerator.generate(data.title.get(), generator);
            }
        }
    }

    /**
     * Parser for the Message class.
     */
    public static class Parser extends JacksonJsonParserBase<Message> {

        /**
         * Built once per Parser and reused by both parse paths; the string parser handles body,
         * location and title.
         */
        private final ListParser<String> mStringListParser;
        private final SimpleParsers.StringParser mstringTypeParser;

        public Parser(final @Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            mStringListParser = ListParser.newParser(
                SimpleParsers.StringParser.INSTANCE
            );
            mstringTypeParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private Message parseInternal(final @Nonnull JsonParser parser) throws IOException,
            JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // We're starting with {, so move on, next one would be a field name or '}'
            // or a nested json object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Steps past the opening brace; the check above requires the parser to be on
            // START_OBJECT, so callers must position it on the object's '{' before calling parse.
            JsonToken nextToken = parser.nextToken();
            // Each pass handles one member; tokens that are not FIELD_NAME are passed over by the
            // nextToken at the end of the loop.
            while (JsonValidator.isInsideObject(nextToken)) {
                if (nextToken == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Moves onto the value, so valueToken and the value parsers see the value and
                    // not the name.
                    parser.nextToken();
                    JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "actions":
                                // A JSON null is stored as null without calling the list parser,
                                // so {"actions":null} gives the same absent result as leaving
                                // actions out.
                                builder.actions = (valueToken == JsonToken.VALUE_NULL)
                                    ? null : mStringListParser.parse(parser);
                                break;
                            case "body":
                                builder.body = (valueToken == JsonToken.VALUE_NULL)
                                    ? null : mstringTypeParser.parse(parser);
                                break;
                            case "location":
                                builder.location = (valueToken == JsonToken.VALUE_NULL)
                                    ? null : mstringTypeParser.parse(parser);
                                break;
                            case "title":
                                builder.title = (valueToken == JsonToken.VALUE_NULL)
                                    ? null : mstringTypeParser.parse(parser);
                                break;
                            default:
                                // For an unknown member whose value is an object or array,
                                // Jackson's skipChildren moves to its matching end token, so the
                                // loop's nextToken lands on the following member; for a scalar
                                // value it does nothing.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // The field keeps whatever the builder already held, which is null unless
                        // the name appeared earlier. So for {"body":…,"title":"x"}, a
                        // JsonContractException on body leaves body absent while title is still
                        // read.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName
                            + " failed to parse when parsing "
                            + "Message"
                            + " so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                    }
                }
                // The loop expects each branch to leave the parser on the last token of the value,
                // so this moves to the next FIELD_NAME or to the object's closing token.
                nextToken = parser.nextToken();
            }
            // If a field name repeats, the last successfully parsed value wins, because each case
            // simply overwrites the builder field.
            return builder.build();
        }

        @SuppressWarnings("GoodTime")
        @Nonnull
        private Message parseInternal(final @Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            // The object check runs before any field is read and lies outside the per-field try,
            // so whatever it throws is not turned into a logged per-field failure.
            JsonParsingUtils.throwIfNotObject(jsonNode, Message.class.getSimpleName());
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName =  fieldNames.next();
                // Fields are looked up by name in the tree, so unknown members need no skipping
                // and the default branch just ignores them.
                JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "actions":
                            builder.actions = (fieldValue.isNull())
                                ? null : mStringListParser.parse(fieldValue);
                            break;
                        case "body":
                            builder.body = (fieldValue.isNull())
                                ? null : mstringTypeParser.parse(fieldValue);
                            break;
                        case "location":
                            builder.location = (fieldValue.isNull())
                                ? null : mstringTypeParser.parse(fieldValue);
                            break;
                        case "title":
                            builder.title = (fieldValue.isNull())
                                ? null : mstringTypeParser.parse(fieldValue);
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                } catch (JsonContractException e) {
                    // Same recovery as the streaming path but without skipChildren, since a tree
                    // has no cursor to reposition.
                    ServiceTypesProxy.getInstance().exception(e, fieldName
                        + " failed to parse when parsing "
                        + "Message"
                        + " so we may drop this from the response (if field was required). "
                        + "Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Nonnull
        @Override
        public Message parse(final @Nonnull JsonParser parser) throws IOException,
            JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The streaming ("Message:Parse") and tree ("Message:ParseTree") paths use different
            // trace names, so the two can be told apart.
            Object traceObj = proxy.beginTrace("Message:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Placed in finally so the trace is ended even when parseInternal throws.
                proxy.endTrace(traceObj);
            }
        }

        @SuppressWarnings("GoodTime")
        @Nonnull
        @Override
        public Message parse(final @Nonnull JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object traceObj = proxy.beginTrace("Message:ParseTree");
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

        // instanceof also accepts subclasses and is false for null, so null returns false here.
        if (!(obj instanceof Message)) {
            return false;
        }

        Message other = (Message)obj;
        // Guava Optional compares by contained value, so two absent fields are equal and the
        // actions lists compare element by element, in order.
        return Objects.equal(this.location, other.location)
            && Objects.equal(this.body, other.body)
            && Objects.equal(this.actions, other.actions)
            && Objects.equal(this.title, other.title);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal messages always hash alike.
        return
            Objects.hashCode(this.location, this.body, this.actions, this.title);
    }

    @Override
    public String toString() {
        // Prints the Optional wrappers themselves, so absent fields appear as Optional.absent()
        // rather than being left out.
        return MoreObjects.toStringHelper(this)
            .add("location", this.location)
            .add("body", this.body)
            .add("actions", this.actions)
            .add("title", this.title)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Public fields set directly by the parsers or by tests; null means absent.
         */
        public String location;
        public String body;
        public ImmutableList<String> actions;
        public String title;

        /**
         * Makes a new Message from the current field values on each call. Later changes to the
         * builder do not reach messages already built, because their Optionals hold the values and
         * not the builder.
         */
        public Message build() {
            return new Message(this);
        }
    }
}
