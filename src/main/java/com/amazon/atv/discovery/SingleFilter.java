/*
 * Holds one filter entry whose own field is a required filterValue, alongside text, type,
 * filterKey, debugAttribute and version set on the inherited Filter.Builder. The nested Parser
 * builds it from JSON in one of two ways: by streaming tokens from a JsonParser, or by walking a
 * JsonNode tree that has already been read. Both paths fill a Builder field by field and log any
 * field that breaks its contract without stopping. They then check the required fields before
 * calling build(). The public parse methods only wrap the private parseInternal overloads in a
 * trace span.
 */
package com.amazon.atv.discovery;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class SingleFilter extends Filter
{
    /**
     * Never null once built, because the constructor rejects a builder whose filterValue is unset.
     */
    public final FilterValue filterValue;

    private SingleFilter(Builder builder)
    {
        super(builder);
        // super(builder) runs first so the base takes its own fields. A null filterValue then
        // throws NullPointerException with this message, which is what a caller filling the
        // Builder by hand gets.
        this.filterValue = Preconditions.checkNotNull(builder.filterValue, "Unexpected null field: filterValue");
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SingleFilter)) {
            return false;
        }

        SingleFilter other = (SingleFilter)obj;
        // Equality needs the inherited Filter state to match as well as filterValue. hashCode
        // below mixes in super.hashCode() the same way, so equal objects hash alike.
        return super.equals(obj) &&
            Objects.equal(this.filterValue, other.filterValue);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(
            super.hashCode(),
            this.filterValue
            );
    }

    @Override
    public String toString()
    {
        // Only filterValue is printed; the inherited fields do not appear in this string.
        return MoreObjects.toStringHelper(this)
            .add("filterValue", this.filterValue)
            .toString();
    }

    /**
     * The fields are public and written directly by the parser, with no locking, so one thread
     * should fill and build a given builder.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends Filter.Builder
    {
        public FilterValue filterValue;

        /**
         * Each call creates a new SingleFilter from the builder's current values. It throws
         * NullPointerException if filterValue is still null.
         */
        public SingleFilter build()
        {
            return new SingleFilter(this);
        }
    }

    /**
     * The child parsers are created once per Parser and reused for every object it reads;
     * StringParser is a shared singleton.
     */
    public static class Parser extends JacksonJsonParserBase<SingleFilter>
    {
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<FilterType> mFilterTypeParser;
        private final FilterValue.Parser mFilterValueParser;

        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            // FilterValue.Parser gets the same ObjectMapper, so nested filter values are read with
            // the same mapper settings.
            this.mFilterValueParser = new FilterValue.Parser(mapper);

            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mFilterTypeParser = EnumParser.newParser(FilterType.class);
        }

        @Nonnull
        private SingleFilter parseInternal(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException
        {
            Builder builder = new Builder();
            // The caller must already have moved the parser onto the object's START_OBJECT token;
            // any other current token fails this check before a field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Each pass handles one field name and its value. Tokens that are not FIELD_NAME are
            // passed over, and the loop stops at the first token isInsideObject rejects.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = jp.getCurrentName();
                    // Moves from the name to its value, so the null test and the value parser
                    // below both look at the value token, not the name.
                    jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch (currentFieldName) {
                            case "text":
                                // An explicit JSON null and a missing field both leave the builder
                                // field null. For required fields, both end in the same
                                // checkNotNull failure after the loop. If a name appears twice,
                                // the later value overwrites the earlier one.
                                builder.text = currentToken == JsonToken.VALUE_NULL ? null
                                    : mStringParser.parse(jp);
                                break;

                            case "type":
                                builder.type = currentToken == JsonToken.VALUE_NULL ? null
                                    : mFilterTypeParser.parse(jp);
                                break;

                            case "filterValue":
                                builder.filterValue = currentToken == JsonToken.VALUE_NULL ? null
                                    : mFilterValueParser.parse(jp);
                                break;

                            case "filterKey":
                                builder.filterKey = currentToken == JsonToken.VALUE_NULL ? null
                                    : mStringParser.parse(jp);
                                break;

                            // debugAttribute is the one field here with no presence check after
                            // the loop, so it may stay null in the built object.
                            case "debugAttribute":
                                builder.debugAttribute = currentToken == JsonToken.VALUE_NULL ? null
                                    : mStringParser.parse(jp);
                                break;

                            case "version":
                                builder.version = currentToken == JsonToken.VALUE_NULL ? null
                                    : mStringParser.parse(jp);
                                break;

                            default:
                                // Unknown names are skipped. skipChildren jumps past a nested
                                // object or array value and does nothing for a scalar, which the
                                // next nextToken then moves past.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException jcx) {
                        // A failed field is logged and the loop carries on. If the parser still
                        // sits on the value's opening token, skipChildren moves past it so the
                        // next nextToken lands on a field name. For example, if the enum parser
                        // rejects "type", text and the other fields are still read, and the type
                        // check below then fails.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jcx, currentFieldName +
                            " failed to parse " +
                            "when parsing SingleFilter so we may drop this from the response (if field was required). Will " +
                            "try to continue parsing.");
                    }
                }
            }

            // Presence is checked only after the whole object is read, so fields may arrive in any
            // order. text, type, filterValue, filterKey and version are required here;
            // debugAttribute is not.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.filterValue, this, "filterValue");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return builder.build();
        }

        @Nonnull
        private SingleFilter parseInternal(@Nonnull final JsonNode node)
            throws IOException, JsonContractException
        {
            // The tree path rejects a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "SingleFilter");
            Builder builder = new Builder();
            // Iterates the node's own field names. Unknown names match no case and are ignored,
            // and nested values need no skipping because the tree is already built.
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentFieldName = fieldNames.next();
                // The name comes from this same node, so get returns a node. A JSON null arrives
                // as a null node, which isNull() maps to a null builder field.
                final JsonNode currentNode = node.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "text":
                            builder.text = currentNode.isNull() ? null : mStringParser
                                                            .parse(currentNode);
                            break;

                        case "type":
                            builder.type = currentNode.isNull() ? null : mFilterTypeParser
                                                            .parse(currentNode);
                            break;

                        case "filterValue":
                            builder.filterValue = currentNode.isNull() ? null : mFilterValueParser
                                                            .parse(currentNode);
                            break;

                        case "filterKey":
                            builder.filterKey = currentNode.isNull() ? null : mStringParser
                                                            .parse(currentNode);
                            break;

                        case "debugAttribute":
                            builder.debugAttribute = currentNode.isNull() ? null : mStringParser
                                                            .parse(currentNode);
                            break;

                        case "version":
                            builder.version = currentNode.isNull() ? null : mStringParser
                                                            .parse(currentNode);
                            break;
                    }
                } catch (JsonContractException jcx) {
                    // Unlike the streaming path, no skip is needed on failure; the loop simply
                    // moves to the next field name.
                    ServiceTypesProxy.getInstance().exception(jcx, currentFieldName +
                        " failed to parse " +
                        "when parsing SingleFilter so we may drop this from the response (if field was required). Will " +
                        "try to continue parsing.");
                }
            }
            // Same required fields as the streaming path, so both input forms reject an object
            // missing any of them.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.filterValue, this, "filterValue");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        @Override
        @Nonnull
        public SingleFilter parse(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException
        {
            // Opens a trace span named for the streaming path. endTrace sits in finally, so the
            // span is closed even when parsing throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object stObj = proxy.beginTrace("SingleFilter:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(stObj);
            }
        }

        @Override
        @Nonnull
        public SingleFilter parse(@Nonnull final JsonNode node)
            throws IOException, JsonContractException
        {
            // Same tracing as above under a separate name, so tree parses and streaming parses are
            // recorded apart.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object tObj = proxy.beginTrace("SingleFilter:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(tObj);
            }
        }
    }
}
