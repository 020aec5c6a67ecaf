/*
 * Holds a filter that adds a list of FilterValueBase values and an optional selection type to the
 * FilterBase fields, and reads it from JSON through either a streaming JsonParser or a JsonNode
 * tree. Each parse call opens a trace, fills a new Builder in parseInternal, checks the required
 * fields and calls build. Unlike the string fields, version is parsed as a primitive int, so both
 * parseInternal variants track whether it was supplied in a local versionSet flag rather than
 * through null. Unknown keys are ignored, and a field that fails to parse is logged and left unset
 * so the rest of the object is still read.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

public class MultiFilterV2 extends FilterBase {
    public final ImmutableList<FilterValueBase> filterValueList;
    public final Optional<SelectionType> selection;

    /**
     * A null selection becomes Optional.absent(); a null filterValueList makes Guava's
     * Preconditions throw NullPointerException, even outside the parser.
     */
    private MultiFilterV2(final MultiFilterV2.Builder builder) {
    	super (builder);
        this.filterValueList = Preconditions.checkNotNull(builder.filterValueList, "Unexpected null field: filterValueList");
        this.selection = Optional.fromNullable(builder.selection);
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == this ) {
            return true;
        }
        if(!(obj instanceof MultiFilterV2)) {
            return false;
        }
        MultiFilterV2 other = (MultiFilterV2)obj;
        // Compares inherited state through super.equals, then the list and the selection, so all
        // of them must match.
        return super.equals(obj) && Objects.equal(this.filterValueList, other.filterValueList) &&
            Objects.equal(this.selection, other.selection);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the same fields that equals compares, keeping equal
        // objects' hashes equal.
        return Objects.hashCode(super.hashCode(), filterValueList, selection);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("filterValueList", filterValueList)
            .add("selection", selection)
            .toString();
    }

	@VisibleForTesting
    @NotThreadSafe
    public static class Builder extends FilterBase.Builder {
        public ImmutableList<FilterValueBase> filterValueList;
        public SelectionType selection;
 
		public MultiFilterV2 build() {
            return new MultiFilterV2(this);
        }
    }

    /**
     * Parser for MultiFilterV2.
     */
    public static class Parser extends JacksonJsonParserBase<MultiFilterV2> {
    	/**
    	 * Built once per Parser and shared by every object it reads; list elements go through a
    	 * FilterValueBase.Parser using the same ObjectMapper.
    	 */
    	private final ListParser<FilterValueBase> mFilterValueBaseListParser;
    	private final SimpleParsers.StringParser mStringParser;
    	private final EnumParser<FilterType> mFilterTypeParser;
    	private final EnumParser<SelectionType> mSelectionTypeParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        	mFilterValueBaseListParser = ListParser.newParser(new FilterValueBase.Parser(objectMapper));
        	mStringParser = SimpleParsers.StringParser.INSTANCE;
        	mFilterTypeParser = EnumParser.newParser(FilterType.class);
        	mSelectionTypeParser = EnumParser.newParser(SelectionType.class);
        }

        @Nonnull
        private MultiFilterV2 parseInternal(@Nonnull final JsonParser parser, MultiFilterV2.Builder builder) throws IOException, JsonParseException, JsonContractException {
            // The parser must already be on START_OBJECT; the first nextToken then reaches the
            // first field name, or END_OBJECT for {}.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Records whether a non-null version was read, because a primitive's default value
            // cannot tell a missing key from a real one.
            boolean versionSet = false;
            // Read tokens until the end of the object
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();

                    // Now point at the value token
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                	try {
      	            switch (fieldName) {
      	                case "filterValueList":
      	                	// A JSON null clears the field, and a repeated key overwrites the
      	                	// earlier value.
      	                	builder.filterValueList = (valueToken == JsonToken.VALUE_NULL) ? null : mFilterValueBaseListParser.parse(parser); 
      	                	break;
      	                case "selection":
      	                	builder.selection = (valueToken == JsonToken.VALUE_NULL) ? null : mSelectionTypeParser.parse(parser); 
      	                	break;
      	                case "text":
      	                	builder.text = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser); 
      	                	break;
      	                case "type":
      	                	builder.type = (valueToken == JsonToken.VALUE_NULL) ? null : mFilterTypeParser.parse(parser); 
      	                	break;
      	                case "version":
      	                	// Null cannot be stored in a primitive, so it is rejected by throwing.
      	                	// The exception reaches the catch below like any other field failure.
      	                	if (valueToken == JsonToken.VALUE_NULL) {
      	                    	throw new JsonContractException("primitive field version can't be null");
                            }
      	                	builder.version = SimpleParsers.parsePrimitiveInt(parser); 
      	                	// Set only after parsePrimitiveInt returns, so a value that fails to
      	                	// parse leaves the flag false.
      	                	versionSet = true;
      	                	break;
      	                case "filterKey":
      	                	builder.filterKey = (valueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser); 
      	                	break;
                        default:
                            // skipChildren passes over a nested object or array and is a no-op on
                            // scalars, keeping the next nextToken on a field name.
                            parser.skipChildren();
                            break;
      	            }
                	} catch (JsonContractException ex) {
                        // Realigns the stream if the failed value is still on an opening bracket,
                        // then logs and continues with the next key.
                        parser.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing MultiFilterV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                	}
                }
            }

            // Checked only after the object is fully read; selection is not checked, so it may
            // stay null.
            JsonParsingUtils.checkNotNull(builder.filterValueList, this, "filterValueList");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            // Boxing only when versionSet is true turns absence into null for the check. For
            // example, {"version":null} throws in the switch, the catch logs it and versionSet
            // stays false, so null reaches this check; {"version":3} passes Integer 3.
            JsonParsingUtils.checkNotNull(versionSet ? Integer.valueOf(builder.version) : null, this, "version");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");

            return builder.build();
        }

        @Nonnull
        private MultiFilterV2 parseInternal(@Nonnull final JsonNode node, MultiFilterV2.Builder builder) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "MultiFilterV2");

            // Starts false on every call, so presence from an earlier object never carries over.
            boolean versionSet = false;
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode valueNode = node.get(fieldName);

            	try {
  	            switch (fieldName) {
  	            	case "filterValueList":
  	                	builder.filterValueList = valueNode.isNull() ? null : mFilterValueBaseListParser.parse(valueNode); 
  	                	break;
  	                case "selection":
  	                	builder.selection = valueNode.isNull() ? null : mSelectionTypeParser.parse(valueNode); 
  	                	break;
  	                case "text":
  	                	builder.text = valueNode.isNull() ? null : mStringParser.parse(valueNode); 
  	                	break;
  	                case "type":
  	                	builder.type = valueNode.isNull() ? null : mFilterTypeParser.parse(valueNode); 
  	                	break;
  	                case "version":
  	                	if (valueNode.isNull()) {
  	                    	throw new JsonContractException("primitive field version can't be null");
	                    }
  	                	builder.version = SimpleParsers.parsePrimitiveInt(valueNode); 
  	                	versionSet = true;
  	                	break;
  	                case "filterKey":
  	                	builder.filterKey = valueNode.isNull() ? null : mStringParser.parse(valueNode); 
  	                	break;
		  	            default:
		                    break;
		            }
            	} catch (JsonContractException ex) {
                    // Logs and moves to the next key; the field keeps its prior value and the
                    // checks below decide the outcome.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing MultiFilterV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.filterValueList, this, "filterValueList");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(versionSet ? Integer.valueOf(builder.version) : null, this, "version");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");

            return builder.build();
        }

        @Override
        @Nonnull
        public MultiFilterV2 parse(@Nonnull JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // Ended in finally, so the trace closes whether parsing returns or throws.
            final Object timer = proxy.beginTrace("MultiFilterV2:Parse");
            try {
                return parseInternal(parser, new MultiFilterV2.Builder());
            } finally {
                proxy.endTrace(timer);
            }
        }

        @Override
        @Nonnull
        public MultiFilterV2 parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // A distinct trace name separates tree parsing from streaming parsing.
            final Object timer = proxy.beginTrace("MultiFilterV2:ParseTree");
            try {
                return parseInternal(node, new MultiFilterV2.Builder());
            } finally {
                proxy.endTrace(timer);
            }
        }

    }
}
