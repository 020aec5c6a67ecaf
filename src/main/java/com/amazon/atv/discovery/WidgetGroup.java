/*
 * Models a widget that carries a nested Widgets value in addition to the shared Widget attributes,
 * with a Builder and a JSON parser for streaming and tree input. The parser walks the object's
 * fields into the builder, leaves JSON nulls as null, and skips unknown names. It logs a
 * JsonContractException for a single field and continues, then checks version, widgets and type
 * before build. Construction runs the Widget checks first and then requires widgets, so an
 * instance always has a non-null type and widgets. equals and hashCode combine the base Widget
 * state with widgets.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.google.common.annotations.VisibleForTesting;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class WidgetGroup extends Widget {

    /**
     * Never null: the constructor throws if the builder left it unset.
     */
    public final Widgets widgets;

    /**
     * super(builder) runs first, so when both type and widgets are null, the error names type, not
     * widgets.
     */
    protected WidgetGroup(final WidgetGroup.Builder builder) {
        super(builder);
        this.widgets = com.google.common.base.Preconditions.checkNotNull(builder.widgets,
                                                                         "Unexpected null field: widgets");
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends Widget.Builder {
        public Widgets widgets;

        /**
         * Creates immutable WidgetGroup.
         *
         * @return an immutable WidgetGroup,
         * which will exclude any members that were never explicitly set.
         */
        public WidgetGroup build() {
            // Throws NullPointerException if type or widgets is still null; version is 0 when it
            // was never set.
            return new WidgetGroup(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<WidgetGroup> {
        /**
         * These sub-parsers and the shared string parser are created once per Parser and reused
         * across calls.
         */
        private final Widgets.Parser mWidgetsParser;
        private final Analytics.Parser mAnalyticsParser;
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;
        private final Blueprint.Parser mBlueprintParser;

        public Parser(@Nonnull final com.fasterxml.jackson.databind.ObjectMapper mapper) {
            super(mapper);
            mWidgetsParser = new Widgets.Parser(mapper);
            mAnalyticsParser = new Analytics.Parser(mapper);
            mStringParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
            mBlueprintParser = new Blueprint.Parser(mapper);
        }

        /**
         * Streaming form; requires the parser to sit on START_OBJECT. For
         * {"type":"widgetGroup","version":1,"widgets":...,"extra":[1]}, type and version 1 are
         * set, the widgets value goes to Widgets.Parser, and skipChildren passes over the extra
         * array.
         */
        @Nonnull
        private WidgetGroup parseInternal(@Nonnull final com.fasterxml.jackson.core.JsonParser parser) throws
                java.io.IOException, com.fasterxml.jackson.core.JsonParseException,
                com.amazon.avod.util.json.JsonContractException {
            final WidgetGroup.Builder builder = new WidgetGroup.Builder();
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT,
                                                               parser.getCurrentToken(),
                                                               parser);
            // Moves off START_OBJECT to the first field name, or straight to the closing brace for
            // {}.
            com.fasterxml.jackson.core.JsonToken token = parser.nextToken();
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(token)) {
                if (token == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps to the value; fieldToken is read back so a JSON null can bypass the
                    // sub-parser.
                    token = parser.nextToken();
                    final com.fasterxml.jackson.core.JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "analytics":
                                builder.analytics =
                                        (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null :
                                                mAnalyticsParser.parse(parser));
                                break;
                            // version is an int in Widget.Builder, so null is refused; after the
                            // catch it stays 0 unless an earlier version key set it.
                            case "version":
                                if (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) {
                                    throw new com.amazon.avod.util.json.JsonContractException(
                                            "primitive field version can't be null");
                                }
                                builder.version =
                                        com.amazon.avod.util.json.SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "blueprint":
                                builder.blueprint =
                                        (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null :
                                                mBlueprintParser.parse(parser));
                                break;
                            case "debugAttributes":
                                builder.debugAttributes =
                                        (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null :
                                                mStringParser.parse(parser));
                                break;
                            case "id":
                                builder.id =
                                        (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null :
                                                mStringParser.parse(parser));
                                break;
                            case "type":
                                builder.type =
                                        (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null :
                                                mStringParser.parse(parser));
                                break;
                            // widgets is required; an explicit null here leaves it null for the
                            // later check to report.
                            case "widgets":
                                builder.widgets =
                                        (fieldToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null :
                                                mWidgetsParser.parse(parser));
                                break;
                            // Unknown names: skipChildren passes over a nested object or array and
                            // does nothing on a scalar, keeping the loop aligned on field names.
                            default:
                                parser.skipChildren();
                                break;
                        }
                    } catch (final com.amazon.avod.util.json.JsonContractException e) {
                        parser.skipChildren();
                        com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(e,
                                                                                               fieldName +
                                                                                                       " failed to parse when parsing WidgetGroup so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                // Advances past the consumed value to the next field name or to the object's
                // closing token.
                token = parser.nextToken();
            }
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.version,
                                                                    this,
                                                                    "version");
            // widgets and type are also required by the WidgetGroup and Widget constructors, which
            // throw NullPointerException if either is null.
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.widgets,
                                                                    this,
                                                                    "widgets");
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.type,
                                                                    this,
                                                                    "type");
            return builder.build();
        }

        /**
         * Tree form: iterates the field names of an already-parsed object node, so there are no
         * tokens to skip, and unknown names fall into the empty default branch.
         */
        @Nonnull
        private WidgetGroup parseInternal(@Nonnull final com.fasterxml.jackson.databind.JsonNode node) throws
                java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(node,
                                                                        "WidgetGroup");
            final WidgetGroup.Builder builder = new WidgetGroup.Builder();
            final Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                // A JSON null value is a node with isNull() true, so the null tests below mirror
                // the VALUE_NULL tests of the streaming path.
                final com.fasterxml.jackson.databind.JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "analytics":
                            builder.analytics = fieldNode.isNull() ? null : mAnalyticsParser.parse(fieldNode);
                            break;
                        case "version":
                            if (fieldNode.isNull()) {
                                throw new com.amazon.avod.util.json.JsonContractException(
                                        "primitive field version can't be null");
                            }
                            builder.version =
                                    com.amazon.avod.util.json.SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        case "blueprint":
                            builder.blueprint =
                                    fieldNode.isNull() ? null :
                                            mBlueprintParser.parse(fieldNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes =
                                    fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "id":
                            builder.id =
                                    fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "type":
                            builder.type =
                                    fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "widgets":
                            builder.widgets =
                                    fieldNode.isNull() ? null : mWidgetsParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException e) {
                    com.amazon.avod.servicetypes.ServiceTypesProxy.getInstance().exception(e,
                                                                                           fieldName +
                                                                                                   " failed to parse when parsing WidgetGroup so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.version,
                                                                    this,
                                                                    "version");
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.widgets,
                                                                    this,
                                                                    "widgets");
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.type,
                                                                    this,
                                                                    "type");
            return builder.build();
        }

        /**
         * Trace named WidgetGroup:Parse, closed in finally even if parsing throws.
         */
        @Nonnull
        @Override
        public WidgetGroup parse(@Nonnull final com.fasterxml.jackson.core.JsonParser parser) throws
                java.io.IOException, com.fasterxml.jackson.core.JsonParseException,
                com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy serviceTypesProxy = com.amazon.avod.servicetypes.ServiceTypesProxy
                    .getInstance();
            final Object traceGuard = serviceTypesProxy.beginTrace("WidgetGroup:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceGuard);
            }
        }

        /**
         * Same tracing around the tree parse, under the name WidgetGroup:ParseTree.
         */
        @Nonnull
        @Override
        public WidgetGroup parse(@Nonnull final com.fasterxml.jackson.databind.JsonNode jsonNode) throws
                java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy serviceTypesProxy = com.amazon.avod.servicetypes.ServiceTypesProxy
                    .getInstance();
            final Object traceGuard = serviceTypesProxy.beginTrace("WidgetGroup:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(traceGuard);
            }
        }
    }

    /**
     * super.equals compares the six Widget fields, and widgets decides the rest.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof com.amazon.atv.discovery.WidgetGroup)) {
            return false;
        }
        final com.amazon.atv.discovery.WidgetGroup other = (com.amazon.atv.discovery.WidgetGroup)o;
        return super.equals(o) &&
                com.google.common.base.Objects.equal(this.widgets,
                                                     other.widgets);
    }

    /**
     * Guava hashes the array [super.hashCode(), widgets] as 31*(31 + base) + widgets.hashCode(); a
     * base of 5 and a widgets hash of 2 give 31*36 + 2 = 1118.
     */
    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(super.hashCode(),
                                                       widgets);
    }

    /**
     * Only widgets is printed; the inherited Widget fields do not appear in the output.
     */
    @Override
    public String toString() {
        return com.google.common.base.MoreObjects.toStringHelper(this)
                .add("widgets",
                     widgets)
                .toString();
    }
}
