/*
 * Holds two optional lists of FilterBase items, primary and secondary, together with the version
 * int inherited from FiltersBase, and parses them from a streaming JsonParser or a JsonNode tree.
 * Both parse paths fill a Builder and log and skip any field that breaks the JSON contract. No
 * field is required, so an object with no known keys still builds, giving version 0 and two absent
 * lists. The constructor turns null lists into Optional.absent, so neither list field is ever
 * null.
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Contains primary and secondary lists of {@link FilterBase} items.
 */
public class FiltersV2 extends FiltersBase {
    
    /**
     * Absent when the key was missing or null in the JSON; an empty array gives a present but
     * empty list.
     */
    public final Optional<ImmutableList<FilterBase>> primary;
    
    /**
     * Follows the same rules as primary and is read with the same list parser.
     */
    public final Optional<ImmutableList<FilterBase>> secondary;
    
    /**
     * The base constructor copies version from the Builder; its int default is 0 when version was
     * never assigned.
     */
    private FiltersV2(@Nonnull final FiltersV2.Builder builder) {
        super(builder);
        // A null Builder list becomes Optional.absent, so callers test isPresent rather than
        // checking for null.
        this.primary = Optional.fromNullable(builder.primary);
        this.secondary = Optional.fromNullable(builder.secondary);
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FiltersV2)) {
            return false;
        }
        final FiltersV2 other = (FiltersV2)o;
        // Version is compared through super.equals, and each Optional is compared by its presence
        // and contents, so absent and an empty list are not equal.
        return super.equals(o) &&
            Objects.equal(primary, other.primary) &&
            Objects.equal(secondary, other.secondary);
    }
    
    @Override
    public int hashCode() {
        // Includes the base hash built from version, which keeps it consistent with equals.
        return Objects.hashCode(super.hashCode(), primary, secondary);
    }
    
    @Override
    public String toString() {
        // Only the two lists are printed; version does not appear in this string.
        return MoreObjects.toStringHelper(this)
            .add("primary", primary)
            .add("secondary", secondary)
            .toString();
    }
    
    /**
     * Builder for {@link FiltersV2}
     *
     * This Builder is not thread-safe by design and should not be shared across threads. Please
     * build separate instances if needed in multi-thread environment.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends FiltersBase.Builder {
        
        public ImmutableList<FilterBase> primary;
        
        public ImmutableList<FilterBase> secondary;
        
        /**
         * Build immutable {@link FiltersV2}
         */
        public FiltersV2 build() {
            return new FiltersV2(this);
        }
    }
    
    /**
     * A parser for {@link FiltersV2}
     * Thread-safe.
     */
    public static class Parser extends JacksonJsonParserBase<FiltersV2> {
        
        /**
         * One parser serves both lists, since primary and secondary hold the same element type;
         * each element is read by a FilterBase.Parser.
         */
        private final ListParser<FilterBase> mFilterBaseListParser;
        
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mFilterBaseListParser = ListParser.newParser(new FilterBase.Parser(mapper));
        }
        
        @Nonnull
        private FiltersV2 parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final FiltersV2.Builder builder = new FiltersV2.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Requires the parser to be on START_OBJECT, then steps to the first field name or to
            // END_OBJECT for an empty object.
            JsonToken currentToken = parser.nextToken();
            
            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken != JsonToken.FIELD_NAME) {
                    // Skip anything that isn't a field name.
                    currentToken = parser.nextToken();
                    continue;
                }
                String currentFieldName = parser.getCurrentName();
                
                // Process the value corresponding to the FIELD_NAME
                parser.nextToken();
                JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch (currentFieldName) {
                        // A JSON null here is raised as a contract exception; it is caught and
                        // logged, so version stays at the int default 0 unless another "version"
                        // key follows.
                        case "version": {
                            // Start of primitive field
                            if (fieldValueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            }
                            break;
                        }
                        // A null value stores null, which the constructor turns into an absent
                        // Optional.
                        case "primary": {
                            // Start of non-primitive field
                            builder.primary = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mFilterBaseListParser.parse(parser);
                            break;
                        }
                        case "secondary": {
                            // Start of non-primitive field
                            builder.secondary = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mFilterBaseListParser.parse(parser);
                            break;
                        }
                        default: {
                            // Consuming the whole subtree of an unknown key keeps the loop on this
                            // object's own field names.
                            parser.skipChildren(); // Consume the subtree corresponding to the value.
                            break;
                        }
                    }
                } catch (JsonContractException e) {
                    // Steps past the remainder of the failing value when the parser is still on
                    // its opening token, then reports the failure and continues with the next key.
                    parser.skipChildren();
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing FiltersV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
                
                currentToken = parser.nextToken();
            }
            
            // There are no required-field checks: for {"primary": null} this returns version 0
            // with both lists absent.
            return builder.build();
        }
        
        @Nonnull
        private FiltersV2 parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            // A root that is not a JSON object is rejected, naming FiltersV2 in the failure.
            JsonParsingUtils.throwIfNotObject(root, "FiltersV2");
            final FiltersV2.Builder builder = new FiltersV2.Builder();
            Iterator<String> fieldNames = root.fieldNames();
            
            while (fieldNames.hasNext()) {
                String currentFieldName = fieldNames.next();
                JsonNode fieldValue = root.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "version": {
                            // Start of primitive field
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                // Only called when the node is not a JSON null, because a null has
                                // already been turned into a JsonContractException above.
                                builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            }
                            break;
                        }
                        case "primary": {
                            // Start of non-primitive field
                            builder.primary = fieldValue.isNull() ? null : mFilterBaseListParser.parse(fieldValue);
                            break;
                        }
                        case "secondary": {
                            // Start of non-primitive field
                            builder.secondary = fieldValue.isNull() ? null : mFilterBaseListParser.parse(fieldValue);
                            break;
                        }
                        default: {
                            // Unknown keys are ignored, since the iterator moves straight to the
                            // next key.
                            break;
                        }
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, currentFieldName + " failed to parse when parsing FiltersV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Like the streaming path, this builds without checking any field, so missing lists
            // become absent Optionals.
            return builder.build();
        }
        
        @Override
        @Nonnull
        public FiltersV2 parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is opened before parsing and closed in the finally block even when parsing
            // throws.
            final Object trace = proxy.beginTrace("FiltersV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        @Override
        @Nonnull
        public FiltersV2 parse(@Nonnull final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("FiltersV2:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
