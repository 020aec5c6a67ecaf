/*
 * A node of a browse tree with required text, plus optional subtext, analytics, a navigational
 * link and child nodes, together with its JSON parser. The Parser builds a ListParser over itself
 * for "children", so nested child arrays go back through this same parser at every depth. As in
 * the other generated types, a mutable Builder is filled field by field from either a token stream
 * or a tree node. Only text is required, and per-field contract errors are reported and skipped
 * rather than ending the parse.
 */
package com.amazon.atv.discovery;

import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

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
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 *  Represents a node in the browse tree.
 */
public class BrowseNode {
    
    /**
     * Required. The constructor rejects null, and the parser checks it after reading all fields.
     */
    public final String text;

    public final Optional<Analytics> analytics;

    /**
     * Absent when the JSON omits the link or sets it to null.
     */
    public final Optional<NavigationalAction> link;

    /**
     *  Children of this node (possibly recursive).  There may not be any children.
     */
    public final Optional<ImmutableList<BrowseNode>> children;

    /**
     * Optional secondary text, absent when omitted or null.
     */
    public final Optional<String> subtext;

    /**
     * Private, so only Builder.build creates nodes. Optional.fromNullable turns each unset
     * optional builder field into an absent value. A null text throws NullPointerException.
     */
    private BrowseNode(@Nonnull final BrowseNode.Builder builder) {
        text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        analytics = Optional.fromNullable(builder.analytics);
        link = Optional.fromNullable(builder.link);
        children = Optional.fromNullable(builder.children);
        subtext = Optional.fromNullable(builder.subtext);
    }

    /**
     * Compares the children lists element by element through each child's equals, so equality
     * walks the whole subtree below this node.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof BrowseNode)) {
            return false;
        }
        BrowseNode other = (BrowseNode) obj;
        return Objects.equal(text, other.text)
            && Objects.equal(analytics, other.analytics)
            && Objects.equal(link, other.link)
            && Objects.equal(children, other.children)
            && Objects.equal(subtext, other.subtext)
            ;
    }

    /**
     * Hashes the children list too, so the cost grows with the size of the subtree.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(text,
                analytics,
                link,
                children,
                subtext
                );
    }

    /**
     * Includes the children, so the output shows the full subtree nested inside this node.
     */
    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("text", text)
                .add("analytics", analytics)
                .add("link", link)
                .add("children", children)
                .add("subtext", subtext)
                .toString();
    }

    /**
     * Public mutable fields with no checks of their own. Validation happens only in the
     * constructor reached through build. Not thread-safe.
     */
    @VisibleForTesting
    
    @NotThreadSafe
    public static class Builder {

        public String text;

        public Analytics analytics;

        public NavigationalAction link;

        /**
         *  Children of this node (possibly recursive).  There may not be any children.
         */
        public ImmutableList<BrowseNode> children;

        public String subtext;

        /**
         * Each call makes a new node from the current field values, and it throws
         * NullPointerException if text is null.
         */
        @Nonnull
        public BrowseNode build() {
            return new BrowseNode(this);
        }
    }

    /**
     * Parser class for BrowseNode.
     */
    public static class Parser extends JacksonJsonParserBase<BrowseNode> {
        private final com.amazon.atv.discovery.NavigationalAction.Parser mNavigationalActionParser;
        /**
         * Element parser for "children". It wraps this very Parser, which makes nested child
         * arrays parse recursively.
         */
        private final ListParser<BrowseNode> mBrowseNodeListParser;
        private final com.amazon.atv.discovery.Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
            mNavigationalActionParser = new com.amazon.atv.discovery.NavigationalAction.Parser(mapper);
            // Passing this lets each array element be parsed by this same Parser, with the same
            // rules, including the required text check on every child.
            mBrowseNodeListParser = ListParser.newParser(this);
            mAnalyticsParser = new com.amazon.atv.discovery.Analytics.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Precondition: the current token is the node's START_OBJECT. Each branch leaves the
         * parser on the last token of its value. The nextToken at the bottom of the loop then
         * moves to the next field name or past the object.
         */
        @Nonnull
        private BrowseNode parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            BrowseNode.Builder objectBuilder = new BrowseNode.Builder();
            JsonToken currentToken = jp.getCurrentToken();
            // Fails when the value is not a JSON object.
            JsonValidator.checkEqual(START_OBJECT, currentToken, jp);
            currentToken = jp.nextToken();
            while (JsonValidator.isInsideObject(currentToken)) {
                switch (currentToken) {
                case FIELD_NAME:
                    final String fieldName = jp.getCurrentName();
                    // Move from the field name to its value so the null check looks at the value.
                    currentToken = jp.nextToken();
                    try {
                        switch (fieldName) {
                        case "text":
                            objectBuilder.text = currentToken == VALUE_NULL ? null : mStringParser.parse(jp);
                            currentToken = jp.getCurrentToken();
                            break;
                        case "analytics":
                            objectBuilder.analytics = currentToken == VALUE_NULL ? null : mAnalyticsParser.parse(jp);
                            currentToken = jp.getCurrentToken();
                            break;
                        case "link":
                            objectBuilder.link = currentToken == VALUE_NULL ? null : mNavigationalActionParser.parse(jp);
                            currentToken = jp.getCurrentToken();
                            break;
                        case "children":
                            // Recursion point. For {"text":"Movies","children":[{"text":"Drama"}]}
                            // the list parser runs this Parser once for the inner object, and the
                            // outer node gets a one-element list. If a child's checks throw
                            // JsonContractException, the handler below catches it, so the outer
                            // node keeps no children.
                            objectBuilder.children = currentToken == VALUE_NULL ? null : mBrowseNodeListParser.parse(jp);
                            currentToken = jp.getCurrentToken();
                            break;
                        case "subtext":
                            objectBuilder.subtext = currentToken == VALUE_NULL ? null : mStringParser.parse(jp);
                            currentToken = jp.getCurrentToken();
                            break;
                        default:
                            // Unknown field: skipChildren steps over a nested object or array
                            // value so its inner fields are not read as this node's fields.
                            jp.skipChildren();
                            currentToken = jp.getCurrentToken();
                            break;
                        }
                    } catch (JsonContractException e) {
                        // Moves past the rest of a failed value that opens a container, so the
                        // loop resumes at the next field name.
                        jp.skipChildren();
                        // Report the failed field and keep parsing the remaining fields.
                        final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
                        // Reported and swallowed, so the failed field stays unset and parsing
                        // continues.
                        serviceTypesProxy.exception(e, fieldName + " failed to parse when parsing BrowseNode so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                    break;
                default:
                    break;
                }
                // The one place in the loop that advances past a finished value, reaching the next
                // field name or the closing token.
                currentToken = jp.nextToken();
            }
            // Text is the only required field. A node whose text was missing, null or failed to
            // parse is rejected here, after all fields have been read.
            JsonParsingUtils.checkNotNull(objectBuilder.text, this, "text");
            return objectBuilder.build();
        }

        /**
         * Tree counterpart with the same field table. Each value is a complete node taken by name,
         * so no skipping or token tracking is needed.
         */
        @Nonnull
        private BrowseNode parseInternal(@Nonnull final JsonNode tree) throws IOException,
                JsonContractException {
            // Rejects a non-object node before any fields are read.
            JsonParsingUtils.throwIfNotObject(tree, "BrowseNode");
            BrowseNode.Builder objectBuilder = new BrowseNode.Builder();
            Iterator<String> iter = tree.fieldNames();
            while (iter.hasNext()) {
                final String fieldName = iter.next();
                final JsonNode value = tree.get(fieldName);
                try {
                    switch (fieldName) {
                    case "text":
                        objectBuilder.text = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    case "analytics":
                        objectBuilder.analytics = value.isNull() ? null : mAnalyticsParser.parse(value);
                        break;
                    case "link":
                        objectBuilder.link = value.isNull() ? null : mNavigationalActionParser.parse(value);
                        break;
                    case "children":
                        objectBuilder.children = value.isNull() ? null : mBrowseNodeListParser.parse(value);
                        break;
                    case "subtext":
                        objectBuilder.subtext = value.isNull() ? null : mStringParser.parse(value);
                        break;
                    default:
                        // ignore other fields
                        break;
                    }
                } catch (JsonContractException e) {
                    // Report the failed field and keep parsing the remaining fields.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
                    serviceTypesProxy.exception(e, fieldName + " failed to parse when parsing BrowseNode so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same rule as the streaming path: text must be set before build is called.
            JsonParsingUtils.checkNotNull(objectBuilder.text, this, "text");
            return objectBuilder.build();
        }

        /**
         * Wraps the parse in a trace begin/end pair. The finally block closes the trace even when
         * parsing throws.
         */
        @Nonnull
        @Override
        public BrowseNode parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object traceToken = serviceTypesProxy.beginTrace("BrowseNode:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }

        /**
         * Same tracing wrapper for tree input, with its own label.
         */
        @Nonnull
        @Override
        public BrowseNode parse(@Nonnull final JsonNode tree) throws IOException,
                JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            Object traceToken = serviceTypesProxy.beginTrace("BrowseNode:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }
        }
    }
}
