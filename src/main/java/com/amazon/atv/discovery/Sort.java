/*
 * Describes a sort made of a type string and a list of SortOption entries, on top of the text and
 * version handled through SortBase.Builder. The nested Parser fills a Builder from either a
 * streaming JsonParser or a JsonNode tree, reading sortOptionList through a ListParser that
 * applies SortOption.Parser to each element. Per-field contract failures are logged and parsing
 * continues. After the object is read, type, sortOptionList and text must be present, while
 * version is not checked for presence. Both public parse methods run inside a trace span.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class Sort extends SortBase
{
    /**
     * A plain string rather than an enum; never null after construction.
     */
    public final String type;
    /**
     * Never null after construction. An empty JSON array is allowed, since only null is rejected
     * by the checks.
     */
    public final ImmutableList<SortOption> sortOptionList;

    private Sort(Builder builder)
    {
        super(builder);
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        // type and the list are checked here as well as in the parser, so a Builder filled by hand
        // with either missing fails with NullPointerException.
        this.sortOptionList = Preconditions.checkNotNull(builder.sortOptionList, "Unexpected null field: sortOptionList");
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Sort)) {
            return false;
        }

        Sort other = (Sort)obj;
        // The inherited SortBase part must match too. ImmutableList equality is order-sensitive,
        // so the same options in a different order make two sorts unequal.
        return super.equals(obj) &&
            Objects.equal(this.type, other.type) &&
            Objects.equal(this.sortOptionList, other.sortOptionList);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(
            super.hashCode(),
            this.type,
            this.sortOptionList
            );
    }

    @Override
    public String toString()
    {
        // toString omits the inherited text and version.
        return MoreObjects.toStringHelper(this)
            .add("type", this.type)
            .add("sortOptionList", this.sortOptionList)
            .toString();
    }

    /**
     * The public fields are set directly by the parser; with no locking, one thread should fill
     * and build a given builder.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends SortBase.Builder
    {
        public String type;
        public ImmutableList<SortOption> sortOptionList;

        /**
         * Returns a new Sort each call; it throws NullPointerException if type or sortOptionList
         * is still null.
         */
        public Sort build()
        {
            return new Sort(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<Sort>
    {
        /**
         * ListParser wraps one SortOption.Parser built with the same mapper, so every element of
         * the sortOptionList array is read by it.
         */
        private final ListParser<SortOption> mSortOptionListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            this.mSortOptionListParser = ListParser.newParser(new SortOption.Parser(mapper));
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private Sort parseInternal(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException
        {
            Builder builder = new Builder();
            // The parser must already be on the object's START_OBJECT token, moved there by the
            // caller.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = jp.getCurrentName();
                    // Advances from the field name to its value so the null test and parser below
                    // see the value token.
                    jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch (currentFieldName) {
                            case "type":
                                builder.type = currentToken == JsonToken.VALUE_NULL ? null
                                    : mStringParser.parse(jp);
                                break;

                            case "sortOptionList":
                                builder.sortOptionList = currentToken == JsonToken.VALUE_NULL ? null
                                    : mSortOptionListParser.parse(jp);
                                break;

                            case "version":
                                // A null version becomes a contract failure that the catch below
                                // logs; builder.version is then not assigned.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                // No flag records that version was read, and version is not among
                                // the checks after the loop, so a Sort with no version still
                                // builds.
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;

                            case "text":
                                builder.text = currentToken == JsonToken.VALUE_NULL ? null
                                    : mStringParser.parse(jp);
                                break;

                            default:
                                // Unknown names are skipped, including nested objects or arrays;
                                // scalars are passed by the next nextToken.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException jcx) {
                        // A failed field is logged and parsing goes on. skipChildren steps over
                        // the value if the parser is still on its opening token, keeping the loop
                        // aligned on field names.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(jcx, currentFieldName +
                            " failed to parse " +
                            "when parsing Sort so we may drop this from the response (if field was required). Will " +
                            "try to continue parsing.");
                    }
                }
            }

            // Example: {"type":"x","sortOptionList":[],"text":"t"} passes all three checks with no
            // version field at all.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.sortOptionList, this, "sortOptionList");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");

            return builder.build();
        }

        @Nonnull
        private Sort parseInternal(@Nonnull final JsonNode node)
            throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(node, "Sort");
            Builder builder = new Builder();
            // The tree path walks the node's own field names; unknown names match no case and are
            // ignored.
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentFieldName = fieldNames.next();
                final JsonNode currentNode = node.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "type":
                            builder.type = currentNode.isNull() ? null : mStringParser
                                                            .parse(currentNode);
                            break;

                        case "sortOptionList":
                            builder.sortOptionList = currentNode.isNull() ? null : mSortOptionListParser
                                                            .parse(currentNode);
                            break;

                        case "version":
                            // Same rule as the streaming path: a null version is logged as a
                            // contract failure and not assigned.
                            if (currentNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(currentNode);
                            break;

                        case "text":
                            builder.text = currentNode.isNull() ? null : mStringParser
                                                            .parse(currentNode);
                            break;
                    }
                } catch (JsonContractException jcx) {
                    // No skip is needed after a failure on a tree node; the loop moves on to the
                    // next name.
                    ServiceTypesProxy.getInstance().exception(jcx, currentFieldName +
                        " failed to parse " +
                        "when parsing Sort so we may drop this from the response (if field was required). Will " +
                        "try to continue parsing.");
                }
            }
            // Same three required fields as the streaming path; version stays optional here too.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.sortOptionList, this, "sortOptionList");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            return builder.build();
        }

        @Override
        @Nonnull
        public Sort parse(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // endTrace sits in finally, so the streaming span is closed even when parsing throws.
            final Object stObj = proxy.beginTrace("Sort:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(stObj);
            }
        }

        @Override
        @Nonnull
        public Sort parse(@Nonnull final JsonNode node)
            throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Same tracing under a separate name, so tree parses are recorded apart from streaming
            // ones.
            final Object tObj = proxy.beginTrace("Sort:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(tObj);
            }
        }
    }
}
