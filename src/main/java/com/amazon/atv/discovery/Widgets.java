/*
 * Models a page of widgets and builds it from JSON, read either from a Jackson tree (JsonNode) or
 * from a streaming JsonParser. Both parse paths fill a mutable Builder one field at a time, log a
 * field that breaks its contract and go on with the rest, and then call build(). The private
 * constructor called by build() wraps the pagination link in an Optional and rejects a null widget
 * list. Each public parse wraps its private parseInternal in a begin/end trace on
 * ServiceTypesProxy. The sub-parsers for the link and the list are created once per Parser and
 * reused on every call.
 */
package com.amazon.atv.discovery;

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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Instances are only created through Builder.build(), and every field is final and set once in the
 * private constructor.
 */
public class Widgets {
    /** the pagination link to the next list of widgets */
    public final Optional<PaginationActionBase> paginationLink;
    /**
     * maxWidgets and version are plain ints, so when the parsed JSON has no such key they keep the
     * Builder's default of 0.
     */
    public final int maxWidgets;
    public final int version;
    /**
     * Never null in a built instance, because the constructor rejects a null list.
     */
    public final ImmutableList<Widget> widgetList;

    /**
     * Copies the builder's fields once, so reassigning builder fields afterwards does not change
     * this instance. A null builder.paginationLink becomes Optional.absent(), and a null
     * widgetList makes Guava's checkNotNull throw NullPointerException with the given message.
     */
    private Widgets(Builder builder) {
        this.paginationLink = Optional.fromNullable(builder.paginationLink);
        this.maxWidgets = builder.maxWidgets;
        this.version = builder.version;
        this.widgetList = Preconditions.checkNotNull(builder.widgetList, "Unexpected null field: widgetList");
    }

    /**
     * Compares all four fields with Objects.equal and boxes the ints. Two instances with absent
     * links, equal ints and equal lists are therefore equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Widgets)) {
            return false;
        }
        final Widgets casted = (Widgets)obj;
        return Objects.equal(paginationLink, casted.paginationLink) &&
        Objects.equal(maxWidgets, casted.maxWidgets) &&
        Objects.equal(version, casted.version) &&
        Objects.equal(widgetList, casted.widgetList);
    }

    /**
     * Hashes the same four fields that equals compares, so equal instances get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(paginationLink, maxWidgets, version, widgetList);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("paginationLink", paginationLink)
            .add("maxWidgets", maxWidgets)
            .add("version", version)
            .add("widgetList", widgetList).toString();
    }

    /**
     * Mutable holder with public fields, filled by each parse call on its own fresh instance and
     * not meant to be shared between threads.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public PaginationActionBase paginationLink;
        public int maxWidgets;
        public int version;
        public ImmutableList<Widget> widgetList;

        /**
         * Can be called more than once, and each call makes a new Widgets from the builder's
         * current field values. It throws NullPointerException while widgetList is still null.
         */
        public Widgets build() {
            return new Widgets(this);
        }
    }

    /**
     * Holds no per-call state apart from its sub-parsers, which are final and set once in the
     * constructor.
     */
    public static class Parser extends JacksonJsonParserBase<Widgets> {
        private final PaginationActionBase.Parser mPaginationActionBaseParser;
        private final ListParser<Widget> mWidgetListParser;
        /**
         * All sub-parsers share the mapper passed in here. The widget list parser wraps a
         * Widget.Parser, so each array element is parsed as one Widget.
         */
        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
            mWidgetListParser = ListParser.newParser(new Widget.Parser(mapper));
            mPaginationActionBaseParser = new PaginationActionBase.Parser(mapper);
        }

        /** Equivalent to {@link #parse(com.fasterxml.jackson.core.JsonParser)}, but reads from a tree.
         *
         * @throws JsonContractException if the tree is not an object, or the required field isn't present
         */
        @Nonnull
        @Override
        public Widgets parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // endTrace runs in finally, so the trace opened here is closed even when parsing
            // throws.
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object uuid = serviceTypesProxy.beginTrace("Widgets:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(uuid);
            }
        }

        @Nonnull
        private Widgets parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "Widgets");
            final Builder builder = new Builder();
            // Walks the fields present in the node. A name that matches no case falls through the
            // switch and is ignored, because the switch has no default.
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String currFieldName = fieldNames.next();
                final JsonNode currField = node.get(currFieldName);
                try {
                    switch(currFieldName) {
                        case "paginationLink":
                            {
                                // A JSON null maps to a null builder field, which the constructor
                                // turns into Optional.absent().
                                builder.paginationLink = currField.isNull()
                                    ? null
                                    : mPaginationActionBaseParser.parse(currField);
                                break;
                            }
                        case "maxWidgets":
                            {
                                // A null for an int field is raised as JsonContractException and
                                // caught below, which leaves the field at 0. For example,
                                // {"maxWidgets":null,"version":2,...} logs the maxWidgets failure
                                // and still sets version to 2.
                                if (currField.isNull()) {
                                    throw new JsonContractException("primitive field maxWidgets can't be null");
                                }
                                builder.maxWidgets = SimpleParsers.parsePrimitiveInt(currField);
                                break;
                            }
                        case "version":
                            {
                                if (currField.isNull()) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(currField);
                                break;
                            }
                        case "widgetList":
                            {
                                // A JSON null leaves widgetList null, so the build() at the end
                                // would throw NullPointerException.
                                builder.widgetList = currField.isNull()
                                    ? null
                                    : mWidgetListParser.parse(currField);
                                break;
                            }
                    }
                } catch (final JsonContractException e) {
                    // Logs the failure under the field's name and goes on to the next field, so
                    // one bad field does not stop the others from being read.
                    ServiceTypesProxy.getInstance().exception(e, currFieldName + " failed to parse when parsing Widgets so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.maxWidgets, this, "maxWidgets");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            // These checks run only after the loop, once every field present in the input has been
            // tried.
            JsonParsingUtils.checkNotNull(builder.widgetList, this, "widgetList");
            return builder.build();
        }

        /** Parses the response of {@link Widgets} appropriately
         *
         * Assumes the parser is already placed on the first token. For example, if you were to parse
         * an array of limits, then your parser would first have to consume the START_ARRAY value. For the
         * following JSON:
         *
         *  [
         *    {
         *   A   "someKey":"someValue"
         *    },
         *    {
         *   B   "someKey":"someValue"
         *    }
         *  ]
         *
         * You would use {@link #parse(com.fasterxml.jackson.core.JsonParser)} to parse A, then invoke
         * {@link com.fasterxml.jackson.core.JsonParser#nextToken()} again to parse B
         *
         * After invocation, the parser will be at the END_OBJECT of the parsed object.
         *
         * @throws JsonContractException if the contract of the parsed JSON is not what we expect
         * @throws JsonParseException
         */
        @Nonnull
        @Override
        public Widgets parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The streaming parse is traced under its own name, separate from the tree parse, and
            // endTrace in finally closes the trace on every exit.
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object uuid = serviceTypesProxy.beginTrace("Widgets:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(uuid);
            }
        }

        @Nonnull
        private Widgets parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // this should be the START_OBJECT
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Moves to the first token inside the object. For an empty object {} this is
            // END_OBJECT at once, so no field is set.
            JsonToken currToken = parser.nextToken();
            while (JsonValidator.isInsideObject(currToken)) {
                // Only FIELD_NAME tokens start a field. Each value is consumed by its case or
                // skipped, so the nextToken at the bottom of the loop lands on the next field name
                // or on the closing token.
                if (currToken == JsonToken.FIELD_NAME) {
                    final String currFieldName = parser.getCurrentName();
                    // Steps onto the value, so currFieldValueToken describes the value and the
                    // sub-parsers start positioned on it.
                    parser.nextToken();
                    final JsonToken currFieldValueToken = parser.getCurrentToken();
                    try {
                        switch(currFieldName) {
                            case "paginationLink":
                                {
                                    // VALUE_NULL is checked before the sub-parser is called, so a
                                    // null link leaves the builder field null without a nested
                                    // parse.
                                    builder.paginationLink = currFieldValueToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mPaginationActionBaseParser.parse(parser);
                                    break;
                                }
                            case "maxWidgets":
                                {
                                    // As in the tree path, a null int is turned into a caught
                                    // JsonContractException and the field keeps 0.
                                    if (currFieldValueToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field maxWidgets can't be null");
                                    }
                                    builder.maxWidgets = SimpleParsers.parsePrimitiveInt(parser);
                                    break;
                                }
                            case "version":
                                {
                                    if (currFieldValueToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException("primitive field version can't be null");
                                    }
                                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                    break;
                                }
                            case "widgetList":
                                {
                                    builder.widgetList = currFieldValueToken == JsonToken.VALUE_NULL
                                        ? null
                                        : mWidgetListParser.parse(parser);
                                    break;
                                }
                            // In Jackson, skipChildren jumps over a whole nested object or array
                            // and does nothing on a scalar value, so the loop resumes at the next
                            // field name.
                            default:
                                // unknown fields are skipped
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // When the failing value is an object or array and the parser is still on
                        // its opening token, this skips the whole value so the later fields are
                        // read from the right place.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, currFieldName + " failed to parse when parsing Widgets so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances past the value just handled. The loop goes on while
                // JsonValidator.isInsideObject accepts the new token.
                currToken = parser.nextToken();
            }
            JsonParsingUtils.checkNotNull(builder.maxWidgets, this, "maxWidgets");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.widgetList, this, "widgetList");

            // Throws NullPointerException from the constructor if widgetList was never set.
            return builder.build();
        }
    }
}
