/*
 * Models one tab as a WidgetGroup extended with a tab type string, an accessibility description
 * and a flag for hiding the navigation bar, and parses it from JSON. The Parser fills an
 * XrayTab.Builder that also carries the group fields it inherits: analytics, version, blueprint,
 * debugAttributes, id, widgets and type. Nested values go to the Widgets, Analytics and Blueprint
 * parsers, and strings go to the shared StringParser. Both the streaming and the tree route log a
 * field that throws JsonContractException and carry on. Each route then checks the collected
 * fields before build passes the builder to super(builder) and to the constructor's own null
 * checks.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.Blueprint;
import com.amazon.atv.discovery.WidgetGroup;
import com.amazon.atv.discovery.Widgets;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Equality and hashing cover the WidgetGroup state through super, plus the three fields declared
 * here.
 */
public class XrayTab extends WidgetGroup {
    public final String tabType;
    public final String accessibilityDescription;
    /**
     * Defaults to false when the JSON omits hideNavigationBar or its value fails, because the
     * Builder field is a primitive boolean.
     */
    public final boolean hideNavigationBar;

    private XrayTab(final Builder builder) {
        // The WidgetGroup constructor handles the inherited builder fields; the checks below cover
        // only the fields this class adds.
        super(builder);
        // tabType and accessibilityDescription must be non-null; a null throws
        // NullPointerException naming the field.
        this.tabType = Preconditions.checkNotNull(builder.tabType, "Unexpected null field: tabType");
        this.accessibilityDescription = Preconditions.checkNotNull(builder.accessibilityDescription, "Unexpected null field: accessibilityDescription");
        this.hideNavigationBar = builder.hideNavigationBar;
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends WidgetGroup.Builder {

        /**
         * These are added to the inherited WidgetGroup.Builder fields. They are public so the
         * Parser and tests assign them directly, and they stay null or false until set.
         */
        public String tabType;
        public String accessibilityDescription;
        public boolean hideNavigationBar;

		/**
		 * Overrides the inherited build so that calling build on this builder produces an XrayTab.
		 */
		@Override
        public XrayTab build() {
            return new XrayTab(this);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof XrayTab)) {
            return false;
        }
        XrayTab target = (XrayTab) obj;
        // super.equals runs first, so two tabs that match on these three fields but differ in
        // group state are unequal.
        return super.equals(obj)
            && Objects.equal(this.tabType, target.tabType)
            && Objects.equal(this.accessibilityDescription, target.accessibilityDescription)
            && Objects.equal(this.hideNavigationBar, target.hideNavigationBar);
    }

    @Override
    public int hashCode() {
        // Folds super.hashCode into the result to stay in step with equals, which also compares
        // the inherited state.
        return Objects.hashCode(super.hashCode(), tabType, accessibilityDescription, hideNavigationBar);
    }

    @Override
    public String toString() {
        // The output lists only the three fields declared in this class; inherited group fields do
        // not appear.
        return MoreObjects.toStringHelper(this)
            .add("tabType", tabType)
            .add("accessibilityDescription", accessibilityDescription)
            .add("hideNavigationBar", hideNavigationBar)
            .toString();
    }

    public static class Parser extends JacksonJsonParserBase<XrayTab> {

        /**
         * The child parsers are created once per XrayTab.Parser with the same ObjectMapper and
         * reused for every tab it reads.
         */
        private final Widgets.Parser mWidgetsParser;
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Blueprint.Parser mBlueprintParser;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mWidgetsParser = new Widgets.Parser(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mBlueprintParser = new Blueprint.Parser(objectMapper);
        }

        @Override
        @Nonnull
        public XrayTab parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // Trace this parsing method
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object obj = proxy.beginTrace("XrayTab:Parse");
            try {
                // The trace opened above is closed in finally, so it ends even when parseInternal
                // throws.
                return this.parseInternal(jp);
            } finally {
                proxy.endTrace(obj);
            }
        }

        @Override
        @Nonnull
        public XrayTab parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Trace this parsing method
            ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object obj = proxy.beginTrace("XrayTab:ParseTree");
            try {
                return this.parseInternal(tree);
            } finally {
                proxy.endTrace(obj);
            }
        }

        @Nonnull
        private XrayTab parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            XrayTab.Builder builder = new XrayTab.Builder();
            // Precondition: the stream must be positioned on this object's START_OBJECT token, and
            // checkEqual rejects anything else.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                if (token == JsonToken.FIELD_NAME) {
                    final String field = jp.getCurrentName();
                    // Moves onto the value token so each nested parser starts at its value.
                    jp.nextToken();
                    JsonToken valueToken = jp.getCurrentToken();
                    try {
                        switch (field) {
                            case "analytics":
                                // Nested values are handed to their own parsers, which consume the
                                // whole value; a JSON null stores null without calling them.
                                builder.analytics = valueToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jp);
                                break;
                            case "version":
                                // An int cannot hold null, so a JSON null becomes a contract
                                // error. After logging, version keeps its earlier value, 0 if
                                // never set.
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            case "tabType":
                                builder.tabType = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "accessibilityDescription":
                                builder.accessibilityDescription = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "blueprint":
                                builder.blueprint = valueToken == JsonToken.VALUE_NULL ? null : mBlueprintParser.parse(jp);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "id":
                                builder.id = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "widgets":
                                // A repeated widgets key overwrites the earlier list, so the last
                                // occurrence wins.
                                builder.widgets = valueToken == JsonToken.VALUE_NULL ? null : mWidgetsParser.parse(jp);
                                break;
                            case "hideNavigationBar":
                                // A boolean cannot hold null, so a JSON null here is logged as a
                                // contract error and hideNavigationBar stays false unless set
                                // earlier.
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field hideNavigationBar can't be null");
                                }
                                builder.hideNavigationBar = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            case "type":
                                builder.type = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;

                            default:
                                // For an unknown key, skipChildren skips a nested object or array
                                // so the next nextToken reaches the following field name; for a
                                // scalar value it does nothing.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // Skips whatever nested value the failed parse left behind so the loop
                        // stays on field boundaries. Only JsonContractException is caught, so an
                        // IOException aborts the whole tab.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e,
                                field + " failed to parse when parsing XrayTab so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = jp.nextToken();
            }
            // These checks run once the whole object is read, so key order is irrelevant; tabType,
            // accessibilityDescription, widgets and type are all checked for null here.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.tabType, this, "tabType");
            JsonParsingUtils.checkNotNull(builder.accessibilityDescription, this, "accessibilityDescription");
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
            JsonParsingUtils.checkNotNull(builder.hideNavigationBar, this, "hideNavigationBar");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        @Nonnull
        private XrayTab parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before the builder is touched.
            JsonParsingUtils.throwIfNotObject(tree, "XrayTab");
            XrayTab.Builder builder = new XrayTab.Builder();
            // Values are looked up by key in the tree, so no stream skipping is needed, and
            // unknown keys just reach default.
            Iterator<String> fieldNameIter = tree.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String field = fieldNameIter.next();
                final JsonNode value = tree.get(field);
                try {
                    switch (field) {
                        case "analytics":
                            builder.analytics = value.isNull() ? null : mAnalyticsParser.parse(value);
                            break;
                        case "version":
                            // Same rule as the streaming route: a null version is logged as a
                            // contract error, and the field keeps its earlier value.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "tabType":
                            builder.tabType = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "accessibilityDescription":
                            builder.accessibilityDescription = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "blueprint":
                            builder.blueprint = value.isNull() ? null : mBlueprintParser.parse(value);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "id":
                            builder.id = value.isNull() ? null : mStringParser.parse(value);
                            break;
                        case "widgets":
                            // A null widgets node leaves the field null, and the check after the
                            // loop then reports it.
                            builder.widgets = value.isNull() ? null : mWidgetsParser.parse(value);
                            break;
                        case "hideNavigationBar":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field hideNavigationBar can't be null");
                            }
                            builder.hideNavigationBar = SimpleParsers.parsePrimitiveBoolean(value);
                            break;
                        case "type":
                            builder.type = value.isNull() ? null : mStringParser.parse(value);
                            break;

                        default:
                            break;
                    }

                } catch (final JsonContractException e) {
                    // A tree has no stream position to realign, so the catch only logs and moves
                    // to the next key.
                    ServiceTypesProxy.getInstance().exception(e,
                            field + " failed to parse when parsing XrayTab so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.tabType, this, "tabType");
            JsonParsingUtils.checkNotNull(builder.accessibilityDescription, this, "accessibilityDescription");
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
            JsonParsingUtils.checkNotNull(builder.hideNavigationBar, this, "hideNavigationBar");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }
    }


}
