/*
 * Holds a filter entry built on FilterBase whose own field is a required FilterValueBase, read
 * from JSON together with text, type, an integer version and filterKey. The nested Parser reads
 * either a token stream or a JsonNode tree into a Builder. It logs and steps past any field that
 * breaks its contract, then checks that every required field was set before calling build().
 * Because version is parsed as a primitive int, each parse path tracks whether it was read in a
 * local flag instead of testing for null. Both public parse methods run inside a trace span.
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

public class SingleFilterV2 extends FilterBase
{
    /**
     * Never null once built; the constructor refuses a builder without one.
     */
    public final FilterValueBase filterValue;

    private SingleFilterV2(Builder builder)
    {
        super(builder);
        // The base fields are taken by super(builder) first. A null filterValue then throws
        // NullPointerException, which only a hand-filled Builder can reach because the parser
        // checks beforehand.
        this.filterValue = Preconditions.checkNotNull(builder.filterValue, "Unexpected null field: filterValue");
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SingleFilterV2)) {
            return false;
        }

        SingleFilterV2 other = (SingleFilterV2)obj;
        // Equality needs the FilterBase part to match as well as filterValue, and hashCode folds
        // in super.hashCode() likewise, keeping the two consistent.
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
        // The string shows filterValue only, not the inherited fields.
        return MoreObjects.toStringHelper(this)
            .add("filterValue", this.filterValue)
            .toString();
    }

    /**
     * The public fields are written directly by the parser, with no locking, so one thread should
     * fill and build a given builder.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends FilterBase.Builder
    {
        public FilterValueBase filterValue;

        /**
         * Each call returns a new object from the current field values; it throws
         * NullPointerException while filterValue is unset.
         */
        public SingleFilterV2 build()
        {
            return new SingleFilterV2(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<SingleFilterV2>
    {
        /**
         * The child parsers are built once in the constructor and reused for every object this
         * Parser reads.
         */
        private final FilterValueBase.Parser mFilterValueBaseParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<FilterType> mFilterTypeParser;

        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            this.mFilterValueBaseParser = new FilterValueBase.Parser(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mFilterTypeParser = EnumParser.newParser(FilterType.class);
        }

        @Nonnull
        private SingleFilterV2 parseInternal(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException
        {
            Builder builder = new Builder();
            // version is read with parsePrimitiveInt and cannot be null, so this flag records
            // whether a valid version was actually read. It stays false when the field is absent,
            // null, or fails to parse.
            boolean versionSet = false;
            // The parser must already sit on the object's START_OBJECT token when this is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = jp.getCurrentName();
                    // Steps from the field name to its value, so the null test and the value
                    // parser below see the value token.
                    jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch (currentFieldName) {
                            case "text":
                                builder.text = currentToken == JsonToken.VALUE_NULL ? null
                                    : mStringParser.parse(jp);
                                break;

                            case "type":
                                builder.type = currentToken == JsonToken.VALUE_NULL ? null
                                    : mFilterTypeParser.parse(jp);
                                break;

                            case "version":
                                // A null version is turned into a JsonContractException, which the
                                // catch below logs. versionSet is left false, so the object later
                                // fails the version check.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                // Set only after parsePrimitiveInt returns, so a value it rejects
                                // with an exception leaves the flag false.
                                versionSet = true;
                                break;

                            case "filterValue":
                                builder.filterValue = currentToken == JsonToken.VALUE_NULL ? null
                                    : mFilterValueBaseParser.parse(jp);
                                break;

                            case "filterKey":
                                builder.filterKey = currentToken == JsonToken.VALUE_NULL ? null
                                    : mStringParser.parse(jp);
                                break;

                            default:
                                // Unknown names are skipped. skipChildren passes over a nested
                                // object or array, and a scalar is passed by the next nextToken.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException jcx) {
                        // A failed field is logged and parsing continues. skipChildren steps over
                        // the value if the parser is still on its opening token, so the loop
                        // resumes at the next field name.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jcx, currentFieldName +
                            " failed to parse " +
                            "when parsing SingleFilterV2 so we may drop this from the response (if field was required). Will " +
                            "try to continue parsing.");
                    }
                }
            }

            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // Example: {"version": 3} sets versionSet and passes Integer 3, so the check succeeds.
            // With the field absent, or with "version": null, null is passed and the check fails.
            JsonParsingUtils.checkNotNull(versionSet ? Integer.valueOf(builder.version) : null, this, "version");
            JsonParsingUtils.checkNotNull(builder.filterValue, this, "filterValue");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");

            return builder.build();
        }

        @Nonnull
        private SingleFilterV2 parseInternal(@Nonnull final JsonNode node)
            throws IOException, JsonContractException
        {
            // The tree path rejects a node that is not an object before reading any field.
            JsonParsingUtils.throwIfNotObject(node, "SingleFilterV2");
            Builder builder = new Builder();
            boolean versionSet = false;
            // There is no default case here, so unknown field names are simply ignored; a built
            // tree needs no skipping.
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentFieldName = fieldNames.next();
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

                        case "version":
                            // The same rule as the streaming path: a null version becomes a logged
                            // contract failure and versionSet stays false.
                            if (currentNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(currentNode);
                            versionSet = true;
                            break;

                        case "filterValue":
                            builder.filterValue = currentNode.isNull() ? null : mFilterValueBaseParser
                                                            .parse(currentNode);
                            break;

                        case "filterKey":
                            builder.filterKey = currentNode.isNull() ? null : mStringParser
                                                            .parse(currentNode);
                            break;
                    }
                } catch (JsonContractException jcx) {
                    // No skip is needed after a failure on a tree node; the loop moves to the next
                    // field name.
                    ServiceTypesProxy.getInstance().exception(jcx, currentFieldName +
                        " failed to parse " +
                        "when parsing SingleFilterV2 so we may drop this from the response (if field was required). Will " +
                        "try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // The presence of version comes from the flag, exactly as in the streaming path.
            JsonParsingUtils.checkNotNull(versionSet ? Integer.valueOf(builder.version) : null, this, "version");
            JsonParsingUtils.checkNotNull(builder.filterValue, this, "filterValue");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            return builder.build();
        }

        @Override
        @Nonnull
        public SingleFilterV2 parse(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace runs in finally, so the streaming span is closed even when parseInternal
            // throws.
            final Object stObj = proxy.beginTrace("SingleFilterV2:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(stObj);
            }
        }

        @Override
        @Nonnull
        public SingleFilterV2 parse(@Nonnull final JsonNode node)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same tracing under a separate name, so tree parses are recorded apart from streaming
            // ones.
            final Object tObj = proxy.beginTrace("SingleFilterV2:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(tObj);
            }
        }
    }
}
