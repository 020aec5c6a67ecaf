/*
 * Holds a label text and an immutable list of Filter items, and parses them from a streaming
 * JsonParser or a JsonNode tree. Each parse path fills a Builder, logs and skips fields that break
 * the JSON contract, then calls JsonParsingUtils.checkNotNull on both fields before calling build.
 * The private constructor also rejects a null text or filterList, so every instance has both
 * fields set.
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

/**
 * Contains a series of {@link Filter} items which form the list of filters.
 */
public class Filters {
    
    /**
     * Required; null never reaches an instance because the constructor checks it.
     */
    public final String text;
    /**
     * Required and immutable, so the list cannot change after construction; an empty JSON array
     * still passes the null checks.
     */
    public final ImmutableList<Filter> filterList;
    
    /**
     * Throws NullPointerException with the field's name when either Builder field is still null,
     * for example after calling build on an empty Builder.
     */
    private Filters(@Nonnull final Builder builder){
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
        this.filterList = Preconditions.checkNotNull(builder.filterList, "Unexpected null field: filterList");
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Filters)) {
            return false;
        }
        final Filters other = (Filters)o;
        // Both fields must match; the list comparison uses ImmutableList equality, which takes
        // element order into account.
        return Objects.equal(text, other.text) &&
            Objects.equal(filterList, other.filterList);
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(text, filterList);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("text", text)
            .add("filterList", filterList)
            .toString();
    }
    
    /**
     * Builder for {@link Filters}
     *
     * This Builder is not thread-safe by design and should not be shared across threads. Please
     * build separate instances if needed in multi-thread environment.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        public String text;
        public ImmutableList<Filter> filterList;
        
        /**
         * Build immutable {@link Filters}
         */
        public Filters build() {
            return new Filters(this);
        }
    }
    
    /**
     * A parser for {@link Filters}
     * Thread-safe.
     */
    public static class Parser extends JacksonJsonParserBase<Filters> {
        
        /**
         * Wraps one Filter.Parser so that a JSON array of filter objects is read into an
         * ImmutableList; it is built once and reused for every parse.
         */
        private final ListParser<Filter> mFilterListParser;
        
        private final SimpleParsers.StringParser mStringParser;
        
        /**
         * Sub-parsers are created from the shared mapper once, which lets one Parser serve many
         * parse calls.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mFilterListParser = ListParser.newParser(new Filter.Parser(mapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        @Nonnull
        private Filters parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already be on the object's START_OBJECT token when this method is
            // called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken currentToken = parser.nextToken();
            
            // Stops at the matching END_OBJECT; nested values are consumed whole inside the
            // switch, so the loop sees only this object's own tokens.
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    // Skip anything that isn't a field name.
                    currentToken = parser.nextToken();
                    continue;
                }
                String currentFieldName = parser.getCurrentName();
                
                // Process the value corresponding to the FIELD_NAME
                parser.nextToken();
                // The current token is now the first token of the value, such as START_ARRAY for
                // filterList.
                JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch (currentFieldName) {
                        case "text": {
                            // Start of non-primitive field
                            builder.text = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        }
                        // A JSON null leaves filterList null here, and the check after the loop
                        // rejects it, in the same way as a missing key.
                        case "filterList": {
                            // Start of non-primitive field
                            builder.filterList = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mFilterListParser.parse(parser);
                            break;
                        }
                        // Skipping the whole subtree of an unknown key keeps the next nextToken on
                        // this object's next field name.
                        default: {
                            parser.skipChildren(); // Consume the subtree corresponding to the value.
                            break;
                        }
                    }
                } catch (JsonContractException e) {
                    // Moves past the rest of the failing value when the parser is still on its
                    // opening token, so parsing resumes at the next key.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing Filters so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
                
                currentToken = parser.nextToken();
            }
            
            // Run after every key has been read, because either field may come last in the object
            // or may have been left null by a logged failure.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.filterList, this, "filterList");
            
            return builder.build();
        }
        
        @Nonnull
        private Filters parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // Any root that is not an object is rejected before a Builder is created.
            JsonParsingUtils.throwIfNotObject(root, "Filters");
            final Builder builder = new Builder();
            Iterator<String> fieldNames = root.fieldNames();
            
            while (fieldNames.hasNext()) {
                String currentFieldName = fieldNames.next();
                JsonNode fieldValue = root.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "text": {
                            // Start of non-primitive field
                            builder.text = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        }
                        case "filterList": {
                            // Start of non-primitive field
                            builder.filterList = fieldValue.isNull() ? null : mFilterListParser.parse(fieldValue);
                            break;
                        }
                        // Unknown keys are ignored; the tree iterator needs no skipping.
                        default: {
                            break;
                        }
                    }
                } catch (JsonContractException e) {
                    // The failure is logged and the loop moves on; the null checks below decide
                    // whether the object as a whole is accepted.
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing Filters so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.filterList, this, "filterList");
            return builder.build();
        }
        
        @Override
        @Nonnull
        public Filters parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace closes in the finally block, so it ends even when the parse throws.
            final Object trace = proxy.beginTrace("Filters:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        @Override
        @Nonnull
        public Filters parse(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("Filters:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
