/*
 * Holds one filter value that carries a required navigational link alongside the fields it
 * inherits from FilterValueBase, and reads it from JSON through either a streaming JsonParser or a
 * JsonNode tree. Both parse paths fill a mutable Builder field by field, log and step past any
 * field whose contract check fails, and then call JsonParsingUtils.checkNotNull on link, text and
 * value before calling build. The constructor copies from the Builder and rejects a null link
 * itself, so an instance is never built without one. The two public parse methods only wrap the
 * private parseInternal overloads in a begin/end trace pair.
 */
package com.amazon.atv.discovery;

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

public class FilterValueV2 extends FilterValueBase {
    
    /**
     * Required for every instance: the constructor stops with a NullPointerException before this
     * field could be left null.
     */
    public final NavigationalActionBase link;
    
    /**
     * The base constructor runs first and reads the inherited builder fields, then link is checked
     * and copied; a Builder with a null link fails here with the message "Unexpected null field:
     * link".
     */
    private FilterValueV2(@Nonnull final FilterValueV2.Builder builder) {
        super(builder);
        this.link = Preconditions.checkNotNull(builder.link, "Unexpected null field: link");
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FilterValueV2)) {
            return false;
        }
        final FilterValueV2 other = (FilterValueV2)o;
        // The instanceof check accepts subclasses, and equality needs both the base-class fields
        // (through super.equals) and link to match.
        return super.equals(o) &&
            Objects.equal(link, other.link);
    }
    
    @Override
    public int hashCode() {
        // Mixes the base hash with link, so two values that are equal under equals also get the
        // same hash code.
        return Objects.hashCode(super.hashCode(), link);
    }
    
    @Override
    public String toString() {
        // Only link is printed; the inherited fields do not appear in this string.
        return MoreObjects.toStringHelper(this)
            .add("link", link)
            .toString();
    }
    
    /**
     * Builder for {@link FilterValueV2}
     *
     * This Builder is not thread-safe by design and should not be shared across threads. Please
     * build separate instances if needed in multi-thread environment.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends FilterValueBase.Builder {
        
        /**
         * Left null until set by a parser or a caller; build will throw if it is still null.
         */
        public NavigationalActionBase link;
        
        /**
         * Build immutable {@link FilterValueV2}
         */
        public FilterValueV2 build() {
            // Each call returns a new instance built from the Builder's current field values, so
            // the Builder can be changed and built again.
            return new FilterValueV2(this);
        }
    }
    
    /**
     * A parser for {@link FilterValueV2}
     * Thread-safe.
     */
    public static class Parser extends JacksonJsonParserBase<FilterValueV2> {
        
        private final NavigationalActionBase.Parser mNavigationalActionBaseParser;
        
        private final Analytics.Parser mAnalyticsParser;
        
        private final PrefetchPolicy.Parser mPrefetchPolicyParser;
        
        private final SimpleParsers.StringParser mStringParser;
        
        /**
         * Each sub-parser is built once with the shared mapper and reused for every parse; text
         * and value share the single StringParser INSTANCE.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mAnalyticsParser = new Analytics.Parser(mapper);
            mPrefetchPolicyParser = new PrefetchPolicy.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mNavigationalActionBaseParser = new NavigationalActionBase.Parser(mapper);
        }
        
        /**
         * Reads the object the parser currently sits on, token by token, and leaves the parser on
         * its closing END_OBJECT so the caller's own loop can continue from there.
         */
        @Nonnull
        private FilterValueV2 parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final FilterValueV2.Builder builder = new FilterValueV2.Builder();
            // The caller must have advanced the parser onto the object's START_OBJECT token; any
            // other current token fails this check before the Builder is touched.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();
            
            // Runs until the matching END_OBJECT; nested objects are never seen here because each
            // value is either consumed by a sub-parser or skipped as a whole.
            while (JsonValidator.isInsideObject(currentToken)) {
                // A FIELD_NAME token is needed to know which Builder field the next value belongs
                // to, so other tokens are passed over one at a time.
                if (currentToken != JsonToken.FIELD_NAME) {
                    // Skip anything that isn't a field name.
                    currentToken = parser.nextToken();
                    continue;
                }
                String currentFieldName = parser.getCurrentName();
                
                // Process the value corresponding to the FIELD_NAME
                parser.nextToken();
                // The parser now sits on the first token of the value, for example START_OBJECT
                // for link or VALUE_STRING for text, and each case below reads it from here.
                JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch (currentFieldName) {
                        // An explicit JSON null stores null, the same as a missing key, so it is
                        // rejected only later by the checkNotNull call on link.
                        case "link": {
                            // Start of non-primitive field
                            builder.link = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mNavigationalActionBaseParser.parse(parser);
                            break;
                        }
                        case "analytics": {
                            // Start of non-primitive field
                            builder.analytics = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mAnalyticsParser.parse(parser);
                            break;
                        }
                        case "text": {
                            // Start of non-primitive field
                            builder.text = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        }
                        // A primitive boolean has no null, so a JSON null is raised as a
                        // JsonContractException; the catch below logs it and currentlyApplied
                        // keeps whatever value the Builder already held.
                        case "currentlyApplied": {
                            // Start of primitive field
                            if (fieldValueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field currentlyApplied can't be null");
                            } else {
                                builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(parser);
                            }
                            break;
                        }
                        // With input such as "version": null, the exception is logged, parsing
                        // goes on to the next key, and version is not assigned from the document.
                        case "version": {
                            // Start of primitive field
                            if (fieldValueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            }
                            break;
                        }
                        case "prefetchPolicy": {
                            // Start of non-primitive field
                            builder.prefetchPolicy = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mPrefetchPolicyParser.parse(parser);
                            break;
                        }
                        // Parsed with the same StringParser as text; both are required and are
                        // checked after the loop.
                        case "value": {
                            // Start of non-primitive field
                            builder.value = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        }
                        case "expectedItemCount": {
                            // Start of primitive field
                            if (fieldValueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field expectedItemCount can't be null");
                            } else {
                                builder.expectedItemCount = SimpleParsers.parsePrimitiveInt(parser);
                            }
                            break;
                        }
                        case "enabled": {
                            // Start of primitive field
                            if (fieldValueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field enabled can't be null");
                            } else {
                                builder.enabled = SimpleParsers.parsePrimitiveBoolean(parser);
                            }
                            break;
                        }
                        // Unknown keys are skipped, so new server fields do not break parsing; for
                        // "extra": [1, {"a": 2}] skipChildren moves past the whole array and the
                        // next nextToken lands on the following field.
                        default: {
                            parser.skipChildren(); // Consume the subtree corresponding to the value.
                            break;
                        }
                    }
                } catch (JsonContractException e) {
                    // Consumes the rest of the value's subtree when the parser is still on its
                    // opening token, so one bad field does not break the loop over the remaining
                    // keys.
                    parser.skipChildren();
                    // The failure is only reported, not rethrown; for a required field the
                    // checkNotNull calls after the loop decide what happens next.
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing FilterValueV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
                
                // Moves from the value's last token to the next FIELD_NAME or to the object's
                // END_OBJECT. A repeated key is simply assigned again, so the last occurrence
                // wins.
                currentToken = parser.nextToken();
            }
            
            // Run only after every key has been read, because a required field may appear anywhere
            // in the object, or fail, or be null, and in each of those cases it is null here.
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.value, this, "value");
            
            // The constructor checks link again, so a null link still cannot produce an instance.
            return builder.build();
        }
        
        /**
         * Same field rules as the streaming path, applied to a JsonNode that is already fully
         * parsed; each value is handed to a sub-parser as its own node.
         */
        @Nonnull
        private FilterValueV2 parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // Rejects a root that is not a JSON object before any field is read, naming
            // FilterValueV2 in the failure.
            JsonParsingUtils.throwIfNotObject(root, "FilterValueV2");
            final FilterValueV2.Builder builder = new FilterValueV2.Builder();
            // The keys are visited in the order the node yields them; no token handling is needed
            // because the tree already holds each value complete.
            Iterator<String> fieldNames = root.fieldNames();
            
            while (fieldNames.hasNext()) {
                String currentFieldName = fieldNames.next();
                JsonNode fieldValue = root.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "link": {
                            // Start of non-primitive field
                            builder.link = fieldValue.isNull() ? null : mNavigationalActionBaseParser.parse(fieldValue);
                            break;
                        }
                        case "analytics": {
                            // Start of non-primitive field
                            builder.analytics = fieldValue.isNull() ? null : mAnalyticsParser.parse(fieldValue);
                            break;
                        }
                        case "text": {
                            // Start of non-primitive field
                            builder.text = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        }
                        case "currentlyApplied": {
                            // Start of primitive field
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field currentlyApplied can't be null");
                            } else {
                                builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            }
                            break;
                        }
                        case "version": {
                            // Start of primitive field
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            }
                            break;
                        }
                        case "prefetchPolicy": {
                            // Start of non-primitive field
                            builder.prefetchPolicy = fieldValue.isNull() ? null : mPrefetchPolicyParser.parse(fieldValue);
                            break;
                        }
                        case "value": {
                            // Start of non-primitive field
                            builder.value = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        }
                        case "expectedItemCount": {
                            // Start of primitive field
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field expectedItemCount can't be null");
                            } else {
                                builder.expectedItemCount = SimpleParsers.parsePrimitiveInt(fieldValue);
                            }
                            break;
                        }
                        case "enabled": {
                            // Start of primitive field
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field enabled can't be null");
                            } else {
                                builder.enabled = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            }
                            break;
                        }
                        // Unknown keys need no skipping in a tree, since the iterator moves
                        // straight to the next key.
                        default: {
                            break;
                        }
                    }
                } catch (JsonContractException e) {
                    // Unlike the streaming path, nothing needs to be consumed after a failure; the
                    // next loop pass simply reads the next key.
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing FilterValueV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // These are the same required-field checks as the streaming path, so both input forms
            // accept and reject the same objects.
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.value, this, "value");
            return builder.build();
        }
        
        @Override
        @Nonnull
        public FilterValueV2 parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is opened before parsing, and the finally block closes it whether parsing
            // returns or throws.
            final Object trace = proxy.beginTrace("FilterValueV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        @Override
        @Nonnull
        public FilterValueV2 parse(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A separate trace label from the streaming path, so tree parses and token parses are
            // reported apart.
            final Object trace = proxy.beginTrace("FilterValueV2:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
